/*
 * Callbacks for a global search client: a possibly null search result, a permission request with
 * its intent, the connection bind state, and errors.
 */
package com.motorola.aicore.sdk.globalsearch.callback

import android.content.Intent
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

interface GlobalSearchBrokerCallback {
    fun onGlobalSearchResult(result: OutputData?)
    fun onPermissionRequest(permissionInfo: String, intent: Intent)
    fun onBindResult(result: AIConnectionState)
    fun onGlobalSearchError(exception: Exception)
}
