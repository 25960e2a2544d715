package com.motorola.aicore.sdk.magicplaylist.callback

import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

/**
 * Callback interface used to report asynchronous results and errors
 * from the Magic Playlist model.
 *
 * Implementations should perform lightweight work or delegate heavy processing to another thread.
 */
interface MagicPlaylistCallback {

    /**
     * Reports the connection state reached when binding to the service, separately from the
     * per-request result and error callbacks.
     */
    fun onBindResult(result: AIConnectionState)

    /**
     * Called when a processing result is available.
     *
     * @param result The [OutputData] produced by the model from the corresponding request.
     */
    fun onMagicPlaylistResult(result: OutputData?)

    /**
     * Called when processing fails or cannot be completed.
     *
     * @param exception Exception describing the error.
     */
    fun onMagicPlaylistError(exception: Exception)
}
