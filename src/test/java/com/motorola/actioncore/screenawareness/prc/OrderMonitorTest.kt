/*
 * Tests the order-monitoring flow under Robolectric. Rules pass through MonitorActivityProvider's
 * call interface, are stored in the AppRule and ScreenTrigger databases, and are broadcast to the
 * screen-trigger host. MonitorService then reads the shown ScreenActivity and, when a stored rule
 * matches its package, adds an event to PKGServiceApi.events. Helpers build the rule JSON, send it
 * through the provider, and pump the main looper while background work finishes. Each test starts
 * with the app registered, the accessibility service enabled and the event list empty, so every
 * event asserted comes from that test alone.
 */
package com.motorola.actioncore.screenawareness.prc

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.motorola.actioncore.ScreenActivity
import com.motorola.actioncore.StandIns
import com.motorola.actioncore.screenawareness.prc.order.application.MonitorActivityProvider
import com.motorola.actioncore.screenawareness.prc.order.application.MonitorService
import com.motorola.actioncore.screenawareness.prc.order.database.apprule.AppRule
import com.motorola.actioncore.screenawareness.prc.order.database.apprule.AppRuleDB
import com.motorola.actioncore.screenawareness.prc.order.database.screentrigger.ScreenTriggerDB
import com.motorola.actioncore.screenawareness.prc.order.domin.processing.DataPreProcessor
import com.motorola.actioncore.screenawareness.prc.order.screentrigger.ACTION_SCREEN_TRIGGER_CONFIG
import com.motorola.actioncore.screenawareness.prc.order.screentrigger.EXTRA_STATES
import com.motorola.actioncore.screenawareness.prc.order.screentrigger.EXTRA_TRIGGERS
import com.motorola.cn.pkbservice.pkbsdk.pkg.PKGServiceApi
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OrderMonitorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private val provider by lazy { Robolectric.buildContentProvider(MonitorActivityProvider::class.java).create().get() }

    /**
     * Ten labelled lines that contain the rule's keyword and both its asStart and asEnd markers.
     * The screen is well above the five-line minimum that the short-screen test shows being
     * enforced.
     */
    private val orderScreen = arrayOf("我的订单", "订单号：A778", "航班号：CA1234", "日期：2024-05-01", "起飞时间：08:30", "出发地：北京", "目的地：上海", "票价：¥900", "乘机人：张三", "客服")

    /**
     * One rule for packageName. Its keyword is "航班号", its text window is bounded by asStart "订单号"
     * and asEnd "乘机人", and its type is "flight". Its single screen trigger names ScreenActivity,
     * so the monitor reacts to the activity these tests show.
     */
    private fun rules(packageName: String) = JSONArray().put(JSONObject()
        .put("packageName", packageName)
        .put("content", JSONArray().put(JSONObject().put("keyword", "航班号").put("asStart", "订单号").put("asEnd", "乘机人")
            .put("type", "flight").put("ocrStart", "航班号").put("ocrEnd", "票价")))
        .put("screenTriggers", JSONArray().put(JSONObject().put("activity", ScreenActivity::class.java.name)))).toString()

    /**
     * Returns the provider's reply bundle, whose "result" string reports success or failure. The
     * full rule set and a state array are sent together in one "updateFullRule" call.
     */
    private fun sendRules(packageName: String): Bundle? = provider.call("updateFullRule", null, Bundle().apply {
        putString(MonitorActivityProvider.KEY_ORDER_RULE_FULL, rules(packageName))
        putString(MonitorActivityProvider.KEY_ORDER_RULE_STATE, """[{"activity":"x","enabled":true}]""")
    })

    /**
     * Polls done, advancing the main looper by 100 ms of virtual time and sleeping 20 ms of real
     * time per round so worker threads can post results. It returns silently once the wall-clock
     * limit passes, so every caller asserts afterwards. With the default of 10 it gives up after
     * about ten real seconds.
     */
    private fun waitFor(seconds: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            mainLooper.idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Before
    fun start() {
        StandIns.register(app)
        StandIns.enableAccessibilityService(app)
        // The event list is static and filled from other threads, so it is cleared under its own
        // lock.
        synchronized(PKGServiceApi.events) { PKGServiceApi.events.clear() }
    }

    private fun show(lines: Array<String>) = Robolectric.buildActivity(ScreenActivity::class.java,
        Intent(app, ScreenActivity::class.java).putExtra(ScreenActivity.EXTRA_TEXTS, lines)).setup().get()

    /**
     * Creates the service and delivers the START action with start id 1, which begins one
     * monitoring pass.
     */
    private fun startMonitor() = Robolectric.buildService(MonitorService::class.java, Intent("com.motorola.screentrigger.START")).create().startCommand(0, 1)

    @Test
    fun rulesAreStoredAndHandedToTheScreenTriggerHost() {
        assertEquals("Config updated successfully", sendRules("com.example.travel")!!.getString("result"))
        // Storing the rules is asynchronous, so the test waits until the trigger table has rows
        // before reading either database.
        waitFor { ScreenTriggerDB.getDatabase(app).screenTriggerDao().queryAll().isNotEmpty() }
        assertEquals("flight", AppRuleDB.getDatabase(app).appRuleDao().queryByPackage("com.example.travel").single().type)
        // single() requires exactly one config broadcast after a full update; it throws on zero or
        // several.
        val config = shadowOf(app).broadcastIntents.single { it.action == ACTION_SCREEN_TRIGGER_CONFIG }
        assertEquals(ScreenActivity::class.java.name, JSONArray(config.getStringExtra(EXTRA_TRIGGERS)).getJSONObject(0).getString("activity"))

        val state = provider.call("updateRuleState", null, Bundle().apply { putString(MonitorActivityProvider.KEY_ORDER_RULE_STATE, "[]") })
        assertEquals("Config updated successfully", state!!.getString("result"))
        // A state-only update sends a new config, so last picks the newest one. It replaces the
        // states with "[]" and still carries the one stored trigger.
        val update = shadowOf(app).broadcastIntents.last { it.action == ACTION_SCREEN_TRIGGER_CONFIG }
        assertEquals("[]", update.getStringExtra(EXTRA_STATES))
        assertEquals(1, JSONArray(update.getStringExtra(EXTRA_TRIGGERS)).length())
        // A bundle without the rule key is answered with the failure text instead of throwing.
        assertEquals("Config updated failed", provider.call("updateFullRule", null, Bundle())!!.getString("result"))
    }

    @Test
    fun orderScreenBecomesAnEvent() {
        // Rules are made for the app's own package because the screen being monitored is this
        // app's ScreenActivity.
        sendRules(app.packageName)
        waitFor { AppRuleDB.getDatabase(app).appRuleDao().queryByPackage(app.packageName).isNotEmpty() }
        show(orderScreen)
        startMonitor()
        waitFor { PKGServiceApi.events.isNotEmpty() }
        val event = PKGServiceApi.events.single()
        assertEquals("ORIGINAL_INFO", event.eventType)
        // Each "label：value" line becomes an info entry keyed by its label. For example,
        // "航班号：CA1234" gives key "航班号" with value "CA1234". The asStart line "订单号：A778" is
        // included as well.
        val info = JSONObject(event.data).getJSONObject("info")
        assertEquals("CA1234", info.getString("航班号"))
        assertEquals("2024-05-01", info.getString("日期"))
        assertEquals("北京", info.getString("出发地"))
        assertEquals("A778", info.getString("订单号"))
        assertEquals(app.packageName, JSONObject(event.data).getString("app"))
    }

    @Test
    fun shortScreenIsAskedAgainAndUnruledScreenStoresNothing() {
        sendRules(app.packageName)
        waitFor { AppRuleDB.getDatabase(app).appRuleDao().queryByPackage(app.packageName).isNotEmpty() }
        // A one-line screen falls below the five-line minimum, so the service logs that fact and
        // asks for the screen again rather than reporting.
        show(arrayOf("订单"))
        ShadowLog.clear()
        startMonitor()
        val resent = { ShadowLog.getLogsForTag("MonitorService").count { it.msg.contains("Data size less than 5") } }
        // At least two such log lines show that the request was repeated, not just made once.
        waitFor { resent() >= 2 }
        assertTrue(resent() >= 2)
        assertTrue(PKGServiceApi.events.isEmpty())

        synchronized(PKGServiceApi.events) { PKGServiceApi.events.clear() }
        // Deleting every stored rule leaves the package unruled, so a second pass must add no
        // event within its three-second wait.
        AppRuleDB.getDatabase(app).writableDatabase.delete("app_rule", null, null)
        startMonitor()
        waitFor(seconds = 3) { PKGServiceApi.events.isNotEmpty() }
        assertTrue(PKGServiceApi.events.isEmpty())
    }

    @Test
    fun cleanDataKeepsTheRuleWindowAndTheLastLines() {
        val processor = DataPreProcessor(app)
        val rule = AppRule("航班号", "订单号", "乘机人", "flight", "", "", "p")
        val lines = listOf("广告", "订单号：1", "航班号：MU5", "乘机人：李", "底部1", "底部2", "底部3", "底部4")
        // Traced: "广告" lies before asStart and is dropped, full-width colons are removed, and the
        // window from "订单号" through "乘机人" is kept together with the four lines after it.
        // Everything is joined by commas into one string.
        assertEquals(listOf("订单号1,航班号MU5,乘机人李,底部1,底部2,底部3,底部4"), processor.cleanData(lines, rule))
        val long = listOf("订单号：2") + List(100) { "第${it}行内容" }
        // When asEnd never appears, the window runs to the end of the input and the joined result
        // is cut to 512 characters.
        assertEquals(512, processor.cleanData(long, rule.copy(asEnd = "没有")).single().length)
        // filterString removes the emoji and the NUL character and keeps the plain letters.
        assertEquals(listOf("abc"), listOf(processor.filterString("a😀b\u0000c")))
        // For input made only of these two long labelled lines, cleanData returns an empty list
        // rather than a string.
        assertEquals(emptyList<String>(), processor.cleanData(listOf("订单号：" + "长".repeat(30), "航班号：" + "长".repeat(30)), rule))
    }
}
