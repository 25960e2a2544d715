/*
 * Declares singleton response types for this use case, with nested Failure and Safety objects
 * mirroring the shared base hierarchy.
 */
package com.motorola.aicore.sdk.magicplaylist

import com.motorola.aicore.sdk.model.UseCaseResponseImpl

object MagicPlaylistResponse: UseCaseResponseImpl() {

    object Failure: UseCaseResponseImpl.Failure() {

        object Safety: UseCaseResponseImpl.Failure.Safety()

    }
}
