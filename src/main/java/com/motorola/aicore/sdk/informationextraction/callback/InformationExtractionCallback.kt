/*
 * Declares the callbacks that receive an extraction result (possibly null), an error, or the
 * connection state after binding.
 */
package com.motorola.aicore.sdk.informationextraction.callback

import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

interface InformationExtractionCallback {
    fun onInformationExtractionResult(result: OutputData?)
    fun onInformationExtractionError(exception: Exception)
    fun onBindResult(result: AIConnectionState)
}
