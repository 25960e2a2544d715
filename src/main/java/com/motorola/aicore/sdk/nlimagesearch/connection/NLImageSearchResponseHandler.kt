/*
 * Turns service replies into callback calls, passing parsed output data on success and the
 * exception on error.
 */
package com.motorola.aicore.sdk.nlimagesearch.connection

import android.os.Bundle

import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.handler.ModelHandler

class NLImageSearchResponseHandler(
    private val onResult: (OutputData?) -> Unit,
    private val onError: (Exception) -> Unit
) : ModelHandler() {
    override fun onMessageSuccess(data: Bundle) {
        // The class loader must be set before reading so the OutputData parcelable can be
        // unmarshalled with this module's classes.
        data.classLoader = javaClass.classLoader
        // The result is null if the bundle lacks the key.
        onResult.invoke(data.getParcelable(KEY_OUTPUT_DATA, OutputData::class.java))
    }

    override fun onErrorReceived(exception: Exception) {
        onError.invoke(exception)
    }

    companion object {
        private const val KEY_OUTPUT_DATA = "output_data"
    }
}
