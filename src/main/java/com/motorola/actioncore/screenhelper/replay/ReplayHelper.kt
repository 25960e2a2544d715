/*
 * Each step runs as its own callback: replay posts step 0 to the main looper, and perform reads
 * the current node list, picks the node for the step with matches and clicks its center. On a
 * successful click, perform posts the next index after a fixed delay. Every branch of perform
 * either calls finished or schedules the next step, so the chain stops at the first step that
 * fails. The handler is the only state, and no step is started until the one before has clicked.
 */
package com.motorola.actioncore.screenhelper.replay

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.motorola.actioncore.screenawareness.common.ScreenHelperNodeInfo
import com.motorola.actioncore.screenhelper.GlobalHelper
import com.motorola.actioncore.screenhelper.MotoScreenHelperApi
import com.motorola.actioncore.screenhelper.entity.ReplayEntity

/**
 * Performs a recording's steps on the current screen, in order, each on the view that has the
 * step's view id or text, and reports success or the step it stopped at.
 */
class ReplayHelper(private val context: Context) {
    /**
     * Main-looper handler: the first step and each later step start on the main thread, whatever
     * thread delivers the node list.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Returns at once; the outcome arrives later through finished, with true and a step count, or
     * false and the reason.
     */
    fun replay(context: Context, replay: ReplayEntity, displayId: Int, finished: (Boolean, String) -> Unit) {
        GlobalHelper.logD(TAG, "replay ${replay.name} on display $displayId")
        handler.post { perform(replay.steps, 0, finished) }
    }

    /**
     * index counts the steps already clicked. With 3 steps, indices 0, 1 and 2 click and index 3
     * reports "replayed 3 steps"; an empty list reports "replayed 0 steps" at once.
     */
    private fun perform(steps: List<ReplayEntity.Step>, index: Int, finished: (Boolean, String) -> Unit) {
        if (index == steps.size) {
            finished(true, "replayed ${steps.size} steps")
            return
        }
        val step = steps[index]
        MotoScreenHelperApi.requestCurrentNodes { nodes ->
            val node = nodes?.lastOrNull { matches(it, step) }
            when {
                // Checked first because a null list also leaves node null. Messages number steps
                // from 1, so index 0 reads "step 1".
                nodes == null -> finished(false, "step ${index + 1}: no screen to replay on")
                node == null -> finished(false, "step ${index + 1}: \"${step.text}\" is not on screen")
                // clickCenter returning false ends the replay.
                !GlobalHelper.clickCenter(node.mBounds) -> finished(false, "step ${index + 1}: \"${step.text}\" can't be clicked")
                else -> handler.postDelayed({ perform(steps, index + 1, finished) }, STEP_DELAY_MS)
            }
        }
    }

    /**
     * If both the step and the node have a view id, only the ids are compared, with no fallback to
     * text. Otherwise the step's text must equal the node's text exactly, and a step with null or
     * empty text matches no node.
     */
    private fun matches(node: ScreenHelperNodeInfo, step: ReplayEntity.Step) =
        if (step.viewIdResourceName != null && node.mViewIdResourceName != null) node.mViewIdResourceName == step.viewIdResourceName
        else !step.text.isNullOrEmpty() && node.mText == step.text

    companion object {
        private const val TAG = "ReplayHelper"
        /**
         * Milliseconds between a successful click and the screen read of the next step.
         */
        private const val STEP_DELAY_MS = 300L
    }
}
