/*
 * Adapts a ModelHandler's success and error events into the two lambdas given at construction,
 * unpacking OutputData from a successful reply.
 */
package com.motorola.aicore.sdk.magicplaylist.connection

import android.os.Bundle
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.handler.ModelHandler

class MagicPlaylistResponseHandler(
    private val onResult: (OutputData?) -> Unit,
    private val onError: (Exception) -> Unit,
) : ModelHandler() {
    override fun onMessageSuccess(data: Bundle) {
        // The Bundle needs this class loader before getParcelable can rebuild OutputData from the
        // parceled reply.
        data.classLoader = javaClass.classLoader
        onResult(data.getParcelable(KEY_OUTPUT_DATA, OutputData::class.java))
    }

    override fun onErrorReceived(exception: Exception) {
        onError(exception)
    }

    companion object {
        private const val KEY_OUTPUT_DATA = "output_data"
    }
}
