/*
 * Receives connection state changes and the asynchronous image search results or errors.
 */
package com.motorola.aicore.sdk.nlimagesearch.callback

import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

public interface NLImageSearchCallback {
    public fun onBindResult(result: AIConnectionState)

    /**
     * The result is null when the reply bundle holds no output data.
     */
    public fun onNLImageSearchResult(result: OutputData?)

    public fun onNLImageSearchError(exception: Exception)
}
