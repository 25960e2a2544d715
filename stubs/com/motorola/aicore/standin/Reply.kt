/*
 * Part of the stand-in of the outside AI service app: one reply to a request, and what the
 * answers of all use cases share.
 */
package com.motorola.aicore.standin

import com.motorola.aicore.apibridge.dataV1.BlobData
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.sdk.model.UseCase
import org.json.JSONArray
import org.json.JSONObject

data class Reply(val status: String, val text: List<String> = emptyList(), val blob: List<BlobData>? = null)

/** A bare acknowledgement: a success reply that carries no output data. */
val ACK = Reply("")

const val COMPLETE = "complete"
const val FAILED = "failed"
const val LANGUAGES_STATUS = "get_available_language_success"
const val LANGUAGE_SUPPORTED_STATUS = "is_language_supported_success"
const val APPROVAL_STATUS = "user_approval_needed"
const val SIGN_IN_ACTION = "com.motorola.aicore.action.SIGN_IN"

/** The languages the stand-in's models speak. */
val LANGUAGES = listOf("en", "es", "pt", "de", "fr")

/** The request's JSON payload, from its first text; empty when it carries none. */
fun InputData.json(): JSONObject = runCatching { JSONObject(data?.text?.firstOrNull().orEmpty()) }.getOrDefault(JSONObject())

fun words(text: String): List<String> = Regex("[\\p{L}\\p{N}']+").findAll(text.lowercase()).map { it.value }.toList()

fun sentences(text: String): List<String> = text.split(Regex("(?<=[.!?])\\s+")).map { it.trim() }.filter { it.isNotEmpty() }

/**
 * An extractive summary: the sentences whose words are most frequent in the whole text, a third
 * of them at least one, in their original order.
 */
fun summarize(text: String): String {
    val all = sentences(text)
    val frequency = words(text).groupingBy { it }.eachCount()
    val keep = all.sortedByDescending { s -> words(s).sumOf { frequency[it] ?: 0 }.toDouble() / (words(s).size + 1) }
        .take((all.size + 2) / 3).toSet()
    return all.filter { it in keep }.joinToString(" ")
}

/** The languages answer the SDK parses. */
fun languagesReply() = listOf(Reply(LANGUAGES_STATUS, LANGUAGES))

fun languageSupportedReply(input: InputData) =
    listOf(Reply(LANGUAGE_SUPPORTED_STATUS, listOf((input.json().optString("languageCode") in LANGUAGES).toString())))

/** How often the use case of [action] was asked, as usage information. */
fun usageReply(action: String) = listOf(
    Reply("usage_information_ready", listOf(JSONObject().put("requests", StandInState.requestCounts[action] ?: 0).toString())),
)

/**
 * An approval request for signing in, when [useCase] needs an account and the request carries no
 * token; null otherwise.
 */
fun signInApproval(useCase: UseCase, input: InputData, status: String = APPROVAL_STATUS, subType: String = "permission_request"): List<Reply>? {
    if (useCase !in StandInState.loginRequired || input.json().optString("lenovoIdToken").isNotEmpty()) return null
    val request = JSONObject().put("msgSubType", subType).put("intent", SIGN_IN_ACTION)
        .put("aicoreInternal", JSONObject().put("intent", SIGN_IN_ACTION))
    return listOf(Reply(status, listOf(request.toString())))
}

fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }
