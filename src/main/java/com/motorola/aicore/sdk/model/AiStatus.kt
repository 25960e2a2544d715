/*
 * Closed set of availability states for an AI feature; only Incompatible carries data, the
 * CompatibilityIssue behind it.
 */
package com.motorola.aicore.sdk.model

import com.motorola.aicore.compatibility.model.CompatibilityIssue

sealed class AiStatus {
    object Available : AiStatus()

    object Uninstalled : AiStatus()

    object Unavailable : AiStatus()

    object Downloading : AiStatus()

    object ServiceUnavailable : AiStatus()

    data class Incompatible(val issue: CompatibilityIssue) : AiStatus()

    object Unknown : AiStatus()
}
