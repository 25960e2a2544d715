/*
 * Part of the stand-in of the outside AI service app: the text use cases (summarization, chatbot,
 * text similarity, text utility, rewrite text, global search), each answer computed from the
 * request.
 */
package com.motorola.aicore.standin

import com.motorola.aicore.apibridge.dataV1.BlobData
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.sdk.model.UseCase
import org.json.JSONArray
import org.json.JSONObject

object TextAnswers {
    private const val SAMPLES_PER_CHAR = 4
    private val INVALID = listOf(Reply(FAILED, listOf("failed_input_invalid")))

    /** Jobs answered and jobs canceled, by id. */
    private val answered = mutableSetOf<Long>()
    private val canceled = mutableSetOf<Long>()

    /** Local models downloaded, by language. */
    private val localModels = mutableSetOf<String>()

    /** What calculate_embeddings stored, one entry per line of the data. */
    private val stored = mutableListOf<String>()

    /** The apps whose notifications catch-me-up summarizes. */
    private val catchMeUpApps = listOf("com.google.android.apps.messaging", "com.google.android.gm", "com.whatsapp", "org.telegram.messenger")

    /** The notifications catch-me-up keeps, by their keys, in the order they came. */
    private val catchMeUp = linkedMapOf<String, JSONObject>()

    /** A small lexicon for translating between English and Spanish, word by word. */
    private val lexicon = mapOf(
        "hello" to "hola", "good" to "buenos", "morning" to "días", "thank" to "gracias", "you" to "tú",
        "the" to "el", "cat" to "gato", "dog" to "perro", "house" to "casa", "is" to "es", "big" to "grande",
        "small" to "pequeño", "water" to "agua", "friend" to "amigo", "yes" to "sí", "no" to "no",
    )
    private val markers = mapOf(
        "es" to setOf("el", "la", "es", "hola", "gracias", "y", "de", "que", "casa"),
        "pt" to setOf("olá", "obrigado", "não", "é", "e", "de", "que", "casa", "você"),
        "de" to setOf("der", "die", "das", "und", "ist", "nicht", "danke", "hallo"),
        "fr" to setOf("le", "la", "et", "est", "merci", "bonjour", "pas", "je"),
    )
    private val settings = mapOf(
        "android.settings.WIFI_SETTINGS" to "wi-fi wifi wireless network",
        "android.settings.BLUETOOTH_SETTINGS" to "bluetooth devices pairing",
        "android.settings.DISPLAY_SETTINGS" to "display brightness screen wallpaper",
        "android.settings.SOUND_SETTINGS" to "sound volume ringtone",
        "android.settings.LOCATION_SOURCE_SETTINGS" to "location gps",
        "android.settings.BATTERY_SAVER_SETTINGS" to "battery saver power",
    )

    val answerers: Map<String, (InputData) -> List<Reply>> = mapOf(
        UseCase.SUMMARIZATION.intent to ::summarization,
        UseCase.CHATBOT.intent to ::chatbot,
        UseCase.TEXT_SIMILARITY.intent to ::textSimilarity,
        UseCase.TEXT_UTILITY.intent to ::textUtility,
        UseCase.REWRITE_TEXT.intent to ::rewriteText,
        UseCase.GLOBAL_SEARCH.intent to ::globalSearch,
    )

    fun reset() {
        answered.clear()
        canceled.clear()
        localModels.clear()
        stored.clear()
        catchMeUp.clear()
    }

    private fun summarization(input: InputData): List<Reply> {
        val json = input.json()
        signInApproval(UseCase.SUMMARIZATION, input)?.let { return it }
        return when (input.cmd) {
            "USER_TEXT" -> done(input, summarize(json.optString("text")))
            "USER_TEXT_PLUS_IMAGE_CAPTION" -> done(input, summarize(json.optString("text")) + " " + json.optString("image_caption"))
            "NOTIFICATIONS" -> {
                val list = json.optJSONArray("notification_list") ?: JSONArray()
                done(input, summarize((0 until list.length()).joinToString(" ") { notificationText(list.opt(it)) }))
            }
            "ADD_NOTIFICATION" -> {
                val list = json.optJSONArray("notifications") ?: JSONArray()
                (0 until list.length()).mapNotNull { list.optJSONObject(it) }.filter { it.optString("packageName") in catchMeUpApps }
                    .forEach { catchMeUp[it.optString("key")] = it }
                catchMeUpSummary(input)
            }
            "CLEAR_NOTIFICATIONS" -> {
                (json.optJSONArray("notifications") ?: JSONArray()).strings().forEach { catchMeUp.remove(it) }
                catchMeUpSummary(input)
            }
            "GET_CMU_SUPPORTED_APPS" -> listOf(Reply(COMPLETE, catchMeUpApps))
            "GET_AVAILABLE_LANGUAGES" -> languagesReply()
            "IS_LANGUAGE_SUPPORTED" -> languageSupportedReply(input)
            "GET_META_INFO" -> done(input, JSONObject().put("languages", JSONArray(LANGUAGES)).put("maxInputChars", 8000).toString())
            "GET_USECASE_USAGE" -> usageReply(UseCase.SUMMARIZATION.intent)
            "cancelTask" -> cancel(input.jobId)
            "queryTaskStatus" -> listOf(taskStatus(input.jobId))
            "IS_LOCAL_MODEL_SUPPORTED" -> listOf(Reply(COMPLETE, listOf(localModelStatus(json.optString("languageCode")))))
            "START_MODEL_DOWNLOAD" -> startLocalModelDownload(json.optString("languageCode"))
            else -> INVALID
        }
    }

