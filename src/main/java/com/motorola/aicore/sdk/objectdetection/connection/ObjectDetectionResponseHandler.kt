/*
 * Turns an object detection reply into callback calls: a success bundle yields an OutputData for
 * onResult, and errors go straight to onError.
 */
package com.motorola.aicore.sdk.objectdetection.connection

import android.os.Bundle
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.handler.ModelHandler

internal class ObjectDetectionResponseHandler(
    private val onResult: (OutputData?) -> Unit,
    private val onError: (Exception) -> Unit
) : ModelHandler() {

    override fun onMessageSuccess(data: Bundle) {
        data.classLoader = javaClass.classLoader
        // This is null when the key is missing or holds another type, and null is still passed on
        // to onResult.
        val outputData = data.getParcelable(KEY_OUTPUT_DATA, OutputData::class.java)
        onResult(outputData)
    }

    override fun onErrorReceived(exception: Exception) {
        onError(exception)
    }

    companion object {
        private const val KEY_OUTPUT_DATA = "output_data"
    }

}
