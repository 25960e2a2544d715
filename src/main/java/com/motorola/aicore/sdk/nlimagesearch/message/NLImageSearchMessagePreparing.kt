/*
 * Builds the request message for the image search service, attaching the input and a reply
 * channel.
 */
package com.motorola.aicore.sdk.nlimagesearch.message

import android.os.Message
import android.os.Messenger

import androidx.core.os.bundleOf

import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.nlimagesearch.connection.NLImageSearchResponseHandler

public class NLImageSearchMessagePreparing {
    public fun prepareNLImageSearchMessage(
        content: InputData?,
        onResult: (OutputData?) -> Unit,
        onError: (Exception) -> Unit
    ): Message =
        Message.obtain(null, MSG_NL_IMAGE_SEARCH).also {
            // The content is stored under the input key even when it is null.
            it.data = bundleOf(MSG_INPUT_DATA to content)
            // Each message gets its own handler, so a reply reaches the callbacks of the request
            // that sent it.
            it.replyTo = Messenger(NLImageSearchResponseHandler(onResult, onError))
        }

    private companion object {
        private const val MSG_NL_IMAGE_SEARCH = 1

        private const val MSG_INPUT_DATA = "input_data"
    }
}
