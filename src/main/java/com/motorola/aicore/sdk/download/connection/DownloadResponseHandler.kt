/*
 * Turns reply messages from the download service into AiDownloadResponse objects and passes them
 * to a supplied function. The handler is bound to the main looper, so handleMessage and the
 * function run on the main thread. Only messages whose what equals MSG_DOWNLOAD_RESPONSE are
 * decoded; other messages get only the base Handler call. Numeric status and error codes from the
 * bundle are mapped to enums, with UNKNOWN values as the fallback.
 */
package com.motorola.aicore.sdk.download.connection

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.motorola.aicore.annotation.HardCouplingLogic
import com.motorola.aicore.sdk.download.model.AiDownloadError
import com.motorola.aicore.sdk.download.model.AiDownloadResponse
import com.motorola.aicore.sdk.download.model.AiDownloadStatus

class DownloadResponseHandler(
    private val onDownloadResponse: (AiDownloadResponse) -> Unit,
) : Handler(Looper.getMainLooper()) {

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        if (msg.what == MSG_DOWNLOAD_RESPONSE) {
            onResponse(msg.data)
        }
    }

    @HardCouplingLogic
    private fun onResponse(payload: Bundle) {
        // Missing keys read as defaults: the module becomes an empty string, the byte counts 0,
        // and the status and error codes 0, which then take the fallbacks below.
        val response =
            AiDownloadResponse(
                module = payload.getString(MODULE_KEY).orEmpty(),
                status = getDownloadStatus(payload.getInt(STATUS_KEY)),
                bytesDownloaded = payload.getLong(BYTES_DOWNLOADED_KEY),
                totalBytesToDownload = payload.getLong(TOTAL_BYTES_KEY),
                error = getDownloadError(payload.getInt(ERROR_CODE_KEY)),
            )
        onDownloadResponse.invoke(response)
    }

    @HardCouplingLogic
    private fun getDownloadStatus(statusCode: Int): AiDownloadStatus =
        when (statusCode) {
            // Example: a code of 62 gives INSTALLED, which makes the provider unbind. A code of 0,
            // or any unlisted code, falls to else and gives UNKNOWN, the same result as 71.
            PENDING_RESPONSE -> AiDownloadStatus.PENDING
            INSTALLING_RESPONSE -> AiDownloadStatus.INSTALLING
            INSTALLED_RESPONSE -> AiDownloadStatus.INSTALLED
            FAILED_RESPONSE -> AiDownloadStatus.FAILED
            UNKNOWN_RESPONSE -> AiDownloadStatus.UNKNOWN
            else -> AiDownloadStatus.UNKNOWN
        }

    /**
     * The first enum value whose code matches wins; an unmatched code gives UNKNOWN_ERROR.
     */
    private fun getDownloadError(errorCode: Int): AiDownloadError =
        AiDownloadError.values().firstOrNull { it.code == errorCode }
            ?: AiDownloadError.UNKNOWN_ERROR

    companion object {
        private const val MSG_DOWNLOAD_RESPONSE = 51
        private const val MODULE_KEY = "module"
        private const val STATUS_KEY = "download_status"
        private const val BYTES_DOWNLOADED_KEY = "bytes_downloaded"
        private const val TOTAL_BYTES_KEY = "total_bytes_to_download"
        private const val ERROR_CODE_KEY = "error_code"

        private const val PENDING_RESPONSE = 60
        private const val INSTALLING_RESPONSE = 61
        private const val INSTALLED_RESPONSE = 62
        private const val FAILED_RESPONSE = 70
        private const val UNKNOWN_RESPONSE = 71
    }
}
