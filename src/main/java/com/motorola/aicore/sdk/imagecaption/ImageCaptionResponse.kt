/*
 * Image caption response constants that extend the shared use case response types with an input
 * size failure and a safety failure group.
 */
package com.motorola.aicore.sdk.imagecaption

import com.motorola.aicore.sdk.model.UseCaseResponseImpl

object ImageCaptionResponse : UseCaseResponseImpl() {
    object Failure : UseCaseResponseImpl.Failure() {
        /**
         * The image input size is too big
         */
        val INPUT_IMAGE_BIG = "input_text_big"

        object Safety : UseCaseResponseImpl.Failure.Safety()
    }
}
