package com.motorola.actioncore.api

/**
 * The result of an app action for the user: a hint to show, a description, and what to speak.
 */
class InvokeResultDataV1 {
    var textHint: String? = null
    var description: String? = null
    var textTts: String? = null
}
