/*
 * Builds the face search request Message: the input goes into its bundle, and replies go to a new
 * FaceSearchResponseHandler that passes results or errors to the given lambdas.
 */
package com.motorola.aicore.sdk.facesearch.message

import android.os.Message
import android.os.Messenger
import androidx.core.os.bundleOf
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.facesearch.connection.FaceSearchResponseHandler

class FaceSearchMessagePreparing {

    fun prepareFaceSearchMessage(
        content: InputData?,
        onResult: (OutputData?) -> Unit,
        onError: (Exception) -> Unit
    ): Message {
        return Message.obtain(null, MSG_FACE_SEARCH).also { msg ->
            msg.data = bundleOf(MSG_INPUT_DATA to content)
            msg.replyTo = Messenger(FaceSearchResponseHandler(onResult, onError))
        }
    }

    private companion object {
        private const val MSG_FACE_SEARCH = 1
        private const val MSG_INPUT_DATA = "input_data"
    }
}
