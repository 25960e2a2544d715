package com.motorola.aicore.sdk.aijobscheduler

import org.json.JSONObject

/**
 * A job for the AI service to run: the use case command [command] with its [payload], once or
 * every [intervalMinutes] minutes.
 */
data class AiJobRequest(
    val name: String,
    val command: String,
    val payload: String = "",
    val intervalMinutes: Long = 0,
) {
    fun toJson(): String = JSONObject()
        .put("name", name).put("command", command).put("payload", payload).put("intervalMinutes", intervalMinutes)
        .toString()
}
