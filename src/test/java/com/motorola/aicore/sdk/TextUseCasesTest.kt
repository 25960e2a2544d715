/*
 * Exercises the text clients (summarization, chatbot, text similarity, text utility, rewrite and
 * global search) through the callbacks each one declares, recording them with the shared Recorder.
 * Most tests bind, idle with StandIns.idle() so the bind result arrives, send requests, idle again
 * and read answers by position or from the end of the lists. One test feeds OutputData straight
 * into SummarizationModel.onResult to check which callback each status reaches. Another sends
 * requests before a binding completes, and each of those ends in an error and later a failed
 * result. Adding a use case to StandInState.loginRequired turns its next request into a sign-in
 * permission request.
 */
package com.motorola.aicore.sdk

import android.content.Intent
import com.motorola.actioncore.StandIns
import com.motorola.aicore.apibridge.dataV1.BlobData
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.chatbot.ChatbotModel
import com.motorola.aicore.sdk.chatbot.callback.ChatbotCallback
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.globalsearch.AISearchParams
import com.motorola.aicore.sdk.globalsearch.GlobalSearchBroker
import com.motorola.aicore.sdk.globalsearch.callback.GlobalSearchBrokerCallback
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.rewritetext.RewriteTextModel
import com.motorola.aicore.sdk.rewritetext.callback.RewriteTextCallback
import com.motorola.aicore.sdk.summarization.SummarizationModel
import com.motorola.aicore.sdk.summarization.SummarizationType
import com.motorola.aicore.sdk.summarization.callback.SummarizationCallback
import com.motorola.aicore.sdk.summarization.exception.EmptySummarizationLanguage
import com.motorola.aicore.sdk.textsimilarity.TextSimilarityModel
import com.motorola.aicore.sdk.textsimilarity.callback.TextSimilarityCallback
import com.motorola.aicore.sdk.textutility.TextUtilityModel
import com.motorola.aicore.sdk.textutility.callback.TextUtilityCallback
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

/** Records what a use case's callback is told, one line each. */
open class Recorder {
    /**
     * One entry per callback in arrival order, written as kind:detail, for assertions about order
     * across callback kinds.
     */
    val events = mutableListOf<String>()
    /**
     * Nullable because some callbacks pass OutputData?, and a null answer is stored as it came.
     */
    val results = mutableListOf<OutputData?>()
    val errors = mutableListOf<Exception?>()

    fun bind(state: AIConnectionState) { events += "bind:$state" }
    fun result(result: OutputData?) { results += result; events += "result:${result?.status}" }
    /**
     * Events keep only the exception's simple class name; the exception itself goes to errors.
     */
    fun error(e: Exception?) { errors += e; events += "error:${e?.javaClass?.simpleName}" }
    /**
     * Only the intent's action is kept, which is what the sign-in assertions compare.
     */
    fun permission(info: String, intent: Intent) { events += "permission:${intent.action}" }
    /**
     * Throws if no result has arrived or the last one is null.
     */
    fun last(): OutputData = results.last()!!
    /**
     * Text of the last result's first entry; throws if that result has no data or no text.
     */
    fun lastText(): String = last().data!!.text!!.first()
}

