package com.motorola.actioncore.screenawareness

import android.app.Service
import android.content.Intent
import android.content.res.Resources
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import com.motorola.actioncore.helper.GsonHelper
import com.motorola.actioncore.screenawareness.common.ScreenHelperNodeInfo
import com.motorola.actioncore.screenhelper.GlobalHelper
import com.motorola.actioncore.screenhelper.MotoScreenHelperApi
import com.motorola.actioncore.screenhelper.ScreenHelperProxyMediate
import com.motorola.actioncore.screenhelper.function.ScreenHelperFunctionRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The screen awareness service that MotoScreenAwareness binds: runs screen-helper functions,
 * reads the chat and the text on screen, finds the media link on screen, and tells the state of
 * the app's accessibility service. The screen is read on the main thread.
 */
class ScreenAwarenessService : Service() {
    private val mainHandler = Handler(Looper.getMainLooper())

    private val binder = object : IMotoScreenAwareness.Stub() {
        override fun getRawDataFunctionVersion() = RAW_DATA_FUNCTION_VERSION

        override fun requestRawDataFunction(zippedJson: String, callback: IRawDataFunctionCallback) {
            val request = GsonHelper.fromJson(DeflaterUtils.unzipString(zippedJson), ScreenHelperFunctionRequest::class.java)
            mainHandler.post { request.callRawDataFunction(callback) }
        }

        override fun getRawDataFunctionState(): String = JSONObject()
            .put("accessibilityServiceConnected", GlobalHelper.sAccessibilityService != null)
            .put("teachMeStarted", ScreenHelperProxyMediate.isTeachMeStarted())
            .put("selfLearningStarted", ScreenHelperProxyMediate.isSelfLearningStarted())
            .put("replaying", ScreenHelperProxyMediate.isReplaying())
            .toString()

        override fun openAccessibilityServiceDetailActivity() {
            startActivity(Intent(this@ScreenAwarenessService, AccessibilitySettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /** The texts on screen as messages; those on the right half are the user's. */
        override fun getChatHistory(callback: IGetChatHistory) {
            val half = Resources.getSystem().displayMetrics.widthPixels / 2
            screenTexts { texts ->
                val messages = texts.map { JSONObject().put("text", it.mText).put("fromMe", it.mBounds.left >= half) }
                answer { callback.onChatHistory(JSONArray(messages).toString()) }
            }
        }

        override fun getWebText(callback: IGetWebText) {
            screenTexts { texts -> answer { callback.onWebText(texts.joinToString("\n") { it.mText }) } }
        }

        override fun isAccessibilityServiceInstalled() = ScreenHelperProxyMediate.isAccessibilityServiceInstalled()

        override fun isAccessibilityServiceEnabled() = ScreenHelperProxyMediate.isAccessibilityServiceEnabled()

        override fun tryGetUri(callback: ITryGetUriCallback) = ScreenAwarenessUriGetter.beginTryGetUri(callback)
    }

    /** The texts on screen, read on the main thread; none when there is no screen to read. */
    private fun screenTexts(answer: (List<ScreenHelperNodeInfo>) -> Unit) {
        mainHandler.post { MotoScreenHelperApi.requestCurrentNodes { answer(MotoScreenHelperApi.getTextNodes(it.orEmpty())) } }
    }

    private fun answer(call: () -> Unit) {
        try {
            call()
        } catch (e: RemoteException) {
            GlobalHelper.logW(TAG, "the caller is gone", e)
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    companion object {
        private const val TAG = "ScreenAwarenessService"
        const val RAW_DATA_FUNCTION_VERSION = 1
    }
}
