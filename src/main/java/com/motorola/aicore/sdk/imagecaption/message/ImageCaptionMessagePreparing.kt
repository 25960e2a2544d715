/*
 * Builds the image caption request message: the input data, possibly null, goes into the bundle
 * under the input key. replyTo holds a Messenger over a new ImageCaptionResponseHandler, so the
 * reply reaches this request's own callbacks on the main looper.
 */
package com.motorola.aicore.sdk.imagecaption.message

import android.os.Message
import android.os.Messenger
import androidx.core.os.bundleOf
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.imagecaption.connection.ImageCaptionResponseHandler

internal class ImageCaptionMessagePreparing {

    fun getMessage(
        content: InputData?,
        onResult: (OutputData?) -> Unit,
        onError: (Exception) -> Unit
    ): Message {
        val responseMsg = Message.obtain(null, MSG_IMAGE_CAPTION)
        responseMsg.data = bundleOf(MSG_INPUT_DATA to content)
        responseMsg.replyTo = Messenger(ImageCaptionResponseHandler(onResult, onError))
        return responseMsg
    }

    private companion object {
        private const val MSG_IMAGE_CAPTION = 1
        private const val MSG_INPUT_DATA = "input_data"
    }
}
