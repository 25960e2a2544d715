/*
 * Part of the stand-in of the outside AI service app: the action knowledge base and action
 * search. It keeps the actions and nouns it is sent and answers from them.
 */
package com.motorola.aicore.standin

import android.net.Uri
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.sdk.model.UseCase
import org.json.JSONArray
import org.json.JSONObject

object ActionAnswers {
    private val INVALID = listOf(Reply(FAILED, listOf("failed_input_invalid")))
    private val ENGINES = setOf("local", "cloud")
    private const val HERO_ACTIONS = 3
    private val STOP_WORDS = setOf("a", "an", "the", "to", "of", "in", "on", "at", "for", "me", "my", "is", "and", "please", "what", "how")

    /** The stored actions and nouns, as JSON, by id. */
    val actions = linkedMapOf<String, JSONObject>()
    private val nouns = linkedMapOf<String, JSONObject>()
    private val preloads = linkedMapOf<String, JSONObject>()

    /** The jobIds of the next-move requests canceled. */
    val canceledExplores = mutableListOf<Long>()

    val answerers: Map<String, (InputData) -> List<Reply>> = mapOf(UseCase.ACTION_SEARCH.intent to ::answer)

    fun reset() {
        actions.clear()
        nouns.clear()
        preloads.clear()
        canceledExplores.clear()
    }

    private fun answer(input: InputData): List<Reply> {
        signInApproval(UseCase.ACTION_SEARCH, input, subType = "action_approval_request")?.let { return it }
        val params = input.data?.text.orEmpty().drop(1)
        return when (input.cmd) {
            "insert_actions", "update_actions" -> complete(params.drop(1).map { JSONObject(it) }.onEach { actions[it.getString("id")] = it }.map { it.getString("id") })
            "get_actions" -> complete(filtered(params).map { it.toString() })
            "get_all_actions" -> complete(actions.values.map { it.toString() })
            "remove_actions" -> complete(filtered(params).map { it.getString("id") }.onEach { actions.remove(it) })
            "search_actions" -> complete(search(params[0], filtered(params.drop(2))).take(params[1].toInt()).map { it.toString() })
            "test_query_actions" -> complete(search(params[0], actions.values.toList()).map { JSONObject().put("id", it.getString("id")).put("score", score(params[0], it)).toString() })
            "clear" -> complete(actions.keys.toList().also { actions.clear() })
            "insert_preload_actions" -> complete(params.map { JSONObject(it) }.flatMap { preload(Uri.parse(it.getString("uri"))) })
            "get_preload_actions_info" -> complete(preloads.filterKeys { params.isEmpty() || it in params }.values.map { it.toString() })
            "convert_to_preload_actions" -> complete(params.flatMap { readActions(Uri.parse(it)) }.map { it.toString() })
            "insert_nouns", "update_nouns" -> complete(params.map { JSONObject(it) }.onEach { nouns[it.getString("id")] = it }.map { it.getString("id") })
            "get_nouns" -> complete(params.mapNotNull { nouns[it]?.toString() })
            "get_all_nouns" -> complete(nouns.values.map { it.toString() })
            "remove_nouns" -> complete(params.filter { nouns.remove(it) != null })
            "clear_nouns" -> complete(nouns.keys.toList().also { nouns.clear() })
            "find_nouns" -> complete(nouns.values.filter { it.getString("name").lowercase() in params[0].lowercase() }.map { it.toString() })
            "translate_with_nouns" -> complete(listOf(translate(params[0], params[1])))
            "actions_translate" -> {
                val items = input.json().optJSONArray("dataJsonArray") ?: JSONArray()
                complete((0 until items.length()).map { index ->
                    JSONObject(items.getString(index)).apply {
                        put("name", translate(optString("name"), "en"))
                        put("description", translate(optString("description"), "en"))
                    }.toString()
                })
            }
            "fda" -> {
                val json = input.json()
                val packageName = json.optString("packageName")
                complete(search(json.optString("text"), actions.values.filter { packageName.isEmpty() || it.optString("packageName") == packageName }).map { it.toString() })
            }
            "next_move" -> {
                val suggestions = search(requestWords(input), enabled())
                complete(listOf(JSONObject().put("nextMove", suggestions.firstOrNull() ?: JSONObject.NULL).put("suggestions", JSONArray(suggestions)).toString()))
            }
            "hero_actions" -> complete(listOf(JSONObject().put("heroActions", JSONArray(search(requestWords(input), enabled()).take(HERO_ACTIONS))).toString()))
            "suggestion_actions" -> complete(listOf(JSONObject().put("suggestions", JSONArray(search(requestWords(input), enabled()).drop(HERO_ACTIONS))).toString()))
            "action_params" -> {
                val request = JSONObject(input.json().getString("text"))
                val name = request.getString("action")
                val action = actions.values.firstOrNull { name in listOf(it.optString("id"), it.optString("tag"), it.optString("name")) }
                    ?: return listOf(Reply(FAILED, listOf("failed_input_invalid")))
                complete(listOf(JSONObject().put("action", action.getString("id")).put("parameters", parameters(action, request.getString("content"))).toString()))
            }
            "screen_param" -> {
                val request = JSONObject(input.json().getString("text"))
                val keywords = words(request.getString("prompt")).filter { it !in STOP_WORDS }
                complete(listOf(JSONObject().put("prompt", request.getString("prompt")).put("keywords", JSONArray(keywords)).put("extras", request.getJSONObject("extras")).toString()))
            }
            "cancel_explore" -> {
                val jobId = JSONObject(input.json().getString("text")).getLong("jobId")
                canceledExplores += jobId
                listOf(Reply("user_canceled", listOf("$jobId")))
            }
            "get_output_by_result" -> {
                val data = JSONObject(input.json().getString("text"))
                listOf(Reply(input.cmd, listOf("${data.optString("actionName", data.getString("actionId"))}: ${data.getString("result")}")))
            }
            "choose_from_list" -> {
                val data = JSONObject(input.json().getString("text"))
                val options = data.getJSONArray("list").strings()
                val query = words(data.getString("userInput")).toSet()
                listOf(Reply(input.cmd, listOfNotNull(options.maxByOrNull { option -> words(option).count { it in query } })))
            }
            "GET_AVAILABLE_LANGUAGES" -> languagesReply()
            "GET_META_INFO" -> complete(listOf(JSONObject().put("actions", actions.size).put("nouns", nouns.size).toString()))
            "GET_AVAILABLE_ACTIONSEARCH_ENGINE" -> complete(listOf((input.data?.text?.firstOrNull() in ENGINES).toString()))
            "GET_USECASE_USAGE" -> usageReply(UseCase.ACTION_SEARCH.intent)
            else -> INVALID
        }
    }

