/*
 * Turns replies into callbacks: a success bundle is unpacked into an OutputData for onResult, and
 * errors go straight to onError.
 */
package com.motorola.aicore.sdk.informationextraction.connection

import android.os.Bundle

import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.handler.ModelHandler

class InformationExtractionResponseHandler(
    private val onResult: (OutputData?) -> Unit,
    private val onError: (Exception) -> Unit
) : ModelHandler() {

    override fun onMessageSuccess(data: Bundle) {
        // Set before reading so the parceled OutputData class can be resolved.
        data.classLoader = this.javaClass.classLoader
        // A missing key gives null, which is still passed on.
        val result: OutputData? = data.getParcelable(KEY_OUTPUT_DATA, OutputData::class.java)
        onResult.invoke(result)
    }

    override fun onErrorReceived(exception: Exception) = onError.invoke(exception)

    companion object {
        private const val KEY_OUTPUT_DATA = "output_data"
    }
}
