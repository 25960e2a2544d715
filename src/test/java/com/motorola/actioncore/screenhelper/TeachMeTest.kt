/*
 * Drives teach-me recording, self-learning and replay through a MotoScreenAwareness client bound
 * to the service, as an outside app would. Each request is a JSON object with funcName plus
 * optional extra fields. request collects every JSON the callback hears, and call insists on
 * exactly one answer. A user click is simulated by clicking the real button and then handing a
 * matching click AccessibilityEvent to the TalkBackService returned by StandIns. @After stops both
 * modes so one test's recording state cannot leak into the next.
 */
package com.motorola.actioncore.screenhelper

import android.content.Intent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import com.motorola.actioncore.ScreenActivity
import com.motorola.actioncore.StandIns
import com.motorola.actioncore.helper.GsonHelper
import com.motorola.actioncore.screenawareness.MotoRawDataFunctionCallback
import com.motorola.actioncore.screenawareness.MotoScreenAwareness
import com.motorola.actioncore.screenawareness.MotoScreenAwarenessServiceListener
import com.motorola.actioncore.screenawareness.common.RawDataFunctionCallbackResult
import com.motorola.actioncore.screenhelper.entity.ReplayEntity
import motorola.core_services.screenhelper.MotoScreenHelperManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Teach-me, self-learning and replay, driven by a client of the screen-awareness service. */
@RunWith(RobolectricTestRunner::class)
class TeachMeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var accessibility: TalkBackService
    private lateinit var client: MotoScreenAwareness

    @Before
    fun start() {
        // Clears the client singleton through reflection so each test binds a new client against
        // its own application.
        MotoScreenAwareness::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        StandIns.register(app)
        accessibility = StandIns.enableAccessibilityService(app)
        client = MotoScreenAwareness.getMotoScreenAwarenessManager(app)
        client.doBind(object : MotoScreenAwarenessServiceListener {
            override fun onServiceConnected() {}
            override fun onServiceDisconnected() {}
        })
        // Lets the bind finish before any request is sent.
        StandIns.idle()
    }

    @After
    fun stopModes() {
        // Each stop gets 100 ms to settle. A stop for a mode that was never started answers -101,
        // and that answer is ignored here.
        request("req_stopTeachMe", wait = 100)
        request("req_stopSelfLearning", wait = 100)
    }

    /** Asks the service for [function] with [fields]; what the request's callback hears, each as JSON. */
    private fun request(function: String, fields: String = "", wait: Long = 0): List<String> {
        val heard = mutableListOf<String>()
        client.requestRawDataFunction("""{"funcName":"$function"$fields}""", object : MotoRawDataFunctionCallback() {
            override fun callbackRequestRawDataFunction(json: String): Boolean {
                heard += json
                return false
            }
        })
        // wait gives extra time for answers that arrive later, such as the end of a replay.
        StandIns.idle(wait)
        return heard
    }

    /**
     * single() fails when a function answers zero times or more than once.
     */
    private fun call(function: String, fields: String = "", wait: Long = 0): RawDataFunctionCallbackResult =
        GsonHelper.fromJson(request(function, fields, wait).single(), RawDataFunctionCallbackResult::class.java)

    private fun show(vararg buttons: String) = Robolectric.buildActivity(
        ScreenActivity::class.java,
        Intent(app, ScreenActivity::class.java).putExtra(ScreenActivity.EXTRA_TEXTS, arrayOf("Form")).putExtra(ScreenActivity.EXTRA_BUTTONS, arrayOf(*buttons)),
    ).setup().get()

    /** The user clicks the button: the view acts, and the system tells the accessibility service. */
    private fun userClicks(activity: ScreenActivity, label: String) {
        // Finds the button by its visible label; single() assumes each label appears on exactly
        // one view.
        val button = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }.single() as Button
        button.performClick()
        val event = AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)
        // Filling the event from the button gives it the button's text and source details, which
        // the recorder reads.
        button.onInitializeAccessibilityEvent(event)
        button.onPopulateAccessibilityEvent(event)
        accessibility.onAccessibilityEvent(event)
    }

    /** Teach-me over two clicks, with the app the user started from reported by the platform. */
    private fun recordTwoClicks(): ReplayEntity {
        val activity = show("Next", "Save")
        // The intent monitor is enabled before recording starts, so the platform reports the
        // launch below and it is saved as the recording's root intent.
        assertEquals(0, call("req_setIntentMonitorEnabled", ""","enable":true""").code)
        val started = call("req_startTeachMe")
        assertEquals(0 to "successfully start teachme", started.code to started.msg)
        // This launch is the one expected as the single entry in rootIntents.
        app.startActivity(Intent(Intent.ACTION_VIEW).setClassName(app, ScreenActivity::class.java.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        userClicks(activity, "Next")
        userClicks(activity, "Save")
        val stopped = call("req_stopTeachMe")
        assertEquals(0, stopped.code)
        assertFalse(ScreenHelperProxyMediate.isTeachMeStarted())
        return stopped.replay
    }

    @Test
    fun teachMeRecordsTheUsersClicks() {
        val entity = recordTwoClicks()
        assertEquals(listOf("Next", "Save"), entity.steps.map { it.text })
        assertEquals(app.packageName, entity.steps.first().packageName)
        assertTrue(entity.steps.all { it.bounds != null && !it.bounds!!.isEmpty })
        assertEquals(ScreenActivity::class.java.name, entity.rootIntents.single().component!!.className)
        // recordTwoClicks has already stopped teach-me, so a second stop is refused with -101.
        assertEquals(-101 to "teach me have not been started", call("req_stopTeachMe", wait = 100).let { it.code to it.msg })
    }

    @Test
    fun replayClicksTheSameButtons() {
        val recording = GsonHelper.toJson(recordTwoClicks())
        val screen = show("Next", "Save")
        // The recording is serialized with Gson and embedded as the raw JSON value of "replay".
        // The wait of 2000 ms lets both steps run.
        val replayed = call("req_replay", ""","replay":$recording""", wait = 2000)
        assertEquals(0 to "replayed 2 steps", replayed.code to replayed.msg)
        assertEquals(listOf("Next", "Save"), screen.clicks)
        assertFalse(ScreenHelperProxyMediate.isReplaying())

        show("Other")
        // On a screen without "Next", replay stops and its message names the 1-based step number
        // and that step's text.
        assertEquals("step 1: \"Next\" is not on screen", call("req_replay", ""","replay":$recording""", wait = 2000).msg)
        assertEquals(0, call("req_startTeachMe").code)
        // Replay is refused while teach-me is running; @After stops the teach-me session started
        // here.
        val refused = call("req_replay", ""","replay":$recording""", wait = 2000)
        assertEquals(-101 to "teachMe have been started", refused.code to refused.msg)
    }

    @Test
    fun selfLearningReportsEachOperationUntilStopped() {
        val activity = show("Send", "Later")
        // request is used instead of call because self-learning keeps using the same callback:
        // first the start answer, then one Step JSON per click.
        val heard = request("req_startSelfLearning")
        assertEquals(0, GsonHelper.fromJson(heard.single(), RawDataFunctionCallbackResult::class.java).code)
        assertEquals(-101 to "self learning have been started", call("req_startTeachMe").let { it.code to it.msg })
        userClicks(activity, "Send")
        assertEquals("Send", GsonHelper.fromJson(heard.last(), ReplayEntity.Step::class.java).text)

        assertEquals(0, call("req_stopSelfLearning").code)
        userClicks(activity, "Later")
        // After the stop, the "Later" click adds nothing, leaving only the start answer and the
        // "Send" step.
        assertEquals(2, heard.size)
        assertEquals(-101, call("req_stopSelfLearning", wait = 100).code)
        assertFalse(RecordOperationHelper.isRecording())
    }

    @Test
    fun settingsReachThePlatform() {
        val platform = MotoScreenHelperManager.getInstance(app)
        assertEquals(0, call("req_setIntentMonitorEnabled", ""","enable":true""").code)
        assertEquals(0, call("req_setForceNewTask", ""","enable":true""").code)
        assertTrue(ScreenHelperProxyMediate.isIntentMonitorEnabled() && platform.isIntentMonitorEnabled())
        assertTrue(ScreenHelperProxyMediate.isForceNewTask() && platform.forceNewTaskTokens.isNotEmpty())
        // Sending the function without an "enable" field switches the setting off again, as the
        // next assertion shows.
        call("req_setIntentMonitorEnabled")
        call("req_setForceNewTask")
        assertFalse(platform.isIntentMonitorEnabled() || platform.forceNewTaskTokens.isNotEmpty())
        // A funcName that matches no function is answered with -100.
        assertEquals(-100, call("req_startTeachMes").code)
    }
}