    private fun complete(text: List<String>) = listOf(Reply(COMPLETE, text))

    /** What a next-move request is about: the texts of the screen it carries, and its own words. */
    private fun requestWords(input: InputData): String {
        val text = input.json().optString("text")
        val request = runCatching { JSONObject(text) }.getOrNull() ?: return text
        val screen = runCatching { JSONObject(request.optString("screenInfos")).optString("originNode") }.getOrDefault("")
        return listOf(screen, request.optString("prompt"), request.optString("query")).joinToString(" ")
    }

    /**
     * The values of [action]'s parameters in [content]: "name: value" where the content labels
     * one; the whole content for an action of one parameter.
     */
    private fun parameters(action: JSONObject, content: String): JSONObject {
        val names = action.optJSONArray("parameters")?.let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("name") } }.orEmpty()
        return JSONObject().apply {
            names.forEach { name ->
                val labelled = Regex("${Regex.escape(name)}\\s*[:=]\\s*([^,;\\n]+)", RegexOption.IGNORE_CASE).find(content)?.groupValues?.get(1)?.trim()
                (labelled ?: content.trim().takeIf { names.size == 1 })?.let { put(name, it) }
            }
        }
    }

    fun enabled() = actions.values.filter { !it.optBoolean("disable") }

    /** The actions whose fields hold one of each filter's values. */
    private fun filtered(filters: List<String>) = actions.values.filter { action ->
        filters.map { JSONObject(it) }.all { filter -> action.opt(filter.getString("key"))?.toString() in filter.getJSONArray("values").strings() }
    }

    private fun score(query: String, action: JSONObject): Int {
        val queryWords = words(query).toSet()
        return words(listOf("name", "description", "example", "tag").joinToString(" ") { action.optString(it) }).toSet().count { it in queryWords }
    }

    /** The actions that share words with [query], best first. */
    fun search(query: String, among: List<JSONObject>) = among.filter { score(query, it) > 0 }.sortedByDescending { score(query, it) }

    private fun translate(text: String, language: String) = nouns.values.fold(text) { result, noun ->
        val translation = noun.optJSONObject("translations")?.optString(language).orEmpty()
        if (translation.isEmpty()) result else result.replace(noun.getString("name"), translation, ignoreCase = true)
    }

    /** The actions of a preload file (a JSON array of actions), kept as actions and as preload information. */
    private fun preload(uri: Uri): List<String> {
        val read = readActions(uri).onEach { actions[it.getString("id")] = it }
        preloads[uri.toString()] = JSONObject().put("id", uri.toString()).put("uri", uri.toString()).put("actions", read.size)
        return read.map { it.getString("id") }
    }

    private fun readActions(uri: Uri): List<JSONObject> {
        val text = StandInState.context!!.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        val array = JSONArray(text)
        return (0 until array.length()).map { array.getJSONObject(it) }
    }
}
