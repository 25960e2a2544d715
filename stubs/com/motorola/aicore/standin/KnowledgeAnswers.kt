/*
 * Part of the stand-in of the outside AI service app: the knowledge use cases (personal knowledge
 * base, information extraction, property graph index, AI job scheduler). It keeps what it is sent
 * and answers from it.
 */
package com.motorola.aicore.standin

import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.sdk.model.UseCase
import org.json.JSONArray
import org.json.JSONObject

object KnowledgeAnswers {
    private val INVALID = listOf(Reply(FAILED, listOf("failed_input_invalid")))
    private const val MIN_PERIOD_MINUTES = 15
    private val DATE = Regex("\\d{4}[-/.]\\d{1,2}[-/.]\\d{1,2}|\\d{1,2}:\\d{2}")
    private val NUMBER = Regex("[A-Z]{0,3}\\d[\\d-]{2,}")
    private val AMOUNT = Regex("[$€¥]\\s?\\d+(?:[.,]\\d+)?|\\d+(?:[.,]\\d+)?\\s?(?:USD|EUR|CNY|元)")

    private val pkb = mutableListOf<JSONObject>()
    private val nodes = linkedMapOf<String, JSONObject>()
    private val relations = mutableListOf<JSONObject>()

    val answerers: Map<String, (InputData) -> List<Reply>> = mapOf(
        UseCase.PKB.intent to ::personalKnowledgeBase,
        UseCase.INFORMATION_EXTRACTION.intent to ::informationExtraction,
        UseCase.PROPERTY_GRAPH_INDEX.intent to ::graphIndex,
        UseCase.AI_JOB_SCHEDULER.intent to ::jobScheduler,
    )

    fun reset() {
        pkb.clear()
        nodes.clear()
        relations.clear()
    }

    private fun done(answer: Any) = listOf(Reply(COMPLETE, listOf(answer.toString())))

    /** Saved items are the clients' JSON objects; get and delete take the items all of whose fields match the query's. */
    private fun personalKnowledgeBase(input: InputData): List<Reply> {
        val query = input.json().optJSONObject("clientData") ?: JSONObject()
        val matching = { pkb.filter { item -> query.keys().asSequence().all { item.opt(it)?.toString() == query.opt(it)?.toString() } } }
        return when (input.cmd) {
            "savePkbData" -> done(JSONObject().put("saved", pkb.size.also { pkb += query }))
            "getPkbData" -> done(JSONArray(matching()))
            "deletePkbData" -> done(JSONObject().put("deleted", matching().onEach { pkb.remove(it) }.size))
            "deleteAllPkbData" -> done(JSONObject().put("deleted", pkb.size.also { pkb.clear() }))
            "dump" -> done(JSONArray(pkb))
            else -> listOf(ACK)
        }
    }

    /** For each input, the spans of its text that match the schema's entities, relations and events. */
    private fun informationExtraction(input: InputData): List<Reply> {
        if (input.cmd != "information_extraction") return INVALID
        return listOf(Reply(COMPLETE, input.data?.text.orEmpty().map { item ->
            val json = JSONObject(item)
            val text = json.getString("input_text")
            val schema = JSONObject(json.getString("input_scheme"))
            val result = JSONObject()
            schema.optJSONArray("ner")?.strings()?.forEach { entity -> spans(text, entity).takeIf { it.length() > 0 }?.let { result.put(entity, it) } }
            schema.optJSONObject("re")?.let { re -> re.keys().forEach { subject -> withArguments(result, text, subject, spans(text, subject), re.getJSONArray(subject).strings().map { it.substringBefore(":") }) } }
            schema.optJSONObject("ee")?.let { ee -> ee.keys().forEach { trigger -> withArguments(result, text, trigger, spans(text, trigger, literal = true), ee.getJSONArray(trigger).strings()) } }
            result.toString()
        }))
    }

    private fun withArguments(result: JSONObject, text: String, key: String, found: JSONArray, arguments: List<String>) {
        for (index in 0 until found.length()) {
            val relationsOf = JSONObject()
            arguments.forEach { argument -> spans(text, argument).takeIf { it.length() > 0 }?.let { relationsOf.put(argument, it) } }
            found.getJSONObject(index).put("relations", relationsOf)
        }
        if (found.length() > 0) result.put(key, found)
    }

    /**
     * The spans for [name]: the value after "name:" (or right after the name) in the text; else, by the kind its name tells,
     * dates and times, amounts or numbers; else, with [literal], the name itself where it occurs.
     */
    private fun spans(text: String, name: String, literal: Boolean = false): JSONArray {
        val labelled = Regex("${Regex.escape(name)}\\s*[:：]?\\s*([^,;，；\\n]+)", RegexOption.IGNORE_CASE).findAll(text).map { it.groups[1]!! }.toList()
        val lower = name.lowercase()
        val ranges = when {
            labelled.isNotEmpty() -> labelled.map { it.range }
            literal -> Regex(Regex.escape(name), RegexOption.IGNORE_CASE).findAll(text).map { it.range }.toList()
            listOf("date", "time", "日期", "时间").any { it in lower } -> DATE.findAll(text).map { it.range }.toList()
            listOf("price", "amount", "cost", "价").any { it in lower } -> AMOUNT.findAll(text).map { it.range }.toList()
            listOf("number", "no", "code", "phone", "号").any { it in lower } -> NUMBER.findAll(text).map { it.range }.toList()
            else -> emptyList()
        }
        return JSONArray(ranges.map { range ->
            JSONObject().put("text", text.substring(range).trim()).put("start", range.first).put("end", range.last + 1).put("probability", if (labelled.isNotEmpty()) 0.95 else 0.8)
        })
    }

