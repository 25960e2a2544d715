/*
 * Bridges a JSON function request from the order monitor to ScreenHelperFunctionRequest and turns
 * its zipped answer into a ScreenHelperResult. The request is parsed on the calling thread, while
 * the function itself runs on the main looper. The answer arrives through the binder stub and
 * reaches the callback with its code and message.
 */
package com.motorola.actioncore.screenawareness.prc.order.domin.screen

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.motorola.actioncore.helper.GsonHelper
import com.motorola.actioncore.screenawareness.DeflaterUtils
import com.motorola.actioncore.screenawareness.IRawDataFunctionCallback
import com.motorola.actioncore.screenawareness.common.RawDataFunctionCallbackResult
import com.motorola.actioncore.screenawareness.prc.order.data.remote.ScreenHelperCallback
import com.motorola.actioncore.screenawareness.prc.order.data.remote.ScreenHelperResult
import com.motorola.actioncore.screenhelper.function.ScreenHelperFunctionRequest

/** Runs screen-helper functions for the order monitor, on the main thread where the screen is read. */
class ScreenHelper(private val context: Context) {

    fun requestScreenData(json: String, callback: ScreenHelperCallback) {
        val request = GsonHelper.fromJson(json, ScreenHelperFunctionRequest::class.java)
        Handler(Looper.getMainLooper()).post {
            request.callRawDataFunction(object : IRawDataFunctionCallback.Stub() {
                override fun callbackRequestRawDataFunction(zippedJson: String) {
                    val answer = GsonHelper.fromJson(DeflaterUtils.unzipString(zippedJson), RawDataFunctionCallbackResult::class.java)
                    // Only a success answer carries screen data: the texts, the package and the
                    // screenshot link, each empty when missing. Any other code gives the callback
                    // a null screen, with the code and message still passed on.
                    val screen = if (answer.code == ScreenHelperFunctionRequest.CODE_SUCCESS) {
                        ScreenHelperResult(answer.originNode.orEmpty(), answer.packageName.orEmpty(), answer.bitmap.orEmpty())
                    } else {
                        null
                    }
                    callback.onResult(answer.code, answer.msg, screen)
                }
            })
        }
    }
}
