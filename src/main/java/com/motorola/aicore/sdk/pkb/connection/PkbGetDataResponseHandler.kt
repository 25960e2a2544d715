/*
 * Hands the OutputData from a PKB get reply to onResult and forwards errors to onError.
 */
package com.motorola.aicore.sdk.pkb.connection

import android.os.Bundle
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.handler.ModelHandler

class PkbGetDataResponseHandler(
    private val onResult: (OutputData) -> Unit,
    private val onError: (Exception) -> Unit
) : ModelHandler() {

    override fun onMessageSuccess(data: Bundle) {
        // Deserialize the OutputData from the bundle
        data.classLoader = javaClass.classLoader
        val outputData = data.getParcelable(KEY_OUTPUT_DATA, OutputData::class.java)

        // onResult takes a non-null value, so a reply without OutputData is dropped and neither
        // callback runs.
        outputData?.let {
            onResult(it)
        }
    }

    override fun onErrorReceived(exception: Exception) {
        onError(exception)
    }

    companion object {
        const val KEY_OUTPUT_DATA = "output_data"
    }
}