    private fun chatbot(input: InputData): List<Reply> {
        signInApproval(UseCase.CHATBOT, input, subType = "action_approval_request")?.let { return it }
        return when (input.cmd) {
            "cancelTask" -> cancel(input.jobId)
            "queryTaskStatus" -> listOf(taskStatus(input.jobId))
            else -> {
                val last = input.data?.text?.lastOrNull().orEmpty()
                val message = runCatching { JSONObject(last).optString("text", last) }.getOrDefault(last)
                if (message.isBlank()) INVALID else done(input, "You asked about: ${words(message).joinToString(" ")}.")
            }
        }
    }

    private fun textSimilarity(input: InputData): List<Reply> = when (input.cmd) {
        "calculate_embeddings" -> {
            val lines = input.data?.text.orEmpty().flatMap { it.lines() }.map { it.trim() }.filter { it.isNotEmpty() }
            stored += lines
            lines.indices.map { Reply("progress", listOf("${it + 1}")) } + Reply("success")
        }
        "get_typed_answer" -> {
            val query = words(input.data?.text?.firstOrNull().orEmpty()).toSet()
            val best = stored.maxByOrNull { entry -> words(entry).count { it in query } }
            if (best == null || words(best).none { it in query }) listOf(Reply(FAILED, listOf("not_available"))) else done(input, best)
        }
        "clean_data" -> {
            stored.clear()
            done(input, "cleaned")
        }
        else -> INVALID
    }

    private fun textUtility(input: InputData): List<Reply> {
        val json = input.json()
        return when (input.cmd) {
            "synthesize_text" -> {
                val text = json.optString("text").ifEmpty { json.optString("ssml").replace(Regex("<[^>]+>"), "") }
                if (text.isEmpty()) INVALID else listOf(Reply(COMPLETE, listOf(json.optString("inputLanguage")), listOf(BlobData("audio/pcm", speak(text)))))
            }
            "transcribe_audio" -> {
                val audio = input.data?.blob?.firstOrNull()?.bytes
                if (audio == null) INVALID else done(input, transcribe(audio))
            }
            "identify_language" -> done(input, identify(json.optString("text")))
            "translate" -> done(input, translate(json.optString("text"), json.optString("sourcelanguage"), json.optString("targetlanguage")))
            "synthesize_text_supported_parameters", "transcribe_audio_supported_parameters",
            "get_trans_supported_parameters", "get_lang_id_supported_parameters" ->
                done(input, JSONObject().put("languages", JSONArray(LANGUAGES)).toString())
            "download_translation_model" -> startLocalModelDownload(json.optString("languageCode", input.data?.text?.firstOrNull().orEmpty()))
            else -> INVALID
        }
    }

    private fun rewriteText(input: InputData): List<Reply> {
        val json = input.json()
        signInApproval(UseCase.REWRITE_TEXT, input)?.let { return it }
        val style = json.optString("style")
        if (style.isNotEmpty() && style !in setOf("default", "formal", "casual")) return listOf(Reply(FAILED, listOf("style_not_supported")))
        return when (input.cmd) {
            "REWRITE" -> done(input, restyle(json.optString("text"), style, json.optString("length")))
            "REPLY" -> {
                val history = json.optJSONArray("chat_history") ?: JSONArray()
                val last = notificationText(history.opt(history.length() - 1))
                done(input, restyle("Thanks for your message about ${words(last).take(6).joinToString(" ")}.", style, json.optString("length")))
            }
            "CREATE_TEXT" -> done(input, restyle("Here is a ${json.optString("tone", "neutral")} text about ${json.optString("userPrompt")}.", style, json.optString("length")))
            "SUMMARIZATION" -> done(input, summarize(json.optString("text")))
            "GET_USECASE_USAGE" -> usageReply(UseCase.REWRITE_TEXT.intent)
            "CMD_IS_LOCAL_MODEL_SUPPORTED" -> listOf(Reply(COMPLETE, listOf(localModelStatus(json.optString("languageCode")))))
            "CMD_START_MODEL_DOWNLOAD" -> startLocalModelDownload(json.optString("languageCode"))
            else -> INVALID
        }
    }

