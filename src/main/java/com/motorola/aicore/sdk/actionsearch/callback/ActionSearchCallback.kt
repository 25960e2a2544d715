/*
 * Receives the outcomes of action-search calls: the binding state, OutputData results that may be
 * null, a possibly null Exception, language-code answers, and a permission request carrying an
 * Intent.
 */
package com.motorola.aicore.sdk.actionsearch.callback

import android.content.Intent
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

interface ActionSearchCallback {
    fun onBindResult(result: AIConnectionState)

    fun onPermissionRequest(permissionInfo: String, intent: Intent)

    fun onExecuteResult(result: OutputData?)

    fun onExecuteError(exception: Exception?)

    fun onAvailableLanguageCodes(languageCodes: List<String>)

    fun onIsLanguageCodeSupportedResult(isSupported: Boolean)

    fun onOutputByResult(result: OutputData?)

    fun onChooseOneFromList(result: OutputData?)
}
