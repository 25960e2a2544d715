package com.motorola.actioncore.screenhelper.replay

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import com.motorola.actioncore.helper.GsonHelper
import com.motorola.actioncore.screenawareness.DeflaterUtils
import com.motorola.actioncore.screenhelper.GlobalHelper
import com.motorola.actioncore.screenhelper.MotoScreenHelperApi
import com.motorola.actioncore.screenhelper.RecordOperationHelper
import com.motorola.actioncore.screenhelper.ScreenHelperProxyMediate
import com.motorola.actioncore.screenhelper.TriConsumer
import com.motorola.actioncore.screenhelper.entity.ReplayEntity

/**
 * Records the user's operations from the accessibility service's events: the steps of a teach-me
 * recording, and each operation of self-learning, which goes to the self-learning callback.
 */
object ReplayRecordHandler {
    private const val TAG = "ReplayRecordHandler"

    @JvmStatic
    var mHandler: Handler? = Handler(Looper.getMainLooper())

    private val lock = Any()
    private var teachMeSteps: MutableList<ReplayEntity.Step>? = null
    private var teachMeStart = 0L
    private val rootIntents = mutableListOf<Intent>()

    fun startTeachMe() {
        synchronized(lock) {
            teachMeSteps = mutableListOf()
            teachMeStart = System.currentTimeMillis()
            rootIntents.clear()
        }
    }

    /** Ends the teach-me recording; [finished] gets it, the message, and how long it ran. */
    fun stopTeachMe(finished: TriConsumer<ReplayEntity?, String?, Long?>) {
        val entity: ReplayEntity?
        val duration: Long
        synchronized(lock) {
            val steps = teachMeSteps
            teachMeSteps = null
            duration = System.currentTimeMillis() - teachMeStart
            entity = steps?.let { ReplayEntity("teach me $teachMeStart", teachMeStart, rootIntents.toList(), it.toList()) }
        }
        mHandler!!.post { finished.accept(entity, if (entity == null) "nothing recorded" else "recorded ${entity.steps.size} steps", duration) }
    }

    fun callAfterStopSelfLearning() {
        GlobalHelper.logD(TAG, "self learning stopped")
    }

    /** The app the user started from, when the platform reports it while recording. */
    fun addRootIntents(intent: Intent) {
        synchronized(lock) {
            if (teachMeSteps != null) rootIntents += intent
        }
    }

    /** A click of the user while recording: a step of teach-me, and an operation for self-learning. */
    fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (!RecordOperationHelper.isRecording() || RecordOperationHelper.isReplaying() || event.eventType != AccessibilityEvent.TYPE_VIEW_CLICKED) return
        val text = event.text.joinToString(" ").ifEmpty { event.contentDescription?.toString().orEmpty() }
        val packageName = event.packageName?.toString().orEmpty()
        val className = event.className?.toString()
        // Where the click acted: the view of the screen with the event's text, which may be shown
        // transformed, as in capitals.
        MotoScreenHelperApi.requestCurrentNodes { nodes ->
            val node = nodes?.lastOrNull { it.mText.equals(text, ignoreCase = true) }
            GlobalHelper.logD(TAG, "step at ${SystemClock.uptimeMillis()}: $text $node")
            record(ReplayEntity.Step(packageName, className, node?.mText ?: text, node?.mViewIdResourceName, node?.mBounds))
        }
    }

    private fun record(step: ReplayEntity.Step) {
        synchronized(lock) {
            teachMeSteps?.add(step)
        }
        ScreenHelperProxyMediate.getSelfLearningCallback()?.let { callback ->
            try {
                callback.callbackRequestRawDataFunction(DeflaterUtils.zipString(GsonHelper.toJson(step)))
            } catch (e: RemoteException) {
                GlobalHelper.logW(TAG, "self learning callback is gone", e)
            }
        }
    }
}
