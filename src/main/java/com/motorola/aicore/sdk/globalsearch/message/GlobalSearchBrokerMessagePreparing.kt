/*
 * Builds the global search request message: the input, which may be null, goes into the bundle
 * under the input key. replyTo carries a Messenger around a new response handler, so the service's
 * reply runs onResult or onError on the main looper.
 */
package com.motorola.aicore.sdk.globalsearch.message

import android.os.Message
import android.os.Messenger
import androidx.core.os.bundleOf
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.globalsearch.connection.GlobalSearchBrokerResponseHandler

internal class GlobalSearchBrokerMessagePreparing {

    fun prepareGlobalSearchMessage(
        content: InputData?,
        onResult: (OutputData?) -> Unit,
        onError: (Exception) -> Unit
    ): Message {
        val responseMsg = Message.obtain(null, MSG_GLOBAL_SEARCH)
        responseMsg.data = bundleOf(MSG_INPUT_DATA to content)
        // A fresh handler for each message ties each reply to the callbacks of its own request.
        responseMsg.replyTo = Messenger(GlobalSearchBrokerResponseHandler(onResult, onError))
        return responseMsg
    }

    private companion object {
        private const val MSG_GLOBAL_SEARCH = 1
        private const val MSG_INPUT_DATA = "input_data"
    }
}
