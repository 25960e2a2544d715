/*
 * Handler for image caption replies: success bundles are read for OutputData under the output key
 * with the class loader set, and errors built by ModelHandler pass straight to onError.
 */
package com.motorola.aicore.sdk.imagecaption.connection

import android.os.Bundle
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.handler.ModelHandler

internal class ImageCaptionResponseHandler(
    private val onResult: (OutputData?) -> Unit,
    private val onError: (Exception) -> Unit
) : ModelHandler() {

    override fun onMessageSuccess(data: Bundle) {
        data.classLoader = javaClass.classLoader
        onResult.invoke(data.getParcelable(KEY_OUTPUT_DATA, OutputData::class.java))
    }

    override fun onErrorReceived(exception: Exception) {
        onError.invoke(exception)
    }

    companion object {
        private const val KEY_OUTPUT_DATA = "output_data"
    }
}
