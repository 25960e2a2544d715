package com.motorola.actioncore.screenhelper.entity

import android.content.Intent
import android.graphics.Rect
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/**
 * A recording of the user's operations, to replay: its name, when it was made, the apps it
 * started from, and its steps in order. It travels to clients as JSON, the intents as their URIs.
 */
data class ReplayEntity(
    val name: String,
    val time: Long,
    @JsonAdapter(IntentsJson::class) val rootIntents: List<Intent>,
    val steps: List<Step>,
) {
    /** One operation: a click on the view of [packageName] with [text] or [viewIdResourceName], at [bounds]. */
    data class Step(
        val packageName: String,
        val className: String?,
        val text: String?,
        val viewIdResourceName: String?,
        val bounds: Rect?,
    )
}

private class IntentsJson : JsonSerializer<List<Intent>>, JsonDeserializer<List<Intent>> {
    override fun serialize(src: List<Intent>, type: Type, context: JsonSerializationContext) =
        JsonArray().apply { src.forEach { add(it.toUri(Intent.URI_INTENT_SCHEME)) } }

    override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext) =
        json.asJsonArray.map { Intent.parseUri(it.asString, Intent.URI_INTENT_SCHEME) }
}
