/*
 * Singleton of UseCaseResponseImpl, with a nested Failure singleton of
 * UseCaseResponseImpl.Failure.
 */
package com.motorola.aicore.sdk.model

object UseCaseResponse : UseCaseResponseImpl() {
    object Failure : UseCaseResponseImpl.Failure()
}
