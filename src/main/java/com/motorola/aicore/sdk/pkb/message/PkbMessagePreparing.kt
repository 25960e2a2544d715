/*
 * Builds the message that sends PKB input data to the AI service, with what set to MSG_PKB_DATA,
 * the input under MSG_INPUT_DATA, and replies routed to a new save response handler for each call.
 */
package com.motorola.aicore.sdk.pkb.message

import android.os.Message
import android.os.Messenger
import androidx.core.os.bundleOf
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.pkb.connection.PkbSaveDataResponseHandler

class PkbMessagePreparing {

    /**
     * Prepares a [Message] for sending Personal Knowledge Base (PKB) input data to the AI service.
     */
    fun preparePkbDataMessage(
        onResult: (OutputData?) -> Unit,
        data: InputData,
        onError: (Exception) -> Unit
    ): Message {
        return Message.obtain(null, MSG_PKB_DATA).apply {
            // The this qualifier is needed because the parameter named data shadows the Message's
            // data bundle.
            this.data = bundleOf(MSG_INPUT_DATA to data)
            replyTo = Messenger(PkbSaveDataResponseHandler(onResult, onError))
        }
    }

    companion object {
        internal const val MSG_PKB_DATA = 2
        const val MSG_INPUT_DATA = "input_data"
    }
}
