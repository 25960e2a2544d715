package com.motorola.aicore.sdk.pkb.callback

import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

/**
 * Interface for handling the results of Personal Knowledge Base (PKB) operations.
 *
 * This callback provides mechanisms to handle successful outcomes, errors, and connection status
 * related to saving, retrieving, or clearing PKB data.
 */
interface PkbCallback {
    /**
     * Callback invoked when a PKB operation completes.
     *
     * @param response The output data returned from the PKB operation.
     */
    fun onResult(response: OutputData)

    /**
     * Handles errors encountered during a PKB operation.
     *
     * @param exception The exception that occurred.
     */
    fun onError(exception: Exception)

    /**
     * Callback invoked when the connection to the AI service is (re)established or fails.
     *
     * @param result The result of the connection binding process.
     */
    fun onBindResult(result: AIConnectionState)
}
