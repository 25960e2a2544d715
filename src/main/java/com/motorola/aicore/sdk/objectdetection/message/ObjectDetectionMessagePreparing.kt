/*
 * Builds the request message for object detection. The input goes into the bundle under a fixed
 * key, and a fresh response handler wrapped in a Messenger becomes replyTo. Because each call
 * makes its own handler, every request's reply reaches the callbacks passed with it.
 */
package com.motorola.aicore.sdk.objectdetection.message

import android.os.Message
import android.os.Messenger
import androidx.core.os.bundleOf
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.objectdetection.connection.ObjectDetectionResponseHandler

internal class ObjectDetectionMessagePreparing {

    /**
     *  Prepares a [Message] for sending an Object Detection input payload to the AI service.
     */
    fun prepareObjectDetectionMessage(
        content: InputData?,
        onResult: (OutputData?) -> Unit,
        onError: (Exception) -> Unit
    ): Message {
        return Message.obtain(null, MSG_OBJECT_DETECTION).apply {
            // A null content is stored as a null value under the key, not left out.
            data = bundleOf(MSG_INPUT_DATA to content)
            replyTo = Messenger(ObjectDetectionResponseHandler(onResult, onError))
        }
    }

    private companion object {
        const val MSG_OBJECT_DETECTION = 1
        const val MSG_INPUT_DATA = "input_data"
    }
}
