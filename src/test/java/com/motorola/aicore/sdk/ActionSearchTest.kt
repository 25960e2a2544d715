/*
 * Exercises the action knowledge base and action search clients against the service that
 * StandIns.register sets up before each test, and reads every reply through the Actions recorder.
 * Each test binds a model, idles so the bind completes, sends a batch of requests, idles again and
 * then checks the replies in arrival order. The position of each request in a batch therefore
 * decides which index of results holds its reply. StandInState is shared and is changed mid-test
 * to force the sign-in path. The last test feeds replies straight to onResult to check routing by
 * status.
 */
package com.motorola.aicore.sdk

import android.content.Intent
import android.net.Uri
import com.motorola.actioncore.StandIns
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.actionsearch.Action
import com.motorola.aicore.sdk.actionsearch.ActionFilter
import com.motorola.aicore.sdk.actionsearch.ActionKBModel
import com.motorola.aicore.sdk.actionsearch.ActionSearchModel
import com.motorola.aicore.sdk.actionsearch.ChooseFromListData
import com.motorola.aicore.sdk.actionsearch.Noun
import com.motorola.aicore.sdk.actionsearch.PreloadFileInfo
import com.motorola.aicore.sdk.actionsearch.callback.ActionSearchCallback
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.standin.ActionAnswers
import com.motorola.aicore.standin.StandInState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ActionSearchTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Recorder callback used for both models. Connection, permission, result and error callbacks
     * go to the Recorder helpers, while language lists and the replies of onOutputByResult and
     * onChooseOneFromList are kept in their own lists so they never shift the indexes of results.
     */
    class Actions : Recorder(), ActionSearchCallback {
        val languages = mutableListOf<List<String>>()
        val outputs = mutableListOf<OutputData?>()
        override fun onBindResult(result: AIConnectionState) = bind(result)
        override fun onPermissionRequest(permissionInfo: String, intent: Intent) = permission(permissionInfo, intent)
        override fun onExecuteResult(result: OutputData?) = result(result)
        override fun onExecuteError(exception: Exception?) = error(exception)
        override fun onAvailableLanguageCodes(languageCodes: List<String>) { languages += languageCodes }
        override fun onIsLanguageCodeSupportedResult(isSupported: Boolean) { events += "supported:$isSupported" }
        override fun onOutputByResult(result: OutputData?) { outputs += result }
        override fun onChooseOneFromList(result: OutputData?) { outputs += result }
        // Gives the text lines of the most recent reply; the double bangs make a test fail with a
        // NullPointerException, not an assertion, when that reply has no data or text.
        fun texts() = last().data!!.text!!
    }

    /**
     * wifi is enabled and has type 6, so enabled-only lookups can return it.
     */
    private val wifi = Action("1", 6, "wifi", "com.android.settings", "Wi-Fi", "Turn wifi on or off", "turn on wifi")
    /**
     * alarm is stored disabled, so enabled-only lookups skip it until updateActions re-enables it.
     */
    private val alarm = Action("2", 7, "alarm", "com.clock", "Alarm", "Set an alarm clock", "wake me at seven", disable = true)

    @Before
    fun register() = StandIns.register(app)

    /** The ids among [answer] of the actions this test stored; the app's own controllers store theirs too. */
    private fun ours(answer: List<String>) = answer.map { Action.fromJson(it).id }.filter { it in setOf("1", "2") }

    /**
     * Binds an ActionKBModel to callback and idles once, so the bind result arrives before any
     * request is sent.
     */
    private fun knowledgeBase(callback: Actions) = ActionKBModel(app).apply {
        bindToService(callback)
        StandIns.idle()
    }

    @Test
    fun actionKnowledgeBaseKeepsAndFindsActions() {
        val callback = Actions()
        val kb = knowledgeBase(callback)
        kb.insertActions(listOf(wifi, alarm))
        StandIns.idle()
        // insertActions answers with the ids it stored, in insertion order.
        assertEquals(listOf("1", "2"), callback.texts())

        // Type filter "7" matches only alarm, and the default enabled-only lookup drops it because
        // it is disabled.
        kb.getActions("type", listOf("7"))
        StandIns.idle()
        assertTrue("disabled actions are left out", ours(callback.texts()).isEmpty())
        // The same filter with enabledOnly = false returns alarm, and its JSON must round-trip
        // through fromJson to an equal Action.
        kb.getActions(listOf(ActionFilter("type", listOf("7"))), enabledOnly = false)
        StandIns.idle()
        assertEquals(alarm, Action.fromJson(callback.texts().single()))

        // Re-enabling alarm first lets the queries below see both actions; five requests are
        // queued before idling, so takeLast(5) lines up as update, all, all including disabled,
        // query, fda query.
        kb.updateActions(listOf(alarm.copy(disable = false)))
        kb.getAllActions()
        kb.getAllActions(enabledOnly = false)
        kb.queryActions("please turn on the wifi", 5)
        kb.fdaQueryActions("alarm clock")
        StandIns.idle()
        // answers[0] is the update reply and is not checked; the ranked query must put wifi first,
        // and the fda query returns JSON objects whose id is read instead of full actions.
        val answers = callback.results.takeLast(5).map { it!!.data!!.text!! }
        assertEquals(listOf("1", "2"), ours(answers[1]))
        assertEquals(listOf("1", "2"), ours(answers[2]))
        assertEquals(wifi, Action.fromJson(answers[3].first()))
        assertEquals("2", JSONObject(answers[4].single()).getString("id"))

        // Replies arrive as remove, list, clear, list, usage; after[2], the clear reply, is not
        // checked.
        kb.removeActions("id", listOf("1"))
        kb.getAllActions(enabledOnly = false)
        kb.clearAllActions()
        kb.getAllActions(enabledOnly = false)
        kb.getUsageInformation()
        StandIns.idle()
        val after = callback.results.takeLast(5).map { it!!.data!!.text!! }
        assertEquals(listOf("1"), after[0])
        assertEquals(listOf("2"), ours(after[1]))
        // Empty after clearAllActions, so clearing also removes the actions stored by the app's
        // controllers.
        assertTrue(after[3].isEmpty())
        assertEquals("usage_information_ready", callback.last().status)
    }

    @Test
    fun actionKnowledgeBasePreloadsNounsAndTranslation() {
        val callback = Actions()
        val kb = knowledgeBase(callback)
        // The preload file is a JSON array holding wifi's JSON, and the model reads it through its
        // file URI.
        val file = File.createTempFile("preload", ".json").apply { writeText(JSONArray().put(wifi.toJson()).toString()) }
        val uri = Uri.fromFile(file)
        kb.convertPreloadActionFiles(listOf(uri))
        kb.insertPreloadActions(listOf(PreloadFileInfo(uri)))
        kb.getPreloadActionsInfo()
        StandIns.idle()
        // Three replies in call order: the converted actions, the inserted ids, and a summary
        // whose actions count is 1.
        val preload = callback.results.map { it!!.data!!.text!! }
        assertEquals(wifi, Action.fromJson(preload[0].single()))
        assertEquals(listOf("1"), preload[1])
        assertEquals(1, JSONObject(preload[2].single()).getInt("actions"))

        kb.insertNouns(listOf(Noun("n1", "Wi-Fi", mapOf("es" to "red", "en" to "wireless"))))
        kb.updateNouns(listOf(Noun("n2", "Alarm", mapOf("es" to "alarma"))))
        kb.getNouns(listOf("n2"))
        kb.getAllNouns()
        kb.findNouns("turn on wi-fi now")
        kb.translateWithNouns("open the alarm", "es")
        kb.applyTranslate(listOf(wifi.toString()))
        kb.removeNouns(listOf("n2"))
        kb.clearAllNouns()
        kb.getAllNouns()
        StandIns.idle()
        // drop(3) skips the preload replies, so the nouns indexes follow the ten noun calls: 0
        // insert, 1 update, 2 get n2, 3 all, 4 find, 5 translate, 6 apply, 7 remove, 8 clear, 9
        // all.
        val nouns = callback.results.drop(3).map { it!!.data!!.text!! }
        assertEquals("Alarm", JSONObject(nouns[2].single()).getString("name"))
        assertEquals(2, nouns[3].size)
        assertEquals("n1", JSONObject(nouns[4].single()).getString("id"))
        // The test expects Alarm to be replaced by its es entry even though the input spells it in
        // lowercase: "open the alarm" becomes "open the alarma".
        assertEquals("open the alarma", nouns[5].single())
        // applyTranslate is expected to answer with noun n1 named by its en entry, wireless.
        assertEquals("wireless", JSONObject(nouns[6].single()).getString("name"))
        assertEquals(listOf("n2"), nouns[7])
        assertTrue(nouns[9].isEmpty())
    }

    @Test
    fun actionSearch() {
        val callback = Actions()
        // Actions are stored through a separate binding with its own recorder, so callback sees
        // only the search model's replies; alarm is enabled here so the search can find it.
        knowledgeBase(Actions()).insertActions(listOf(wifi, alarm.copy(disable = false)))
        val search = ActionSearchModel(app)
        search.bindToService(callback)
        StandIns.idle()

        // applyActionSearch returns the job id that the first reply must carry.
        val jobId = search.applyActionSearch("en", "switch wifi", "", 0)
        search.exploreNextMove("en", "wake me early", null)
        // The same request with a media URI attached must give the same data as the one without.
        search.exploreNextMove("en", "wake me early", DataContainer(uris = listOf(Uri.parse("content://media/1"))))
        search.getOutputByResult(actionId = "2", actionName = "Alarm", result = "set for 7:00", resultType = 1)
        search.chooseOneFromList(userInput = "the blue one", list = listOf("red shirt", "blue shirt"))
        search.getAvailableLanguageCodes()
        search.getMetaInfo()
        search.getUsageInformation()
        search.isActionSearchEngineAvailable("local")
        StandIns.idle()

        // results holds, in order, the search, two next moves, meta info, usage and engine
        // availability; getOutputByResult and chooseOneFromList replies land in outputs instead.
        assertEquals(jobId, callback.results[0]!!.jobId)
        assertEquals("1", Action.fromJson(callback.results[0]!!.data!!.text!!.single()).id)
        assertEquals("2", JSONObject(callback.results[1]!!.data!!.text!!.single()).getJSONObject("nextMove").getString("id"))
        assertEquals(callback.results[1]!!.data, callback.results[2]!!.data)
        assertEquals(listOf("Alarm: set for 7:00", "blue shirt"), callback.outputs.map { it!!.data!!.text!!.single() })
        assertTrue("en" in callback.languages.single())
        // The meta info reports as many actions as ActionAnswers.actions holds.
        assertEquals(ActionAnswers.actions.size, JSONObject(callback.results[3]!!.data!!.text!!.single()).getInt("actions"))
        assertEquals("true", callback.lastText())

        // Marking ACTION_SEARCH as needing login turns the next search into a permission request
        // carrying the sign-in action instead of a result.
        StandInState.loginRequired += UseCase.ACTION_SEARCH
        search.applyActionSearch(text = "wifi", status = 0)
        StandIns.idle()
        assertEquals("permission:com.motorola.aicore.action.SIGN_IN", callback.events.last())
    }

    @Test
    fun actionSearchRoutesRepliesByStatus() {
        val callback = Actions()
        val search = ActionSearchModel(app)
        search.bindToService(callback)
        // onResult is called directly without idling. An empty language list is reported through
        // onExecuteError, not through onAvailableLanguageCodes.
        search.onResult(OutputData(1, "get_available_language_success", DataContainer(emptyList())))
        search.onResult(OutputData(1, "is_language_supported_success", DataContainer(listOf("TRUE"))))
        // With msgSubType permission_request, a user_approval_needed reply goes to
        // onPermissionRequest with the intent action taken from aicoreInternal.
        search.onResult(OutputData(1, "user_approval_needed", DataContainer(listOf("""{"msgSubType":"permission_request","aicoreInternal":{"intent":"a.GRANT"}}"""))))
        // choose_from_list with null data still reaches onChooseOneFromList, while the unknown
        // status "other" falls through to the general result callback.
        search.onResult(OutputData(1, "choose_from_list", null))
        search.onResult(OutputData(1, "other", null))

        assertEquals("EmptySummarizationLanguage", callback.errors.single()!!.javaClass.simpleName)
        assertTrue("supported:true" in callback.events && "permission:a.GRANT" in callback.events)
        assertEquals(1, callback.outputs.size)
        assertEquals("other", callback.last().status)
        // ChooseFromListData serialises as compact JSON, with userInput before list.
        assertEquals("""{"userInput":"u","list":["a"]}""", ChooseFromListData("u", listOf("a")).toString())
    }
}