    private fun graphIndex(input: InputData): List<Reply> {
        val json = input.json()
        return when (input.cmd) {
            "upsert_nodes" -> {
                val sent = json.optJSONArray("nodes") ?: JSONArray()
                val ids = (0 until sent.length()).map { index ->
                    val node = sent.getJSONObject(index)
                    "${node.getString("label")}:${node.getString("name")}".also { nodes[it] = node.put("id", it) }
                }
                val links = json.optJSONArray("relations") ?: JSONArray()
                (0 until links.length()).map { links.getJSONObject(it) }.forEach { link ->
                    relations.removeAll { it.getString("sourceId") == link.getString("sourceId") && it.getString("targetId") == link.getString("targetId") && it.getString("label") == link.getString("label") }
                    relations += link
                }
                done(JSONArray(ids))
            }
            // The nodes of the ids or entity names go with their relations; relations of the
            // names go, and each node loses the properties that hold the values given.
            "delete" -> {
                val names = json.optJSONArray("entity_names")?.strings().orEmpty()
                val ids = (json.getJSONArray("node_ids").strings() + nodes.values.filter { it.getString("name") in names }.map { it.getString("id") })
                    .distinct().filter { nodes.remove(it) != null }
                val relationNames = json.optJSONArray("relation_names")?.strings().orEmpty()
                relations.removeAll { it.getString("sourceId") in ids || it.getString("targetId") in ids || it.getString("label") in relationNames }
                val properties = json.optJSONObject("properties") ?: JSONObject()
                nodes.values.mapNotNull { it.optJSONObject("properties") }.forEach { kept ->
                    properties.keys().forEach { key -> if (kept.opt(key)?.toString() == properties.get(key).toString()) kept.remove(key) }
                }
                done(JSONArray(ids))
            }
            "retrieve" -> when (json.getString("type")) {
                "keyword" -> {
                    val query = words(json.getString("query")).toSet()
                    val seeds = nodes.values.filter { node -> words(node.getString("name") + " " + node.optJSONObject("properties")).any { it in query } }.map { it.getString("id") }
                    done(subgraph(seeds, json.optInt("depth", 2), json.optInt("limit", 30), emptySet()))
                }
                "structured" -> {
                    val parameters = json.optJSONObject("parameters") ?: JSONObject()
                    val template = parameters.keys().asSequence().fold(json.getString("query")) { query, key -> query.replace("\$$key", parameters.getString(key)) }
                    val conditions = Regex("(\\w+)\\s*=\\s*([^\\s]+)").findAll(template).map { it.groupValues[1] to it.groupValues[2] }.toList()
                    done(JSONObject().put("nodes", JSONArray(nodes.values.filter { node -> conditions.all { (key, value) -> field(node, key) == value } })))
                }
                "graph" -> done(subgraph(json.getJSONArray("node_ids").strings(), json.optInt("depth", 2), json.optInt("limit", 30), json.optJSONArray("ignore_relations")?.strings().orEmpty().toSet()))
                else -> INVALID
            }
            else -> INVALID
        }
    }

    private fun field(node: JSONObject, key: String) = when (key) {
        "label", "name", "id" -> node.optString(key)
        else -> node.optJSONObject("properties")?.opt(key)?.toString()
    }

    /** The nodes within [depth] relations of [seeds], at most [limit], and the relations between them. */
    private fun subgraph(seeds: List<String>, depth: Int, limit: Int, ignored: Set<String>): JSONObject {
        val reached = linkedSetOf<String>().apply { addAll(seeds.filter { it in nodes }) }
        var frontier = reached.toList()
        repeat(depth) {
            frontier = relations.filter { it.getString("label") !in ignored }
                .flatMap { link -> listOf(link.getString("sourceId") to link.getString("targetId"), link.getString("targetId") to link.getString("sourceId")) }
                .filter { (from, to) -> from in frontier && to in nodes && to !in reached }.map { it.second }.distinct()
            reached += frontier
        }
        val kept = reached.take(limit).toSet()
        return JSONObject().put("nodes", JSONArray(kept.map { nodes.getValue(it) }))
            .put("relations", JSONArray(relations.filter { it.getString("sourceId") in kept && it.getString("targetId") in kept && it.getString("label") !in ignored }))
    }

    private fun jobScheduler(input: InputData): List<Reply> {
        val request = input.json()
        val name = request.optString("name")
        return when (input.cmd) {
            "schedule_one_time_job" -> listOf(
                Reply("in_progress", listOf(JSONObject().put("name", name).put("state", "RUNNING").toString())),
                Reply(COMPLETE, listOf(JSONObject().put("name", name).put("state", "SUCCEEDED").put("command", request.optString("command")).toString())),
            )
            "schedule_periodic_job" -> {
                val interval = request.optLong("intervalMinutes")
                if (interval < MIN_PERIOD_MINUTES) return INVALID
                done(JSONObject().put("name", name).put("state", "ENQUEUED").put("intervalMinutes", interval))
            }
            else -> INVALID
        }
    }
}