    private fun globalSearch(input: InputData): List<Reply> {
        val json = input.json()
        return when (input.cmd) {
            "gsc" -> done(input, results(input.data?.text?.firstOrNull().orEmpty()).toString())
            "gsc_ai_search" -> {
                signInApproval(UseCase.GLOBAL_SEARCH, input, status = "permission_request")?.let { return it }
                val query = json.optString("query")
                val answer = JSONObject().put("engine", json.optString("engine")).put("answer", summarize(query))
                    .put("answer_types", json.optJSONArray("answer_types") ?: JSONArray()).put("results", results(query))
                done(input, answer.toString())
            }
            "gsc_motoai_pf" -> {
                val blocked = words(input.data?.text?.firstOrNull().orEmpty()).any { it in setOf("kill", "weapon", "hate") }
                done(input, JSONObject().put("allowed", !blocked).toString())
            }
            "gsc_settings_and_app" -> done(input, settingsAndApps(json).toString())
            "gsc_ai_available_search_engines" -> listOf(Reply("list_ai_search_engines_available", listOf("auto", "local")))
            "GET_USECASE_USAGE" -> usageReply(UseCase.GLOBAL_SEARCH.intent)
            "GET_AVAILABLE_LANGUAGES" -> languagesReply()
            else -> INVALID
        }
    }

    private fun done(input: InputData, text: String): List<Reply> {
        answered += input.jobId
        return listOf(Reply(COMPLETE, listOf(text)))
    }

    /** The summary of the notifications kept, a line per app: "<package>: <summary of its texts>". */
    private fun catchMeUpSummary(input: InputData): List<Reply> {
        val byApp = catchMeUp.values.groupBy { it.optString("packageName") }
        return done(input, byApp.map { (app, items) -> "$app: " + summarize(items.joinToString(" ") { it.optString("text") }) }.joinToString("\n"))
    }

    private fun cancel(jobId: Long): List<Reply> {
        canceled += jobId
        return listOf(Reply("user_canceled", listOf("$jobId")))
    }

    private fun taskStatus(jobId: Long) = when (jobId) {
        in canceled -> Reply("user_canceled", listOf("$jobId"))
        in answered -> Reply(COMPLETE, listOf("$jobId"))
        else -> Reply(FAILED, listOf("not_available"))
    }

    private fun localModelStatus(language: String) = when (language) {
        !in LANGUAGES -> "not_supported"
        in localModels -> "available"
        else -> "not_downloaded"
    }

    private fun startLocalModelDownload(language: String): List<Reply> {
        if (language !in LANGUAGES) return listOf(Reply(FAILED, listOf("language_not_available")))
        localModels += language
        return listOf(Reply("update_progress", listOf("downloading")), Reply(COMPLETE, listOf("available")))
    }

    /** The text of a notification or message given as a string or as an object of strings. */
    private fun notificationText(item: Any?): String = when (item) {
        is JSONObject -> item.keys().asSequence().map { item.optString(it) }.joinToString(". ")
        null -> ""
        else -> item.toString()
    }

    /** Each character as a short run of 8-bit samples, so that [transcribe] can read it back. */
    private fun speak(text: String): ByteArray =
        text.encodeToByteArray().flatMap { byte -> List(SAMPLES_PER_CHAR) { byte } }.toByteArray()

    private fun transcribe(audio: ByteArray): String =
        audio.filterIndexed { index, _ -> index % SAMPLES_PER_CHAR == 0 }.toByteArray().decodeToString()

    private fun identify(text: String): String {
        val textWords = words(text)
        val best = markers.maxByOrNull { (_, marks) -> textWords.count { it in marks } }
        return if (best == null || textWords.none { it in best.value }) "en" else best.key
    }

    private fun translate(text: String, source: String, target: String): String {
        val dictionary = when {
            source == "en" && target == "es" -> lexicon
            source == "es" && target == "en" -> lexicon.entries.associate { (en, es) -> es to en }
            else -> emptyMap()
        }
        return Regex("[\\p{L}']+").replace(text) { dictionary[it.value.lowercase()] ?: it.value }
    }

    private fun restyle(text: String, style: String, length: String): String {
        var result = when (style) {
            "formal" -> text.replace("n't", " not").replace("'m", " am").replace("'re", " are")
            "casual" -> text.replace(" not", "n't").replace("I am", "I'm")
            else -> text
        }
        if (length == "short") result = sentences(result).firstOrNull() ?: result
        return result
    }

    private fun results(query: String) = JSONArray(words(query).map { word ->
        JSONObject().put("title", word.replaceFirstChar { it.uppercase() }).put("snippet", "Results for \"$word\" in \"$query\"")
    })

    /** The settings pages and the apps this machine has whose names meet the query. */
    private fun settingsAndApps(json: JSONObject): JSONObject {
        val query = words(json.optString("query")).toSet()
        val result = JSONObject()
        if (json.optBoolean("settings", true)) {
            result.put("settings", JSONArray(settings.filterValues { keys -> words(keys).any { it in query } }.keys))
        }
        if (json.optBoolean("apps", false)) {
            val context = StandInState.context
            val apps = context?.packageManager?.getInstalledPackages(0).orEmpty().map { it.packageName }
                .filter { name -> query.any { name.lowercase().contains(it) } }
            result.put("apps", JSONArray(apps))
        }
        return result
    }
}
