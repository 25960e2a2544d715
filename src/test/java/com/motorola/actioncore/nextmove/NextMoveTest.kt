/*
 * Exercises NextMoveController against the services registered by StandIns, with a ScreenActivity
 * showing a Wi-Fi line and a Settings button in front. Before each test the controller singleton
 * and the AI core binding are reset, so each test binds from scratch. Requests answer on other
 * threads with JSON strings, which Answers collects and waitFor polls. Some tests drop the
 * knowledge base connection and restore it by hand to check that a request waits for the actions,
 * runs once and survives a rebind. One makes the bind fail to check the failure report.
 */
package com.motorola.actioncore.nextmove

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import com.motorola.actioncore.ScreenActivity
import com.motorola.actioncore.StandIns
import com.motorola.actioncore.api.ActionCoreManager
import com.motorola.actioncore.server.ActionCoreManagerService
import com.motorola.actioncore.server.aicore.AICoreServiceHelper
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.standin.ActionAnswers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NextMoveTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mainLooper = shadowOf(Looper.getMainLooper())
    /**
     * Created in start after the singleton is cleared, so each test gets a fresh controller.
     */
    private lateinit var controller: NextMoveController

    /** Collects the unzipped answers a request gets. */
    private class Answers : NextMoveHelperCallback() {
        val answers = mutableListOf<JSONObject>()
        /**
         * Called once per answer; a string that is not a JSON object makes the constructor throw
         * on the calling thread.
         */
        override fun callbackRequestFunction(jsonString: String) {
            answers += JSONObject(jsonString)
        }
    }

    private fun waitFor(done: () -> Boolean) = StandIns.waitFor(done = done)

    /**
     * Runs the request with a new collector, waits for the first answer, then requires exactly
     * one; single throws if a second answer has already arrived.
     */
    private fun <T> answer(request: (Answers) -> T): JSONObject {
        val answers = Answers()
        request(answers)
        waitFor { answers.answers.isNotEmpty() }
        return answers.answers.single()
    }

    @Before
    fun start() {
        // Both live as long as the process; each test starts a new application.
        NextMoveController::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Drops any AI core binding left from an earlier test before the new application registers
        // its services.
        AICoreServiceHelper.unBindAicoreService()
        StandIns.register(app)
        StandIns.enableAccessibilityService(app)
        // Puts a screen with a Wi-Fi line and one button in front; the tests below expect answers
        // tagged Wi-Fi for it.
        Robolectric.buildActivity(ScreenActivity::class.java, Intent(app, ScreenActivity::class.java)
            .putExtra(ScreenActivity.EXTRA_TEXTS, arrayOf("Network", "Wi-Fi is off, turn on wireless")).putExtra(ScreenActivity.EXTRA_BUTTONS, arrayOf("Settings"))).setup()
        controller = NextMoveController.getNextMoveController(app)
    }

    private fun bind() {
        var connected = false
        controller.doBind(object : NextMoveCallbackListener {
            override fun onServiceConnected() { connected = true }
            override fun onServiceDisconnected() {}
        })
        // Requests are sent only after both the callback has fired and the action core client
        // reports its actions ready.
        waitFor { connected && ActionCoreManager.getInstance(app, null).isActionsReady }
    }

    @Test
    fun exploreNextMoveSuggestsFromTheScreen() {
        bind()
        val answer = answer { controller.exploreNextMove("""{"prompt":"network"}""", it) }
        assertEquals("Wi-Fi", answer.getJSONObject("nextMove").getString("tag"))
    }

    @Test
    fun heroAndSuggestionActions() {
        bind()
        assertEquals("Wi-Fi", answer { controller.getHeroActions("{}", it) }.getJSONArray("heroActions").getJSONObject(0).getString("tag"))
        assertTrue(answer { controller.getSuggestionActions("{}", it) }.has("suggestions"))
    }

    @Test
    fun actionParamsUseTheLastScreen() {
        bind()
        // Hero actions are asked for first, so a screen has been read before the parameters are
        // requested.
        answer { controller.getHeroActions("{}", it) }
        // The third argument is expected to come back unchanged under the action key.
        val answer = answer { controller.getActionParams("{}", "brightness: 80%", "6:com.android.settings:Brightness level", it) }
        assertEquals("6:com.android.settings:Brightness level", answer.getString("action"))
    }

    @Test
    fun screenParamAndCancel() {
        bind()
        val answers = Answers()
        // getScreenParam returns a job id, which is used below to cancel the request.
        val jobId = controller.getScreenParam("book a table for two", Bundle().apply { putString("app", "maps") }, answers)
        waitFor { answers.answers.isNotEmpty() }
        val answer = answers.answers.single()
        assertEquals(listOf("book", "table", "two"), (0 until answer.getJSONArray("keywords").length()).map { answer.getJSONArray("keywords").getString(it) })
        assertEquals("maps", answer.getJSONObject("extras").getString("app"))
        controller.cancelExploreRequest(jobId, null)
        // Cancellation is confirmed by the job id showing up in the record of canceled explores,
        // not through a callback.
        waitFor { jobId in ActionAnswers.canceledExplores }
    }

    /**
     * Binds, then takes the action knowledge base's service away, so the actions are not ready;
     * gives back its connection and binder, to bring it back with.
     */
    private fun bindThenTakeTheKnowledgeBaseAway(): Pair<AiCoreConnectionMessengerImpl, IBinder> {
        bind()
        // Picks the first bound AI core messenger connection and keeps its binder, so the same
        // binder can be handed back later.
        val knowledgeBase = shadowOf(app).boundServiceConnections.filterIsInstance<AiCoreConnectionMessengerImpl>().first()
        val knowledgeBaseBinder = knowledgeBase.binder!!.binder
        // Simulates the service going away; idling lets the disconnect handling posted to the main
        // thread run.
        knowledgeBase.onServiceDisconnected(null)
        mainLooper.idle()
        return knowledgeBase to knowledgeBaseBinder
    }

    @Test
    fun requestWaitsUntilActionsAreReadyAndRunsOnce() {
        val (knowledgeBase, knowledgeBaseBinder) = bindThenTakeTheKnowledgeBaseAway()
        // The next-move service sees the action core connect while its actions are not ready.
        reconnectActionCoreOfNextMove()

        val answers = Answers()
        controller.exploreNextMove("""{"prompt":"network"}""", answers)
        // Gives the worker threads time to answer early if they would, then drains the main
        // thread; no answer may exist yet.
        Thread.sleep(300)
        mainLooper.idle()
        assertTrue(answers.answers.isEmpty())

        // Handing the binder back makes the actions ready again, which should release the waiting
        // request.
        knowledgeBase.onServiceConnected(null, knowledgeBaseBinder)
        waitFor { answers.answers.isNotEmpty() }

        // Repeats the down-and-up cycle; the count staying at one shows the earlier request is not
        // run a second time.
        knowledgeBase.onServiceDisconnected(null)
        mainLooper.idle()
        reconnectActionCoreOfNextMove()
        knowledgeBase.onServiceConnected(null, knowledgeBaseBinder)
        Thread.sleep(300)
        mainLooper.idle()
        assertEquals(1, answers.answers.size)
    }

    @Test
    fun rebindBeforeActionsAreReadyStillRunsTheWaitingRequest() {
        val (knowledgeBase, knowledgeBaseBinder) = bindThenTakeTheKnowledgeBaseAway()
        // The client unbinds and binds again while the actions are not ready.
        val service = Robolectric.setupService(NextMoveService::class.java)
        service.onBind(StandIns.NEXT_MOVE_INTENT)
        mainLooper.idle()
        service.onUnbind(StandIns.NEXT_MOVE_INTENT)
        val binder = INextMoveController.Stub.asInterface(service.onBind(StandIns.NEXT_MOVE_INTENT))
        mainLooper.idle()

        val answers = Answers()
        // Sends the request through the AIDL interface with the collector's binder callback, as a
        // client in another process would.
        binder.getHeroActions("{}", answers.nextMoveCallback)
        knowledgeBase.onServiceConnected(null, knowledgeBaseBinder)
        waitFor { answers.answers.isNotEmpty() }
        assertEquals("Wi-Fi", answers.answers.single().getJSONArray("heroActions").getJSONObject(0).getString("tag"))
    }

    @Test
    fun refusedBindIsReportedAndReleased() {
        // Makes Robolectric refuse binds for the next-move action, so doBind has to take its
        // failure path.
        shadowOf(app).declareActionUnbindable(StandIns.NEXT_MOVE_INTENT.action)
        var reason = -1
        controller.doBind(object : NextMoveCallbackListener {
            override fun onServiceConnected() {}
            override fun onServiceDisconnected() {}
            override fun onBindFailed(failure: Int) { reason = failure }
        })
        mainLooper.idle()
        assertEquals(NextMoveController.FAILURE_REASON_BIND_FAILED, reason)
        // A connection whose class name starts with the controller's name, nested or anonymous
        // classes included, must have been unbound after the refusal.
        assertTrue(shadowOf(app).unboundServiceConnections.any { it.javaClass.name.startsWith(NextMoveController::class.java.name) })
    }

    /**
     * Binds the action core service directly to get its binder, then feeds that binder to the
     * action core client's own connection, so the client sees a fresh connect while the knowledge
     * base is still down.
     */
    private fun reconnectActionCoreOfNextMove() {
        var service: IBinder? = null
        app.bindService(Intent().setClassName(app, ActionCoreManagerService::class.java.name), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) { service = binder }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, 0)
        waitFor { service != null }
        val connection = shadowOf(app).boundServiceConnections.first { it.javaClass.name.startsWith(ActionCoreManager::class.java.name) }
        connection.onServiceConnected(null, service)
        mainLooper.idle()
    }
}
