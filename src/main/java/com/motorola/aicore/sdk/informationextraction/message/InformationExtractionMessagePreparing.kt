/*
 * Builds the information-extraction request Message: the input goes into the data bundle under a
 * fixed key, and a Messenger wrapping a new response handler is set as replyTo, so replies reach
 * the given callbacks.
 */
package com.motorola.aicore.sdk.informationextraction.message

import android.os.Message
import android.os.Messenger

import androidx.core.os.bundleOf

import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.informationextraction.connection.InformationExtractionResponseHandler

class InformationExtractionMessagePreparing {
    fun prepareInformationExtractionMessage(
        content: InputData?,
        onResult: (OutputData?) -> Unit,
        onError: (Exception) -> Unit
    ): Message {
        val msg = Message.obtain(null, MSG_INFORMATION_EXTRACTION)
        msg.data = bundleOf(MSG_INPUT_DATA to content)
        // Each call creates its own handler, so these callbacks are bound only to this request.
        msg.replyTo = Messenger(InformationExtractionResponseHandler(onResult, onError))
        return msg
    }

    private companion object {
        private const val MSG_INFORMATION_EXTRACTION = 1
        private const val MSG_INPUT_DATA = "input_data"
    }
}
