/*
 * Offers static JSON conversion shortcuts over one shared Gson instance, plus a few JsonObject
 * accessors.
 */
package com.motorola.actioncore.helper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * A Gson helper with singleton pattern
 */
public class GsonHelper {
    /**
     * The Gson instance is built when this holder class is first initialized, on the first
     * getInstance call. Class initialization guarantees it is built once across threads.
     */
    private static class SingletonHolder {
        private final static Gson gson = new Gson();
    }

    private static Gson getInstance() {
        return SingletonHolder.gson;
    }

    public static <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        return getInstance().fromJson(json, classOfT);
    }

    public static <T> T fromJson(String json, Type type) throws JsonSyntaxException {
        return getInstance().fromJson(json, type);
    }

    public static String toJson(Object obj) {
        return getInstance().toJson(obj);
    }

    /**
     * Just like JsonParser.parseString(String), but returns the result as a JsonObject
     */
    public static JsonObject parseStringAsJsonObject(String json) throws JsonSyntaxException, IllegalStateException {
        JsonElement element = JsonParser.parseString(json);
        // getAsJsonObject throws IllegalStateException when the parsed JSON is not an object, for
        // example an array.
        return element != null ? element.getAsJsonObject() : null;
    }

    public static String getJsonValueString(JsonObject jsonObject, String key) {
        // The key must exist: get returns null for an absent key, and calling getAsString on that
        // null throws a NullPointerException.
        return jsonObject.get(key).getAsString();
    }

    public static String getJsonArrayString(JsonObject jsonObject, String key) {
        JsonArray jsonArray = jsonObject.getAsJsonArray(key);
        // Returns the array as compact JSON text, or null when the key is absent.
        return jsonArray == null ? null : jsonArray.toString();
    }
}
