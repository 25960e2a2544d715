/*
 * Receives summarization outcomes: the binding state, possibly null OutputData results, a
 * permission request with an Intent, the available language codes, a language-support answer, and
 * non-null exceptions.
 */
package com.motorola.aicore.sdk.summarization.callback

import android.content.Intent
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

interface SummarizationCallback {
    fun onBindResult(result: AIConnectionState)

    fun onSummarizationResult(result: OutputData?)

    fun onPermissionRequest(permissionInfo: String, intent: Intent)

    fun onAvailableLanguageCodes(languageCodes: List<String>)

    fun onIsLanguageCodeSupportedResult(isSupported: Boolean)

    fun onSummarizationError(exception: Exception)
}
