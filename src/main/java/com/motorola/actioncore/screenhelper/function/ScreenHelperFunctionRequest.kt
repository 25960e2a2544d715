/*
 * Carries out the screen-helper function named by funcName and answers the client's
 * IRawDataFunctionCallback. callRawDataFunction dispatches to ScreenHelperProxyMediate's modes or
 * to requestScreenInfo. Every path builds its answer with result, which stamps the code, message
 * and funcName. It is sent through reply, which serialises with Gson, zips with DeflaterUtils and
 * logs a RemoteException instead of throwing it.
 */
package com.motorola.actioncore.screenhelper.function

import android.graphics.Bitmap
import android.net.Uri
import android.os.RemoteException
import android.view.Display
import com.motorola.actioncore.ActionCoreApplication
import com.motorola.actioncore.helper.GsonHelper
import com.motorola.actioncore.screenawareness.DeflaterUtils
import com.motorola.actioncore.screenawareness.IRawDataFunctionCallback
import com.motorola.actioncore.screenawareness.common.RawDataFunctionCallbackResult
import com.motorola.actioncore.screenhelper.GlobalHelper
import com.motorola.actioncore.screenhelper.MotoScreenHelperApi
import com.motorola.actioncore.screenhelper.ScreenHelperProxyMediate
import com.motorola.actioncore.screenhelper.entity.ReplayEntity
import java.io.File

/**
 * A call of a screen-helper function, as clients send it: {"funcName": …}, with the recording to
 * replay or the setting's value where the function takes one. The answer goes once to the
 * callback, as the zipped JSON of a [RawDataFunctionCallbackResult].
 */
class ScreenHelperFunctionRequest(val funcName: String? = null, val replay: ReplayEntity? = null, val enable: Boolean = false) {

    fun callRawDataFunction(callback: IRawDataFunctionCallback) {
        val mediate = ScreenHelperProxyMediate
        when (funcName) {
            REQ_REQUEST_SCREEN_INFO -> requestScreenInfo(callback)
            REQ_START_TEACH_ME -> {
                // Read before starting, so a teach-me session already running turns the answer
                // into refused even when startTeachMe reports started.
                val refused = mediate.isTeachMeStarted()
                mediate.startTeachMe { started, msg -> answer(callback, started && !refused, msg) }
            }
            // Success means a recording came back, and it then rides in the result's replay field.
            // A null entity answers refused, with the mode's message or an empty one.
            REQ_STOP_TEACH_ME -> mediate.stopTeachMe(null) { entity, msg, _ ->
                reply(callback, result(if (entity != null) CODE_SUCCESS else CODE_REFUSED, msg.orEmpty()).also { it.replay = entity })
            }
            // The client's callback hears each of the user's operations until self-learning stops.
            REQ_START_SELF_LEARNING -> {
                // Same rule as teach-me: self-learning already running turns the answer into
                // refused.
                val refused = mediate.isSelfLearningStarted()
                mediate.startSelfLearning(callback) { started, msg -> answer(callback, started && !refused, msg) }
            }
            REQ_STOP_SELF_LEARNING -> {
                val started = mediate.isSelfLearningStarted()
                // Success needs self-learning to have been on before the call and off in the
                // callback, so stopping it when it was never started answers refused.
                mediate.stopSelfLearning { stillStarted, msg -> answer(callback, started && !stillStarted, msg) }
            }
            // A request without a recording is refused at once and never reaches the mediator.
            REQ_REPLAY -> if (replay == null) answer(callback, false, "no replay given") else
                mediate.replay(ActionCoreApplication.context, Display.DEFAULT_DISPLAY, replay) { status, msg -> answer(callback, status, msg) }
            REQ_SET_INTENT_MONITOR_ENABLED -> {
                mediate.setIntentMonitorEnabled(enable)
                // Success is judged by reading the setting back after the call, and the message
                // carries the value read.
                answer(callback, mediate.isIntentMonitorEnabled() == enable, "isIntentMonitorEnabled=${mediate.isIntentMonitorEnabled()}")
            }
            REQ_SET_FORCE_NEW_TASK -> {
                mediate.setForceNewTask(enable)
                answer(callback, mediate.isForceNewTask() == enable, "isForceNewTask=${mediate.isForceNewTask()}")
            }
            else -> reply(callback, result(CODE_UNKNOWN_FUNCTION, "unknown function $funcName"))
        }
    }

    /** A mode's answer: success when it did what was asked, else refused, with the mode's message. */
    private fun answer(callback: IRawDataFunctionCallback, done: Boolean, msg: String) =
        reply(callback, result(if (done) CODE_SUCCESS else CODE_REFUSED, msg))

    /** The package shown, its visible texts one per line, and a screenshot of it. */
    private fun requestScreenInfo(callback: IRawDataFunctionCallback) {
        // The texts are those of visible, non-blank nodes in draw order, one per line. If no
        // bitmap comes back, the bitmap field stays null while the code still says success.
        val requested = MotoScreenHelperApi.requestCurrentScreenContent { response ->
            val texts = MotoScreenHelperApi.getTextNodes(MotoScreenHelperApi.getNodes(response.mRootNode).orEmpty()).joinToString("\n") { it.mText }
            GlobalHelper.takeScreenshot(Display.DEFAULT_DISPLAY) { bitmap ->
                reply(callback, result(CODE_SUCCESS, "success").apply {
                    packageName = response.mPackageName
                    originNode = texts
                    this.bitmap = bitmap?.let { save(it, response.mToken) }
                })
            }
        }
        // A negative first value, -2 without the accessibility service or -1 without a window, is
        // answered here with that code and its message.
        if (requested != null && requested.first < 0) {
            reply(callback, result(requested.first, requested.second))
        }
    }

    private fun result(code: Int, msg: String) = RawDataFunctionCallbackResult().also {
        it.code = code
        it.msg = msg
        it.funcName = funcName
    }

    private fun save(bitmap: Bitmap, token: Int): String {
        // The file is named by the window token, so a later screenshot with the same token
        // overwrites it. The screenshots folder in the cache directory is made if missing, and PNG
        // ignores the quality value 100.
        val file = File(ActionCoreApplication.context.cacheDir, "screenshots/screen_$token.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file).toString()
    }

    private fun reply(callback: IRawDataFunctionCallback, result: RawDataFunctionCallbackResult) {
        try {
            callback.callbackRequestRawDataFunction(DeflaterUtils.zipString(GsonHelper.toJson(result)))
        } catch (e: RemoteException) {
            GlobalHelper.logW(TAG, "$funcName: the caller is gone", e)
        }
    }

    companion object {
        private const val TAG = "ScreenHelperFunction"
        const val REQ_REQUEST_SCREEN_INFO = "req_requestScreenInfo"
        const val REQ_START_TEACH_ME = "req_startTeachMe"
        const val REQ_STOP_TEACH_ME = "req_stopTeachMe"
        const val REQ_START_SELF_LEARNING = "req_startSelfLearning"
        const val REQ_STOP_SELF_LEARNING = "req_stopSelfLearning"
        const val REQ_REPLAY = "req_replay"
        const val REQ_SET_INTENT_MONITOR_ENABLED = "req_setIntentMonitorEnabled"
        const val REQ_SET_FORCE_NEW_TASK = "req_setForceNewTask"
        const val CODE_SUCCESS = 0
        const val CODE_REFUSED = -101
        const val CODE_UNKNOWN_FUNCTION = -100
    }
}
