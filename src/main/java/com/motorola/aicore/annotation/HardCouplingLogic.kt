package com.motorola.aicore.annotation

/**
 * Marks logic that must match the AI service's side of the protocol.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION)
annotation class HardCouplingLogic
