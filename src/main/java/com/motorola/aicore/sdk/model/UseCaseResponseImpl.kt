/*
 * Groups the string codes of a use case response: top-level status values, failure reasons with a
 * nested group of safety categories, approval kinds and local model availability states.
 */
package com.motorola.aicore.sdk.model

import androidx.annotation.Keep

@Suppress(
    "unused",
    "UnusedPrivateMember",
    "MemberVisibilityCanBePrivate",
    "ConstPropertyName",
)
@Keep
open class UseCaseResponseImpl {
    /**
     * Failure reasons; the string values do not always match the property names, for example
     * INTERNET is "failed_connectivity" and QUOTA_LIMIT is "quota_used_up".
     */
    open class Failure {
        /**
         * Content-safety categories, each value being its property name in lower case.
         */
        open class Safety {
            @Keep val HARMFUL: String = "harmful"
            @Keep val SENSITIVE: String = "sensitive"
            @Keep val SEXUALLY_EXPLICIT: String = "sexually_explicit"
            @Keep val HATE: String = "hate"
            @Keep val HARASSMENT: String = "harassment"
            @Keep val DANGEROUS: String = "dangerous"
            @Keep val TOXIC: String = "toxic"
            @Keep val CHILDREN: String = "children"
            @Keep val VIOLENCE: String = "violence"
            @Keep val VULGAR: String = "vulgar"
            @Keep val CELEBRITY: String = "celebrity"
            @Keep val OTHER: String = "other"
        }

        @Keep val NOT_AVAILABLE: String = "not_available"
        @Keep val INTERNET: String = "failed_connectivity"
        @Keep val AUTHENTICATION: String = "failed_authentication"
        @Keep val INPUT: String = "failed_input_invalid"
        @Keep val OUTPUT: String = "failed_output_invalid"
        @Keep val LIMIT: String = "failed_limit"
        @Keep val INPUT_CONTENT_SAFETY: String = "failed_input_safety"
        @Keep val NOT_ENOUGH_SPACE = "not_enough_space"
        @Keep val LANGUAGE_NOT_AVAILABLE = "language_not_available"
        @Keep val INPUT_TEXT_SMALL = "input_text_small"
        @Keep val INPUT_TEXT_BIG = "input_text_big"
        @Keep val ACCOUNT_FORBIDDEN = "account_forbidden"
        @Keep val QUOTA_LIMIT = "quota_used_up"
        @Keep val BINDING = "binding"
    }

    @Keep
    open class ApprovalType {
        @Keep val PERMISSION_REQUEST: String = "permission_request"
        @Keep val INTERNAL_PERMISSION_REQUEST: String = "internal_permission_request"
        @Keep val ACTION_APPROVAL_REQUEST: String = "action_approval_request"
    }

    /**
     * Top-level status values; these sit directly on UseCaseResponseImpl rather than in a nested
     * class.
     */
    @Keep val USER_APPROVAL_NEEDED: String = "user_approval_needed"
    @Keep val UPDATE_PROGRESS: String = "update_progress"
    @Keep val IN_PROGRESS: String = "in_progress"
    @Keep val COMPLETE: String = "complete"
    @Keep val USER_CANCELED: String = "user_canceled"
    @Keep val FAILED: String = "failed"
    @Keep val USAGE_COMPLETE = "usage_information_ready"

    // Availability states of local models
    open class LocalModelAvailability {
        @Keep val NOT_SUPPORTED = "not_supported"
        @Keep val NOT_DOWNLOADED = "not_downloaded"
        @Keep val DOWNLOADING = "downloading"
        val AVAILABLE = "available"
    }
}
