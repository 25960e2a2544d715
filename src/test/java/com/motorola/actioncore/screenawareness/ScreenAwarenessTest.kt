/*
 * Tests the MotoScreenAwareness client against ScreenAwarenessService: binding and a refused bind,
 * raw data requests that read the screen shown by ScreenActivity, the version and accessibility
 * state, the accessibility settings screen and the main activity. Before each test the client
 * singleton and the accessibility service reference are cleared and the services are registered,
 * so the accessibility service stays disconnected until a test enables it. Results come back
 * through callbacks, so each request is followed by idling the main looper before asserting.
 */
package com.motorola.actioncore.screenawareness

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.motorola.actioncore.MainActivity
import com.motorola.actioncore.R
import com.motorola.actioncore.ScreenActivity
import com.motorola.actioncore.StandIns
import com.motorola.actioncore.screenawareness.common.RawDataFunctionCallbackResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenAwarenessTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private lateinit var client: MotoScreenAwareness
    /**
     * Set and cleared by the listener registered in bind; read by bindsAndUnbinds.
     */
    private var connected = false

    @Before
    fun bind() {
        MotoScreenAwareness::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        StandIns.register(app)
        // Clears the accessibility service reference so each test starts disconnected;
        // stateVersionAndAccessibilityService relies on this.
        com.motorola.actioncore.screenhelper.GlobalHelper.sAccessibilityService = null
        client = MotoScreenAwareness.getMotoScreenAwarenessManager(app)
        client.doBind(object : MotoScreenAwarenessServiceListener {
            override fun onServiceConnected() { connected = true }
            override fun onServiceDisconnected() { connected = false }
        })
        mainLooper.idle()
    }

    /**
     * Builds and shows a ScreenActivity with the given lines and no buttons, making it the screen
     * the service reads.
     */
    private fun show(vararg texts: String) = Robolectric.buildActivity(ScreenActivity::class.java,
        Intent(app, ScreenActivity::class.java).putExtra(ScreenActivity.EXTRA_TEXTS, arrayOf(*texts))).setup().get()

    @Test
    fun bindsAndUnbinds() {
        assertTrue(connected)
        client.doUnbind()
        assertTrue(shadowOf(app).unboundServiceConnections.isNotEmpty())
    }

    @Test
    fun refusedBindIsReportedAndReleased() {
        // Cleared again because bind already created and bound a client; a new one is needed to
        // see the refused bind.
        MotoScreenAwareness::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).declareActionUnbindable("com.motorola.screen_awareness.SERVICE")
        // A snapshot of connections unbound so far, so that only those released by this refused
        // bind are counted below.
        val unbound = shadowOf(app).unboundServiceConnections.toList()
        var reason = -1
        MotoScreenAwareness.getMotoScreenAwarenessManager(app).doBind(object : MotoScreenAwarenessServiceListener {
            override fun onServiceConnected() {}
            override fun onServiceDisconnected() {}
            override fun onBindFailed(failure: Int) { reason = failure }
        })
        mainLooper.idle()
        assertEquals(MotoScreenAwareness.FAILURE_REASON_BIND_FAILED, reason)
        assertTrue((shadowOf(app).unboundServiceConnections - unbound.toSet()).any { it.javaClass.name.startsWith(MotoScreenAwareness::class.java.name) })
    }

    @Test
    fun requestRawDataFunctionGivesTheScreen() {
        StandIns.enableAccessibilityService(app)
        show("Boarding pass", "Gate 12")
        var json: String? = null
        var result: RawDataFunctionCallbackResult? = null
        client.requestRawDataFunction("""{"funcName":"req_requestScreenInfo"}""", object : MotoRawDataFunctionCallback() {
            override fun callbackRequestRawDataFunction(text: String): Boolean {
                json = text
                return true
            }

            // The test expects the first two lines of originNode to be the shown texts, in order.
            override fun callbackRequestRawDataFunction(callbackResult: RawDataFunctionCallbackResult?) { result = callbackResult }
        })
        mainLooper.idle()
        assertEquals(app.packageName, JSONObject(json!!).getString("packageName"))
        assertEquals(listOf("Boarding pass", "Gate 12"), result!!.originNode.lines().take(2))
    }

    @Test
    fun stateVersionAndAccessibilityService() {
        assertEquals(ScreenAwarenessService.RAW_DATA_FUNCTION_VERSION, client.rawDataFunctionVersion)
        assertTrue(client.isAccessibilityServiceInstalled)
        // StandIns lists the accessibility service as installed but not enabled, and this test has
        // not enabled it yet.
        assertFalse(client.isAccessibilityServiceEnabled)
        assertFalse(JSONObject(client.rawDataFunctionState).getBoolean("accessibilityServiceConnected"))
        // Enabling writes the secure settings, sets the enabled list and connects the service,
        // which should flip both checks.
        StandIns.enableAccessibilityService(app)
        assertTrue(client.isAccessibilityServiceEnabled)
        assertTrue(JSONObject(client.rawDataFunctionState).getBoolean("accessibilityServiceConnected"))
    }

    @Test
    fun accessibilityScreenOpensAndItsButtonsAct() {
        client.openAccessibilityServiceDetailActivity()
        // The start is expected through the application context, so the application's shadow
        // records it.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(AccessibilitySettingsActivity::class.java.name, opened.component!!.className)

        val screen = Robolectric.buildActivity(AccessibilitySettingsActivity::class.java, opened).setup().get()
        // OK is expected to open the system accessibility settings and close this screen.
        screen.requireViewById<android.view.View>(R.id.btn_accessibility_custom_settings_ok).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        assertTrue(screen.isFinishing)

        val other = Robolectric.buildActivity(AccessibilitySettingsActivity::class.java, opened).setup().get()
        other.requireViewById<android.view.View>(R.id.btn_accessibility_custom_settings_cancel).performClick()
        assertTrue(other.isFinishing)
        // Cancel only closes the screen; nothing is started.
        assertEquals(null, shadowOf(other).nextStartedActivity)
    }

    @Test
    fun chatHistoryAndWebTextComeFromTheScreen() {
        StandIns.enableAccessibilityService(app)
        show("Are you coming?", "Yes, in 5 minutes")
        var chat: String? = null
        var web: String? = null
        client.getChatHistory(object : IGetChatHistory.Stub() {
            override fun onChatHistory(chatJson: String) { chat = chatJson }
        })
        client.getWebText(object : IGetWebText.Stub() {
            override fun onWebText(text: String) { web = text }
        })
        mainLooper.idle()
        assertEquals("Are you coming?", JSONArray(chat).getJSONObject(0).getString("text"))
        // The first message is expected to be marked as coming from the other party.
        assertEquals(false, JSONArray(chat).getJSONObject(0).getBoolean("fromMe"))
        assertEquals(listOf("Are you coming?", "Yes, in 5 minutes"), web!!.lines().take(2))
    }

    @Test
    fun mainScreenShowsTheAppAndItsActions() {
        // Waits for the action core client and its type 6 actions before the activity is built.
        val actionCore = StandIns.connectActionCore(app)
        StandIns.waitFor { actionCore.appActions.any { it.type == 6 } }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val data = main.requireViewById<android.widget.TextView>(R.id.data)
        // The data view fills in later, so it is polled until the Wi-Fi action shows.
        StandIns.waitFor { data.text.contains("Wi-Fi") }
        assertEquals("Action Core", main.requireViewById<android.widget.TextView>(R.id.title).text.toString())
        assertTrue(main.requireViewById<android.widget.ImageView>(R.id.icon).drawable != null)
        // The accessibility service was not enabled in this test, so the subtitle must show the
        // disabled text.
        assertEquals(app.getString(R.string.accessibility_service_disabled), main.requireViewById<android.widget.TextView>(R.id.subTitle).text.toString())
        assertTrue(data.text.contains("setting action: Wi-Fi (com.android.settings)"))
        main.requireViewById<android.view.View>(R.id.button).performClick()
        assertEquals(AccessibilitySettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
