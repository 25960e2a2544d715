package com.motorola.aicore.sdk.propertygraphindex.callback

import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

/**
 * Receives Property Graph Index results, errors and connection binding state. The interface gives
 * no default bodies, so implementers must handle all three.
 */
interface PropertyGraphIndexCallback {
    /**
     * Called when a Property Graph Index operation succeeds.
     *
     * @param result Property graph index building result
     */
    fun onPropertyGraphIndexResult(result: OutputData)

    /**
     * Called when a Property Graph Index operation fails.
     *
     * @param exception The exception describing the error
     */
    fun onPropertyGraphIndexError(exception: Exception)

    /**
     * Callback invoked when the connection to the AI service is (re)established or fails.
     *
     * @param result The result of the connection binding process.
     */
    fun onBindResult(result: AIConnectionState)
}
