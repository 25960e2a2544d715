/*
 * Receives each download response; as a fun interface it accepts a lambda.
 */
package com.motorola.aicore.sdk.download.callback

import com.motorola.aicore.sdk.download.model.AiDownloadResponse

fun interface AiDownloadCallback {
    fun onDownloadResponse(response: AiDownloadResponse)
}
