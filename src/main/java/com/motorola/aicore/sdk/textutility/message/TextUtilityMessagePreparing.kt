/*
 * Builds an Android Message for a text-utility request: the input goes into the message bundle
 * under a fixed key. A Messenger wrapping a TextUtilityResponseHandler is set as replyTo, so the
 * receiver's reply is routed to the given result and error callbacks.
 */
package com.motorola.aicore.sdk.textutility.message

import android.os.Message
import android.os.Messenger
import androidx.core.os.bundleOf
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.textutility.connection.TextUtilityResponseHandler

class TextUtilityMessagePreparing {

    companion object {
        private const val MSG_TEXT_UTILITY = 1
        private const val MSG_INPUT_DATA = "input_data"
    }

    fun prepareTextUtilityMessage(
        content: InputData?,
        onResult: (OutputData) -> Unit,
        onError: (Exception) -> Unit
    ): Message {
        return Message.obtain(null, MSG_TEXT_UTILITY).apply {
            // A null content is still stored under the key, so the bundle always holds the entry.
            data = bundleOf(MSG_INPUT_DATA to content)
            replyTo = Messenger(
                TextUtilityResponseHandler(
                    onResult,
                    onError,
                )
            )
        }
    }
}
