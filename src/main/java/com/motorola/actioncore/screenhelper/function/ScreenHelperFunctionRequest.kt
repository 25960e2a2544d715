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
import java.io.File

/**
 * A call of a screen-helper function, as clients send it: {"funcName": …}. The answer goes once
 * to the callback, as the zipped JSON of a [RawDataFunctionCallbackResult].
 */
class ScreenHelperFunctionRequest(val funcName: String? = null) {

    fun callRawDataFunction(callback: IRawDataFunctionCallback) {
        when (funcName) {
            REQ_REQUEST_SCREEN_INFO -> requestScreenInfo(callback)
            else -> reply(callback, result(CODE_UNKNOWN_FUNCTION, "unknown function $funcName"))
        }
    }

    /** The package shown, its visible texts one per line, and a screenshot of it. */
    private fun requestScreenInfo(callback: IRawDataFunctionCallback) {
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
        const val CODE_SUCCESS = 0
        const val CODE_UNKNOWN_FUNCTION = -100
    }
}
