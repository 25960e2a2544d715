/*
 * Five states a module download can report, declared with FAILED first and INSTALLED last.
 */
package com.motorola.aicore.sdk.download.model

enum class AiDownloadStatus {
    FAILED,
    UNKNOWN,
    PENDING,
    INSTALLING,
    INSTALLED
}
