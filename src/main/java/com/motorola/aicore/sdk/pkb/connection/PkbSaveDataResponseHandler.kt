/*
 * Forwards a PKB save reply to its callbacks: the success bundle's OutputData, or null if absent,
 * goes to onResult, and errors go to onError.
 */
package com.motorola.aicore.sdk.pkb.connection

import android.os.Bundle
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.handler.ModelHandler

internal class PkbSaveDataResponseHandler(
    private val onResult: (OutputData?) -> Unit,
    private val onError: (Exception) -> Unit
) : ModelHandler() {

    override fun onMessageSuccess(data: Bundle) {
        // This is set before reading so unparcelling can resolve OutputData through this class's
        // loader.
        data.classLoader = javaClass.classLoader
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