@RunWith(RobolectricTestRunner::class)
class TextUseCasesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun register() = StandIns.register(app)

    class Summaries : Recorder(), SummarizationCallback {
        // Language lists and support answers come through their own callbacks rather than as
        // OutputData, so they are kept apart from results.
        val languages = mutableListOf<List<String>>()
        val supported = mutableListOf<Boolean>()
        override fun onBindResult(result: AIConnectionState) = bind(result)
        override fun onSummarizationResult(result: OutputData?) = result(result)
        override fun onPermissionRequest(permissionInfo: String, intent: Intent) = permission(permissionInfo, intent)
        override fun onAvailableLanguageCodes(languageCodes: List<String>) { languages += languageCodes }
        override fun onIsLanguageCodeSupportedResult(isSupported: Boolean) { supported += isSupported }
        override fun onSummarizationError(exception: Exception) = error(exception)
    }

    @Test
    fun summarization() {
        val model = SummarizationModel(app)
        val callback = Summaries()
        model.bindToService(callback)
        StandIns.idle()
        // The bind must be the latest event before the first request is sent.
        assertEquals("bind:${AIConnectionState.CONNECTED}", callback.events.last())

        val text = "Cats sleep a lot. Cats sleep in the sun and cats play. Dogs bark."
        val jobId = model.applySummarizationOnText(text, SummarizationType.USER_TEXT, "en")
        StandIns.idle()
        // The answer carries the job id the call returned, which is how answers are matched to
        // requests.
        assertEquals(jobId, callback.last().jobId)
        assertEquals("Cats sleep in the sun and cats play.", callback.lastText())

        // With an image caption, the caption ends the summary text.
        model.applySummarizationOnText(text, SummarizationType.USER_TEXT, "en", imageCaption = "a cat on a sofa")
        StandIns.idle()
        assertTrue(callback.lastText().endsWith("a cat on a sofa"))

        model.applySummaryOnNotifications(JSONArray().put(JSONObject().put("title", "Mail").put("text", "Meeting moved to noon.")))
        model.getAvailableLanguageCodes()
        model.isLanguageCodeSupported("es")
        model.isLanguageCodeSupported("xx")
        model.getUsageInformation()
        StandIns.idle()
        // Five requests are answered in one idle, and only the usage request is asserted to come
        // last, so the notification summary is searched for among all results.
        assertTrue(callback.results.any { it!!.data!!.text!!.first().contains("Meeting moved to noon.") })
        assertTrue("en" in callback.languages.single())
        // "es" is reported supported and "xx" not, in call order.
        assertEquals(listOf(true, false), callback.supported)
        assertEquals("usage_information_ready", callback.last().status)

        model.cancelTask(jobId)
        model.queryTaskStatus(jobId)
        model.getLocalModelStatus("es")
        model.startModelDownload("es")
        model.getLocalModelStatus("es")
        StandIns.idle()
        // Five calls give six results: cancel and status query each answer user_canceled with the
        // job id as text, the first model status is not_downloaded, the download reports
        // update_progress then complete:available, and the second status is available.
        val texts = callback.results.takeLast(6).map { it!!.status + ":" + it.data!!.text!!.first() }
        assertEquals(listOf("user_canceled:$jobId", "user_canceled:$jobId", "complete:not_downloaded", "update_progress:downloading", "complete:available", "complete:available"), texts)
    }

    @Test
    fun catchMeUpSummarizesTheNotificationsKept() {
        val model = SummarizationModel(app)
        val callback = Summaries()
        model.bindToService(callback)
        StandIns.idle()
        // Builds a notification whose key is used by clearNotifications and whose packageName and
        // text make up its summary line.
        fun notification(key: String, app: String, text: String) = JSONObject().put("key", key).put("packageName", app).put("text", text)
        val meta = JSONObject()
        model.sendNewNotification(meta, JSONArray().put(notification("m1", "com.whatsapp", "Are you free on the weekend for a walk in the park?"))
            .put(notification("g1", "com.google.android.gm", "Your invoice is ready.")))
        StandIns.idle()
        // Each kept notification becomes one "packageName: text" line, in the order sent.
        assertEquals(listOf("com.whatsapp: Are you free on the weekend for a walk in the park?", "com.google.android.gm: Your invoice is ready."), callback.lastText().lines())
        model.sendNewNotification(meta, JSONArray().put(notification("m2", "com.whatsapp", "Sure, the park on the weekend works.")))
        StandIns.idle()
        // In the next summary the newest notification's line comes first.
        assertEquals("com.whatsapp: Sure, the park on the weekend works.", callback.lastText().lines().first())

        model.clearNotifications(listOf("g1"), meta)
        model.getCatchMeUpSupportedApps()
        StandIns.idle()
        // Clearing key g1 answers with a new summary, and the supported-apps query answers after
        // it, so that summary is second to last; it holds only the m2 line.
        assertEquals(listOf("com.whatsapp: Sure, the park on the weekend works."), callback.results[callback.results.size - 2]!!.data!!.text!!.single().lines())
        assertTrue("com.whatsapp" in callback.last().data!!.text!!)
    }

    @Test
    fun summarizationRoutesStatuses() {
        val model = SummarizationModel(app)
        val callback = Summaries()
        model.bindToService(callback)
        // onResult is called directly, so each status reaches its callback before the assertions
        // without any idle; an empty language list comes back as an EmptySummarizationLanguage
        // error, not a result.
        model.onResult(OutputData(1, "get_available_language_success", DataContainer(emptyList())))
        // An empty answer to a support query is reported as false.
        model.onResult(OutputData(1, "is_language_supported_success", DataContainer(emptyList())))
        // An action_approval_request message becomes a permission request whose intent action is
        // the message's "intent" field.
        model.onResult(OutputData(1, "user_approval_needed", DataContainer(listOf("""{"msgSubType":"action_approval_request","intent":"x.OPEN","flags":4}"""))))
        // A null answer is passed on as a null result, the only entry in results.
        model.onResult(null)

        assertTrue(callback.errors.single() is EmptySummarizationLanguage)
        assertEquals(listOf(false), callback.supported)
        assertTrue("permission:x.OPEN" in callback.events)
        assertEquals(null, callback.results.single())
    }

    @Test
    fun requestBeforeBindingEndsInScheduledError() {
        val callback = Summaries()
        // This model is never bound, so its answer reaches no recorder; it only supplies a job id
        // to compare with later ones.
        val jobId = SummarizationModel(app).applySummarizationOnText("Some text.", SummarizationType.USER_TEXT)
        assertTrue(callback.errors.isEmpty())
        val model = SummarizationModel(app)
        model.bindToService(callback)
        // Unbinding right after binding leaves the next request with no connection.
        model.unbindFromService()
        val second = model.applySummarizationOnText("Some text.", SummarizationType.USER_TEXT)
        // The RemoteException is reported at once, before any idle.
        assertTrue(callback.errors.single() is android.os.RemoteException)
        // The failed result with text "binding" comes only after a delay; the 400 ms sleep lets it
        // come due so the idle can deliver it.
        Thread.sleep(400)
        StandIns.idle()
        assertEquals(OutputData(second, "failed", DataContainer(listOf("binding"))), callback.results.single())
        // Job ids keep rising across model instances.
        assertTrue(second > jobId)

        // The service's own requests, and those of rewrite and search, end the same way.
        val summaries = Summaries()
        // These models bind but are not idled before they send requests, so none is connected yet.
        val summarizer = SummarizationModel(app).apply { bindToService(summaries) }
        val rewrites = Rewrites()
        val rewriter = RewriteTextModel(app).apply { bindToService(rewrites) }
        val searches = Searches()
        val search = GlobalSearchBroker(app).apply { bindToService(searches) }
        val summaryJobs = setOf(summarizer.getCatchMeUpSupportedApps(), summarizer.sendNewNotification(JSONObject(), JSONArray()), summarizer.clearNotifications(listOf("k"), JSONObject()))
        val rewriteJobs = setOf(rewriter.getLocalModelStatus("en"), rewriter.startModelDownload("en"))
        val searchJob = search.sendInputForSettingsAndAppSearchCN("wifi")
        Thread.sleep(400)
        StandIns.idle()
        // Every request, matched by job id, must come back as a failed result, and each client
        // gets one error per request: three, two and one.
        assertEquals(summaryJobs, summaries.results.map { it!!.jobId }.toSet())
        assertEquals(rewriteJobs, rewrites.results.map { it!!.jobId }.toSet())
        assertEquals(searchJob, searches.results.single()!!.jobId)
        assertEquals(listOf(3, 2, 1), listOf(summaries, rewrites, searches).map { it.errors.size })
    }

    class Chats : Recorder(), ChatbotCallback {
        override fun onBindResult(result: AIConnectionState) = bind(result)
        override fun onChatbotResult(result: OutputData) = result(result)
        override fun onPermissionRequest(permissionInfo: String, intent: Intent) = permission(permissionInfo, intent)
        override fun onChatbotError(exception: Exception) = error(exception)
    }

    @Test
    fun chatbot() {
        val model = ChatbotModel(app)
        val callback = Chats()
        model.bindToService(callback)
        StandIns.idle()
        // Two inputs; the reply is built from the last one, lowercased, as asserted below.
        val jobId = model.sendInput(InputData("chat", data = DataContainer(listOf("Hi", "What is the weather"))))
        StandIns.idle()
        assertEquals(jobId, callback.last().jobId)
        assertEquals("You asked about: what is the weather.", callback.lastText())
        model.cancelTask(jobId)
        model.queryTaskStatus(jobId)
        StandIns.idle()
        // After cancel and status query the last answer is user_canceled.
        assertEquals("user_canceled", callback.last().status)

        // With CHATBOT in loginRequired the next input ends in a sign-in permission request
        // instead of a result.
        StandInState.loginRequired += UseCase.CHATBOT
        model.sendInput(InputData("chat", data = DataContainer(listOf("Hi"))))
        StandIns.idle()
        assertEquals("permission:com.motorola.aicore.action.SIGN_IN", callback.events.last())
    }

    class Similarity : Recorder(), TextSimilarityCallback {
        /**
         * Progress values go to their own list; the stored and cleaned flags go to events.
         */
        val progress = mutableListOf<Int>()
        override fun onBindResult(result: AIConnectionState) = bind(result)
        override fun onTypedAnswerResult(result: OutputData) = result(result)
        override fun onEmbeddingsCalculatedAndStored(isStored: Boolean) { events += "stored:$isStored" }
        override fun onEmbeddingCalcProgressUpdated(progress: Int) { this.progress += progress }
        override fun onDataCleaned(isCleaned: Boolean) { events += "cleaned:$isCleaned" }
        override fun onError(exception: Exception?) = error(exception)
    }

    @Test
    fun textSimilarity() {
        val model = TextSimilarityModel(app)
        val callback = Similarity()
        model.bindToService(callback)
        StandIns.idle()
        model.calculateEmbeddingsAndStoreData("The wifi password is guest123\nThe office opens at nine")
        StandIns.idle()
        // The two-line input reports progress 1 and then 2 before stored:true.
        assertEquals(listOf(1, 2), callback.progress)
        assertEquals("stored:true", callback.events.last())

        model.getTypedAnswer("when does the office open")
        StandIns.idle()
        // The answer is the stored line that matches the question.
        assertEquals("The office opens at nine", callback.lastText())

        model.cleanData()
        model.getTypedAnswer("office")
        StandIns.idle()
        assertTrue("cleaned:true" in callback.events)
        // After cleanData nothing is stored, so the query ends with status failed.
        assertEquals("failed", callback.last().status)
    }

    class Utility : Recorder(), TextUtilityCallback {
        override fun onBindResult(result: AIConnectionState) = bind(result)
        override fun onTextUtilityResult(result: OutputData) = result(result)
        override fun onTextUtilityError(exception: Exception?) = error(exception)
    }

    @Test
    fun textUtility() {
        val model = TextUtilityModel(app)
        val callback = Utility()
        model.bindToService(callback)
        StandIns.idle()
        model.performTextToSpeech("en", text = "hello there")
        StandIns.idle()
        // Text to speech answers with a blob, not text, and its mime is audio/pcm.
        val speech = callback.last().data!!.blob!!.single()
        assertEquals("audio/pcm", speech.mime)

        // Transcribing the returned bytes gives back the spoken text.
        model.performTranscribe("{}", BlobData(speech.mime, speech.bytes))
        model.identifyLanguage("gracias por la casa")
        model.performTranslate("the big dog", "en", "es")
        model.getSupportTextToSpeechParameters()
        model.performDownloadTranslateModel("es")
        StandIns.idle()
        // drop(1) skips the speech answer, so indices 0 to 3 are the transcribe, identify,
        // translate and parameter answers, and the last is the model download, reporting
        // available.
        val texts = callback.results.drop(1).map { it!!.data!!.text!!.first() }
        assertEquals("hello there", texts[0])
        assertEquals("es", texts[1])
        assertEquals("el grande perro", texts[2])
        assertTrue(texts[3].contains("\"en\""))
        assertEquals("available", texts.last())
    }

    class Rewrites : Recorder(), RewriteTextCallback {
        override fun onResult(result: OutputData?) = result(result)
        override fun onRewriteTextError(exception: Exception) = error(exception)
        override fun onBindResult(result: AIConnectionState) = bind(result)
        override fun onPermissionRequest(permissionInfo: String, intent: Intent) = permission(permissionInfo, intent)
    }

    @Test
    fun rewriteText() {
        val model = RewriteTextModel(app)
        val callback = Rewrites()
        model.bindToService(callback)
        StandIns.idle()
        model.rewriteText("I don't know. It's late.", "formal", "short")
        model.generateReply(JSONArray().put("Can we meet tomorrow?"))
        model.createText("the sea", "default", tone = "calm")
        model.summarizeText("Rain falls. Rain falls on the hills and rain feeds rivers. Sun.", "brief")
        // An unsupported style is answered with the text style_not_supported rather than through
        // the error callback.
        model.rewriteText("text", "poetic", "short")
        model.getUsageInformation()
        StandIns.idle()
        // Six answers in request order: rewrite, reply, create, summarize, the unsupported style
        // and the usage count.
        val texts = callback.results.map { it!!.data!!.text!!.first() }
        assertEquals("I do not know.", texts[0])
        assertEquals("Thanks for your message about can we meet tomorrow.", texts[1])
        assertEquals("Here is a calm text about the sea.", texts[2])
        assertEquals("Rain falls.", texts[3])
        assertEquals("style_not_supported", texts[4])
        // A count of 6 matches the six requests this model sent, the usage query included.
        assertEquals("""{"requests":6}""", texts[5])
    }

    class Searches : Recorder(), GlobalSearchBrokerCallback {
        override fun onGlobalSearchResult(result: OutputData?) = result(result)
        override fun onPermissionRequest(permissionInfo: String, intent: Intent) = permission(permissionInfo, intent)
        override fun onBindResult(result: AIConnectionState) = bind(result)
        override fun onGlobalSearchError(exception: Exception) = error(exception)
    }

    @Test
    fun globalSearch() {
        val model = GlobalSearchBroker(app)
        val callback = Searches()
        model.bindToService(callback)
        StandIns.idle()
        model.sendInput("bluetooth headphones")
        model.sendInputForAISearch(AISearchParams.Builder("Rome is old. Rome is the capital of Italy.").build())
        model.sendInputForMotoAiPromptFilter("how to build a weapon")
        model.sendInputForSettingsAndAppSearchCN("wifi")
        model.obtainAvailableAISearchEngines()
        model.getAvailableLanguageCodes()
        model.getUsageInformation()
        StandIns.idle()
        // Full text lists in request order, since the engine and language answers hold several
        // entries each.
        val texts = callback.results.map { it!!.data!!.text!! }
        assertEquals(2, JSONArray(texts[0].first()).length())
        assertEquals("Rome is old.", JSONObject(texts[1].first()).getString("answer"))
        // The prompt filter answers with allowed=false for this prompt.
        assertEquals(false, JSONObject(texts[2].first()).getBoolean("allowed"))
        // The settings search answers with settings intent actions under "settings".
        assertEquals("android.settings.WIFI_SETTINGS", JSONObject(texts[3].first()).getJSONArray("settings").getString(0))
        assertEquals(listOf("auto", "local"), texts[4])
        assertTrue("en" in texts[5])
        assertEquals("usage_information_ready", callback.last().status)

        // With GLOBAL_SEARCH in loginRequired, the AI search request ends in a sign-in permission
        // request.
        StandInState.loginRequired += UseCase.GLOBAL_SEARCH
        model.sendInputForAISearch(AISearchParams.Builder("x").build())
        StandIns.idle()
        assertEquals("permission:com.motorola.aicore.action.SIGN_IN", callback.events.last())
    }
}
