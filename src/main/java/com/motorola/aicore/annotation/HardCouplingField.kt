package com.motorola.aicore.annotation

/**
 * Marks a value that must match the AI service's side of the protocol.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class HardCouplingField
