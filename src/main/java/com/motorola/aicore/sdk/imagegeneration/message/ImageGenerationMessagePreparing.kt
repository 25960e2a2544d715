package com.motorola.aicore.sdk.imagegeneration.message

import android.os.Message
import android.os.Messenger
import androidx.core.os.bundleOf
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.imagegeneration.connection.ImageGenerationResponseHandler

/**
 * Helper class responsible for preparing (constructing) messages to be sent to the Image Generation service via the Messenger.
 */
class ImageGenerationMessagePreparing {
    /**
     * Constructs a [Message] object with image generation request.
     */
    fun getMessage(
        content: InputData?,
        onResult: (OutputData?) -> Unit,
        onError: (Exception) -> Unit
    ): Message {
        // Taken from the shared message pool; the what value 1 must match what the service
        // handles.
        val message = Message.obtain(null, MSG_IMAGE_GENERATION)
        // A null content is still stored under "input_data".
        message.data = bundleOf(MSG_INPUT_DATA to content)
        // A new handler per request routes each reply to this request's own callbacks, since the
        // service answers through replyTo.
        message.replyTo = Messenger(ImageGenerationResponseHandler(onResult, onError))
        return message
    }

    companion object {
        const val CMD_IS_LANGUAGE_SUPPORTED = "IS_LANGUAGE_SUPPORTED"
        const val CMD_GET_AVAILABLE_LANGUAGES = "GET_AVAILABLE_LANGUAGES"
        private const val MSG_IMAGE_GENERATION = 1
        private const val MSG_INPUT_DATA = "input_data"
    }
}
