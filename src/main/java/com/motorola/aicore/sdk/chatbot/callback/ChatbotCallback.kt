/*
 * Receives chatbot outcomes: the binding state, non-null OutputData results, a permission request
 * with an Intent, and non-null exceptions.
 */
package com.motorola.aicore.sdk.chatbot.callback

import android.content.Intent
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

interface ChatbotCallback {
    fun onBindResult(result: AIConnectionState)

    fun onChatbotResult(result: OutputData)

    fun onPermissionRequest(permissionInfo: String, intent: Intent)

    fun onChatbotError(exception: Exception)
}
