package com.motorola.aicore.sdk.rewritetext

import com.motorola.aicore.sdk.model.UseCaseResponseImpl

/**
 * Object related to the result of rewrite text use case
 */
object RewriteTextResponse: UseCaseResponseImpl() {

    /**
     * These reasons are plain strings naming the unsupported rewrite option: style, length or
     * type. Changing a value changes the text callers compare against.
     */
    object Failure : UseCaseResponseImpl.Failure() {
        /**
         * The invocation failed because the style provided is not supported in the rewrite options
         */
        val STYLE_NOT_SUPPORTED = "style_not_supported"

        /**
         * The invocation failed because the length provided is not supported in the rewrite options
         */
        val LENGTH_NOT_SUPPORTED = "length_not_supported"

        /**
         * The invocation failed because the type provided is not supported in the rewrite options
         */
        val TYPE_NOT_SUPPORTED = "type_not_supported"
    }
}
