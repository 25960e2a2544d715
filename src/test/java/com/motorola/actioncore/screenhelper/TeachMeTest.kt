package com.motorola.actioncore.screenhelper

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import com.motorola.actioncore.ScreenActivity
import com.motorola.actioncore.StandIns
import com.motorola.actioncore.helper.GsonHelper
import com.motorola.actioncore.screenawareness.DeflaterUtils
import com.motorola.actioncore.screenawareness.IRawDataFunctionCallback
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
import org.robolectric.Shadows.shadowOf
import java.util.function.BiConsumer

@RunWith(RobolectricTestRunner::class)
class TeachMeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var accessibility: TalkBackService

    @Before
    fun start() {
        accessibility = StandIns.enableAccessibilityService(app)
    }

    @After
    fun stopModes() {
        ScreenHelperProxyMediate.stopTeachMe(null, null)
        ScreenHelperProxyMediate.stopSelfLearning(null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun show(vararg buttons: String) = Robolectric.buildActivity(
        ScreenActivity::class.java,
        Intent(app, ScreenActivity::class.java).putExtra(ScreenActivity.EXTRA_TEXTS, arrayOf("Form")).putExtra(ScreenActivity.EXTRA_BUTTONS, arrayOf(*buttons)),
    ).setup().get()

    /** The user clicks the button: the view acts, and the system tells the accessibility service. */
    private fun userClicks(activity: ScreenActivity, label: String) {
        val button = activity.window.decorView.findViewsWithText(label).single() as Button
        button.performClick()
        val event = AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)
        button.onInitializeAccessibilityEvent(event)
        button.onPopulateAccessibilityEvent(event)
        accessibility.onAccessibilityEvent(event)
    }

    private fun View.findViewsWithText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    private fun recordTwoClicks(): ReplayEntity {
        val activity = show("Next", "Save")
        val started = mutableListOf<Pair<Boolean, String>>()
        ScreenHelperProxyMediate.startTeachMe(BiConsumer { ok, msg -> started += ok to msg })
        assertEquals(listOf(true to "successfully start teachme"), started)
        assertTrue(ScreenHelperProxyMediate.isTeachMeStarted())
        userClicks(activity, "Next")
        userClicks(activity, "Save")
        var recorded: ReplayEntity? = null
        var finishing = false
        ScreenHelperProxyMediate.stopTeachMe({ finishing = true }, TriConsumer { entity, _, _ -> recorded = entity })
        assertTrue(finishing)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ScreenHelperProxyMediate.isTeachMeStarted())
        return recorded!!
    }

    @Test
    fun teachMeRecordsTheUsersClicks() {
        val entity = recordTwoClicks()
        assertEquals(listOf("Next", "Save"), entity.steps.map { it.text })
        assertEquals(app.packageName, entity.steps.first().packageName)
        assertTrue(entity.steps.all { it.bounds != null && !it.bounds!!.isEmpty })
        assertTrue(entity.name.isNotEmpty() && entity.time > 0)
    }

    @Test
    fun replayClicksTheSameButtons() {
        val entity = recordTwoClicks()
        val screen = show("Next", "Save")
        var result: Pair<Boolean, String>? = null
        ScreenHelperProxyMediate.replay(app, 0, entity, BiConsumer { ok, msg -> result = ok to msg })
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(true to "replayed 2 steps", result)
        assertEquals(listOf("Next", "Save"), screen.clicks)
        assertFalse(ScreenHelperProxyMediate.isReplaying())

        show("Other")
        ScreenHelperProxyMediate.replay(app, 0, entity, BiConsumer { ok, msg -> result = ok to msg })
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(false to "step 1: \"Next\" is not on screen", result)
    }

    @Test
    fun selfLearningReportsEachOperation() {
        val activity = show("Send")
        val operations = mutableListOf<ReplayEntity.Step>()
        val results = mutableListOf<Pair<Boolean, String>>()
        val learning = object : IRawDataFunctionCallback.Stub() {
            override fun callbackRequestRawDataFunction(zippedJson: String) {
                operations += GsonHelper.fromJson(DeflaterUtils.unzipString(zippedJson), ReplayEntity.Step::class.java)
            }
        }
        ScreenHelperProxyMediate.startSelfLearning(learning, BiConsumer { ok, msg -> results += ok to msg })
        assertEquals(learning, ScreenHelperProxyMediate.getSelfLearningCallback())
        ScreenHelperProxyMediate.startTeachMe(BiConsumer { ok, msg -> results += ok to msg })
        userClicks(activity, "Send")
        ScreenHelperProxyMediate.stopSelfLearning(BiConsumer { ok, msg -> results += ok to msg })
        ScreenHelperProxyMediate.stopSelfLearning(BiConsumer { ok, msg -> results += ok to msg })
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))

        assertEquals(listOf("Send"), operations.map { it.text })
        assertEquals(listOf(true to "successfully start selfLearning", false to "self learning have been started",
            false to "selfLearning have been finished successfully", false to "selfLearning have not been started"), results)
        assertEquals(null, ScreenHelperProxyMediate.getSelfLearningCallback())
        assertFalse(RecordOperationHelper.isRecording())
    }

    @Test
    fun settingsReachThePlatform() {
        val platform = MotoScreenHelperManager.getInstance(app)
        ScreenHelperProxyMediate.setIntentMonitorEnabled(true)
        ScreenHelperProxyMediate.setForceNewTask(true)
        assertTrue(ScreenHelperProxyMediate.isIntentMonitorEnabled() && platform.isIntentMonitorEnabled())
        assertTrue(ScreenHelperProxyMediate.isForceNewTask() && platform.forceNewTaskTokens.isNotEmpty())
        ScreenHelperProxyMediate.setIntentMonitorEnabled(false)
        ScreenHelperProxyMediate.setForceNewTask(false)
        assertFalse(platform.isIntentMonitorEnabled() || platform.forceNewTaskTokens.isNotEmpty())
        assertFalse(ScreenHelperProxyMediate.isTeachMeStarted() || ScreenHelperProxyMediate.isSelfLearningStarted() || ScreenHelperProxyMediate.isReplaying())
    }
}
