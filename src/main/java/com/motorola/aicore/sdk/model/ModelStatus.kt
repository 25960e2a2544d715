/*
 * Pairs a UseCase with the AiStatus reported for it.
 */
package com.motorola.aicore.sdk.model

data class ModelStatus(val useCase: UseCase, val status: AiStatus)
