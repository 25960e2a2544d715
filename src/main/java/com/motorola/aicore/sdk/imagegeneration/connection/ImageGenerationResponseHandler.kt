package com.motorola.aicore.sdk.imagegeneration.connection

import android.os.Bundle
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.handler.ModelHandler

/**
 * Handles responses from the image generation service.
 *
 * This class extends [ModelHandler] to specifically process image generation results and errors,
 * and invokes the provided callback functions.
 *
 * @param onResult A callback function to handle successful image generation results.
 * @param onError A callback function to handle errors during image generation.
 */
class ImageGenerationResponseHandler(
    private val onResult: (OutputData?) -> Unit,
    private val onError: (Exception) -> Unit
) : ModelHandler() {
    override fun onMessageSuccess(data: Bundle) {
        // The loader must be set before getParcelable, or the bundle may be unable to unmarshal
        // OutputData.
        data.classLoader = ImageGenerationResponseHandler::class.java.classLoader
        // Null when the reply has no "output_data" entry; that null is passed on to onResult
        // unchanged.
        val result = data.getParcelable(KEY_OUTPUT_DATA, OutputData::class.java)
        onResult(result)
    }

    override fun onErrorReceived(exception: Exception) {
        onError(exception)
    }

    companion object {
        private const val KEY_OUTPUT_DATA = "output_data"
    }
}
