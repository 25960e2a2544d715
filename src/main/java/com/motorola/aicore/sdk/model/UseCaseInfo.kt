/*
 * Describes a use case; version falls back to "unknown" and login to not required.
 */
package com.motorola.aicore.sdk.model

data class UseCaseInfo(
    val useCase: UseCase,
    val version: String = "unknown",
    val loginRequired: Boolean = false,
)
