package com.motorola.aicore.sdk.actionsearch

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * An action of an app kept in the action knowledge base; its JSON form is what is sent and what
 * comes back.
 */
data class Action(
    val id: String,
    val type: Int,
    val tag: String,
    val packageName: String,
    val name: String = "",
    val description: String = "",
    val example: String = "",
    val matchRegex: String = "",
    val parameters: String = "[]",
    val disable: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("type", type).put("tag", tag).put("packageName", packageName).put("name", name)
        .put("description", description).put("example", example).put("matchRegex", matchRegex)
        .put("parameters", JSONArray(parameters)).put("disable", disable)

    override fun toString() = toJson().toString()

    companion object {
        fun fromJson(json: String): Action = JSONObject(json).run {
            Action(
                getString("id"), getInt("type"), getString("tag"), getString("packageName"), optString("name"),
                optString("description"), optString("example"), optString("matchRegex"),
                optJSONArray("parameters")?.toString() ?: "[]", optBoolean("disable"),
            )
        }
    }
}

/** Keeps the actions whose [key] field has one of [values]. */
data class ActionFilter(val key: String, val values: List<String>) {
    override fun toString() = JSONObject().put("key", key).put("values", JSONArray(values)).toString()
}

/** A file of actions that ship with an app. */
data class PreloadFileInfo(val uri: Uri) {
    override fun toString() = JSONObject().put("uri", uri.toString()).toString()
}

/** A name the knowledge base knows, with its translations by language code. */
data class Noun(val id: String, val name: String, val translations: Map<String, String> = emptyMap()) {
    override fun toString() = JSONObject().put("id", id).put("name", name).put("translations", JSONObject(translations)).toString()
}

data class OutputResultData(
    val actionId: String,
    val actionName: String,
    val actionDesc: String,
    val result: String,
    val resultType: Int,
    val isBaseLastSession: Boolean,
    val historyData: String,
) {
    override fun toString() = JSONObject()
        .put("actionId", actionId).put("actionName", actionName).put("actionDesc", actionDesc).put("result", result)
        .put("resultType", resultType).put("isBaseLastSession", isBaseLastSession).put("historyData", historyData)
        .toString()
}

data class ChooseFromListData(val userInput: String, val list: List<String>) {
    override fun toString() = JSONObject().put("userInput", userInput).put("list", JSONArray(list)).toString()
}
