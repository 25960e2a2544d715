/*
 * Reports the reply to a PKB clear request as a Boolean: any OutputData in the success bundle
 * counts as cleared, and errors are logged and then forwarded.
 */
package com.motorola.aicore.sdk.pkb.connection

import android.os.Bundle
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.core.extensions.logD
import com.motorola.aicore.sdk.handler.ModelHandler

internal class PkbClearDataHandler(
    private val onResult: (Boolean) -> Unit,
    private val onError: (Exception) -> Unit
) : ModelHandler() {

    override fun onMessageSuccess(data: Bundle) {
        // Deserialize the OutputData from the bundle
        data.classLoader = javaClass.classLoader
        val outputData = data.getParcelable(KEY_OUTPUT_DATA, OutputData::class.java)

        // Only the presence of the OutputData matters and its content is ignored; when the bundle
        // has none, neither callback runs.
        outputData?.let {
            onResult(true)
        }
    }

    override fun onErrorReceived(exception: Exception) {
        logD { "Fail to clear data" }
        onError(exception)
    }

    companion object {
        const val KEY_OUTPUT_DATA = "output_data"
    }
}
