/*
 * Download error kinds, each tied to an internal integer code; NO_ERROR is 0.
 */
package com.motorola.aicore.sdk.download.model

enum class AiDownloadError(internal val code: Int) {

    NETWORK_ERROR(-6),
    INSUFFICIENT_STORAGE(-10),
    NO_ERROR(0),
    UNKNOWN_ERROR(-1000)
}
