/*
 * Drives four knowledge clients through their callbacks: the personal knowledge base, information
 * extraction, the property graph index and the AI job scheduler. Each test binds a client with an
 * anonymous Recorder subclass that forwards every callback into the Recorder's lists. It calls
 * StandIns.idle() so the bind result arrives, sends a batch of requests, then idles again before
 * reading the answers. Assertions pick answers by list position, so the order of requests in each
 * test decides which index holds which answer.
 */
package com.motorola.aicore.sdk

import com.motorola.actioncore.StandIns
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.aijobscheduler.AiJobRequest
import com.motorola.aicore.sdk.aijobscheduler.AiJobSchedulerBroker
import com.motorola.aicore.sdk.aijobscheduler.callback.AiJobSchedulerCallback
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.informationextraction.InformationExtractionModel
import com.motorola.aicore.sdk.informationextraction.callback.InformationExtractionCallback
import com.motorola.aicore.sdk.informationextraction.schema.SchemaBuilder
import com.motorola.aicore.sdk.pkb.PersonalKnowledgeBase
import com.motorola.aicore.sdk.pkb.callback.PkbCallback
import com.motorola.aicore.sdk.propertygraphindex.PropertyGraphIndexModel
import com.motorola.aicore.sdk.propertygraphindex.callback.PropertyGraphIndexCallback
import com.motorola.aicore.sdk.propertygraphindex.schema.Label
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KnowledgeUseCasesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun register() = StandIns.register(app)

    @Test
    fun personalKnowledgeBase() {
        // Each callback method forwards to the Recorder helper of the same kind, so results,
        // errors and bind states land in the shared lists in arrival order.
        val callback = object : Recorder(), PkbCallback {
            override fun onResult(response: OutputData) = result(response)
            override fun onError(exception: Exception) = error(exception)
            override fun onBindResult(result: AIConnectionState) = bind(result)
        }
        val pkb = PersonalKnowledgeBase(app)
        pkb.bindToService(callback)
        // Idling after binding lets the bind result arrive before any request goes out; the
        // requests that follow are all checked after one later idle.
        StandIns.idle()
        // Only the first save's job id is kept, and results[0] must carry it, so the first answer
        // has to belong to the first request.
        val jobId = pkb.savePkbData(DataContainer(listOf("""{"kind":"note","text":"buy milk"}""")))
        pkb.savePkbData(DataContainer(listOf("""{"kind":"contact","text":"Ana"}""")))
        pkb.getPkbData(DataContainer(listOf("""{"kind":"note"}""")))
        pkb.deletePkbData(DataContainer(listOf("""{"kind":"note"}""")))
        pkb.sendDebugCommand("dump", DataContainer())
        pkb.deleteAllPkbData()
        pkb.sendDebugCommand("dump", DataContainer())
        StandIns.idle()
        assertEquals(jobId, callback.results[0]!!.jobId)
        // Indices follow request order: 0 and 1 are the two saves, 2 the note lookup, 3 the delete
        // reporting one removed item, 4 the dump with only the contact left, 5 the delete-all and
        // 6 the final dump, the empty array.
        val texts = callback.results.map { it!!.data!!.text!!.single() }
        assertEquals("buy milk", JSONArray(texts[2]).getJSONObject(0).getString("text"))
        assertEquals(1, JSONObject(texts[3]).getInt("deleted"))
        assertEquals("Ana", JSONArray(texts[4]).getJSONObject(0).getString("text"))
        assertEquals("[]", texts[6])

        // The "ping" debug command ends in the single error asserted below, not in a result.
        pkb.sendDebugCommand("ping", DataContainer())
        StandIns.idle()
        assertEquals("failed to get output data on result", callback.errors.single()!!.message)
    }

    @Test
    fun informationExtraction() {
        val callback = object : Recorder(), InformationExtractionCallback {
            override fun onInformationExtractionResult(result: OutputData?) = result(result)
            override fun onInformationExtractionError(exception: Exception) = error(exception)
            override fun onBindResult(result: AIConnectionState) = bind(result)
        }
        val model = InformationExtractionModel(app)
        model.bindToService(callback)
        StandIns.idle()
        // Relations are given as subject, relation name and object, and events as a trigger
        // followed by its arguments, as the JSON in schemaBuilderLeavesOutEmptySections shows.
        val schema = SchemaBuilder.builder {
            ner { entity("flight number", "date") }
            re { relation("hotel", "price", "amount") }
            ee { event("booked", "date") }
        }
        val text = "Flight CA123 booked on 2024-05-01. Hotel: Grand Inn, price: 300 USD"
        val jobId = model.applyInformationExtraction(schema, text)
        // The batch call gets the id right after the single call's, jobId + 1, and answers once
        // with one text per pair; the pair whose text is "none" yields "{}".
        model.applyInformationExtraction(listOf(schema to text, SchemaBuilder.builder { ner { entity("date") } } to "none"))
        // This request carries its own job id, 77, which extractInformationFromSMS returns and the
        // answer echoes; its text is a JSON object holding the input text and a schema string.
        val sms = InputData("information_extraction", 77L, DataContainer(listOf(JSONObject().put("input_text", "Code: 4431").put("input_scheme", """{"ner":["code"]}""").toString())))
        val smsJob = model.extractInformationFromSMS(sms)
        StandIns.idle()

        assertEquals(listOf(jobId, jobId + 1, 77L), callback.results.map { it!!.jobId })
        assertEquals(77L, smsJob)
        // Each schema label maps to a list of matches with a "text" field, and relation and event
        // matches nest their linked values under "relations".
        val result = JSONObject(callback.results[0]!!.data!!.text!!.single())
        assertEquals("CA123", result.getJSONArray("flight number").getJSONObject(0).getString("text"))
        assertEquals("2024-05-01", result.getJSONArray("date").getJSONObject(0).getString("text"))
        val hotel = result.getJSONArray("hotel").getJSONObject(0)
        assertEquals("Grand Inn", hotel.getString("text"))
        assertEquals("300 USD", hotel.getJSONObject("relations").getJSONArray("price").getJSONObject(0).getString("text"))
        assertEquals("2024-05-01", result.getJSONArray("booked").getJSONObject(0).getJSONObject("relations").getJSONArray("date").getJSONObject(0).getString("text"))
        // The batch's first entry equals the single call's answer exactly, since both used the
        // same schema and text.
        assertEquals(listOf(result.toString(), "{}"), callback.results[1]!!.data!!.text)
        assertEquals("4431", JSONObject(callback.results[2]!!.data!!.text!!.single()).getJSONArray("code").getJSONObject(0).getString("text"))
    }

    @Test
    fun schemaBuilderLeavesOutEmptySections() {
        // Sections that were never opened are left out of the JSON, and relations are written
        // under their subject as "relation:object".
        assertEquals("""{"ner":["person"]}""", SchemaBuilder.builder { ner { entity("person") } }.toString())
        assertEquals("""{"re":{"person":["works for:company"]},"ee":{"won":["prize","year"]}}""",
            SchemaBuilder.builder { re { relation("person", "works for", "company") }; ee { event("won", "prize", "year") } }.toString())
    }

    @Test
    fun propertyGraphIndex() {
        val callback = object : Recorder(), PropertyGraphIndexCallback {
            override fun onPropertyGraphIndexResult(result: OutputData) = result(result)
            override fun onPropertyGraphIndexError(exception: Exception) = error(exception)
            override fun onBindResult(result: AIConnectionState) = bind(result)
        }
        val model = PropertyGraphIndexModel(app)
        model.bindToService(callback)
        StandIns.idle()
        val person = Label("Person")
        // upsertNodes returns the job id and answers with the created node ids, written as
        // label:name, in creation order.
        val jobId = model.upsertNodes {
            onBuild {
                val ana = createNode(person, "Ana").apply { setProperty("city", "Rome"); setProperty("embedding", doubleArrayOf(0.5, 1.0)) }
                val bo = createNode(person, "Bo")
                val acme = createNode(Label("Company"), "Acme")
                ana.createRelationshipTo(bo, Label("KNOWS")).setProperty("since", 2020)
                bo.createRelationshipTo(acme, Label("WORKS_AT"))
            }
        }
        // Keyword "ana" at depth 1 reaches the matched node and its neighbour across KNOWS, so two
        // nodes are expected and the KNOWS relation keeps its since=2020 property.
        model.keywordRetrieve("ana", depth = 1)
        // The escaped \$city placeholder reaches the model as $city and is filled from the map, so
        // only the Person in Rome matches.
        model.structRetrieve("label=Person city=\$city", mapOf("city" to "Rome"))
        // Depth 2 would reach the company through WORKS_AT, but ignoring that relation leaves two
        // nodes.
        model.graphRetrieve(listOf("Person:Ana"), depth = 2, ignoreRelations = listOf("WORKS_AT"))
        // The delete answers with the removed ids, and the next graphRetrieve then finds no
        // relations, because the only KNOWS edge went with the deleted node.
        model.delete(nodeIds = listOf("Person:Bo"))
        model.graphRetrieve(listOf("Person:Ana"))
        StandIns.idle()

        assertEquals(jobId, callback.results[0]!!.jobId)
        val texts = callback.results.map { it!!.data!!.text!!.single() }
        assertEquals("""["Person:Ana","Person:Bo","Company:Acme"]""", texts[0])
        val keyword = JSONObject(texts[1])
        assertEquals(2, keyword.getJSONArray("nodes").length())
        assertEquals(2020, keyword.getJSONArray("relations").getJSONObject(0).getJSONObject("properties").getInt("since"))
        assertEquals("Ana", JSONObject(texts[2]).getJSONArray("nodes").getJSONObject(0).getString("name"))
        assertEquals(2, JSONObject(texts[3]).getJSONArray("nodes").length())
        assertEquals("""["Person:Bo"]""", texts[4])
        assertEquals(0, JSONObject(texts[5]).getJSONArray("relations").length())

        // Deletion can go by entity name alone: with nodeIds empty the company node is removed by
        // its name and its id comes back.
        model.delete(entityNames = listOf("Acme"), nodeIds = emptyList())
        StandIns.idle()
        assertEquals("""["Company:Acme"]""", callback.lastText())
    }

    @Test
    fun aiJobScheduler() {
        val callback = object : Recorder(), AiJobSchedulerCallback {
            override fun onBindResult(result: AIConnectionState) = bind(result)
            override fun onAiJobSchedulerResult(aiJob: OutputData) = result(aiJob)
            override fun onAiJobSchedulerError(exception: Exception) = error(exception)
        }
        val broker = AiJobSchedulerBroker(app)
        broker.bindToService(callback)
        StandIns.idle()
        // A one-time job answers twice under the same job id: first in_progress with state
        // RUNNING, then complete with SUCCEEDED.
        val once = broker.applyOneTimeAiJob(AiJobRequest("digest", "summarize"))
        broker.applyPeriodicAiJob(AiJobRequest("backup", "pkb_sync", intervalMinutes = 60))
        // The one-minute interval is rejected as a failed result with plain, non-JSON text, and no
        // error callback fires.
        broker.applyPeriodicAiJob(AiJobRequest("spam", "pkb_sync", intervalMinutes = 1))
        StandIns.idle()
        assertEquals(listOf(once, once), callback.results.take(2).map { it!!.jobId })
        // Each answer becomes status:state, reading "state" from JSON texts and keeping other
        // texts as they are.
        val states = callback.results.map { it!!.status + ":" + it.data!!.text!!.single().let { t -> if (t.startsWith("{")) JSONObject(t).getString("state") else t } }
        assertEquals(listOf("in_progress:RUNNING", "complete:SUCCEEDED", "complete:ENQUEUED", "failed:failed_input_invalid"), states)
        assertTrue(callback.errors.isEmpty())
    }
}
