package com.motorola.aicore.sdk.core.log

import android.os.Build

import java.util.regex.Pattern

/**
 * Logger helper.
 */
object Logger {

    /**
     * Only a build whose tags include "release-keys" and neither "intcfg" nor "bldfcfg" counts as
     * a product build; DEBUG is true for every other build.
     */
    private val isProductBuild = with(Build.TAGS) {
        contains("release-keys") && !contains("intcfg") && !contains("bldfcfg")
    }
    val DEBUG = !isProductBuild

    private val ANONYMOUS_CLASS_PATTERN = Pattern.compile("(\\$\\d+)+$")

    /**
     * Retrieve the TAG for the log.
     *
     * @return the TAG that should be used for the logger.
     */
    val tag: String
        get() = if (DEBUG) {
            // Index 3 reaches the frame that called getTag; calling through an extra wrapper would
            // shift it and tag the wrong class.
            val stackTraceElement = Thread.currentThread().stackTrace[CLASS_STACK_INDEX]
            // Example: "com.x.Foo$1$2" becomes "com.x.Foo", then "Foo", then "AiCSDK.Foo". Named
            // inner classes such as "Foo$Bar" keep their suffix.
            var tag = stackTraceElement.className.let {
                // In case it's an anonymous class, remove the trailing "$1$2" portion
                val matcher = ANONYMOUS_CLASS_PATTERN.matcher(it)
                if (matcher.find()) {
                    matcher.replaceAll("")
                } else {
                    it
                }
            }.let {
                // Then remove the package name
                val lastDotIndex = it.lastIndexOf('.')
                // With no dot, lastIndexOf gives -1 and the whole name is kept.
                it.substring(lastDotIndex + 1)
            }.let {
                // Finally, add the SDK prefix to the tag
                TAG_PREFIX + it
            }
            tag
        } else {
            // Product builds skip the stack walk and always use one fixed tag.
            DEFAULT_TAG
        }

    private const val CLASS_STACK_INDEX = 3
    private const val DEFAULT_TAG = "MotoAiCoreSDK"
    private const val TAG_PREFIX = "AiCSDK."
}
