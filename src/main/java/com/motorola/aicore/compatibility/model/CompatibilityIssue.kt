package com.motorola.aicore.compatibility.model

import com.motorola.aicore.sdk.model.UseCase

/**
 * The installed AI service is older than the [useCase] needs.
 */
data class CompatibilityIssue(
    val useCase: UseCase,
    val minSupportedVersionCode: Long,
    val serviceVersionCode: Long,
)
