package com.motorola.aicore.sdk.facesearch.connection

import android.os.Bundle
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.handler.ModelHandler

/**
 * Handles responses from the Face Search model service and forwards
 * results or errors to the provided callbacks.
 *
 * @param onResult Callback invoked with the [OutputData] when a
 *   response is received.
 * @param onError Callback invoked with the [Exception] when an error
 *   occurs.
 */
class FaceSearchResponseHandler(
    private val onResult: (OutputData?) -> Unit,
    private val onError: (Exception) -> Unit
) : ModelHandler() {

    override fun onMessageSuccess(data: Bundle) {
        // The class loader must be set before reading, so the Bundle can unmarshal OutputData
        // using this SDK's classes.
        data.classLoader = javaClass.classLoader
        // The typed getParcelable overload needs API 33. A missing key yields null, which onResult
        // accepts.
        val result = data.getParcelable(
            KEY_OUTPUT_DATA,
            OutputData::class.java
        )
        onResult(result)
    }

    override fun onErrorReceived(exception: Exception) {
        onError(exception)
    }

    companion object {
        private const val KEY_OUTPUT_DATA = "output_data"
    }
}
