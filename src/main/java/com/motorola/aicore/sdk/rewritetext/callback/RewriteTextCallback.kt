package com.motorola.aicore.sdk.rewritetext.callback

import android.content.Intent
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

/**
 * An interface for handling the response and errors from the rewrite text use case.
 *
 */
interface RewriteTextCallback {
    /**
     * Called when the result of processing RewriteTextInput is available.
     */
    fun onResult(result: OutputData?)

    /**
     * Called when an error occurs during the rewriting process.
     */
    fun onRewriteTextError(exception: Exception)

    /**
     * Called when the binding with AICore is established or rejected.
     */
    fun onBindResult(result: AIConnectionState)

    /**
     * Called when AIcore needs more permissions to continue processing the task
     */
    fun onPermissionRequest(permissionInfo: String, intent: Intent)
}
