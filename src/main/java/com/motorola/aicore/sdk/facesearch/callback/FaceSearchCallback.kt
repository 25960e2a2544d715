package com.motorola.aicore.sdk.facesearch.callback

import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

/**
 * Callback interface for Face Search operations.
 */
interface FaceSearchCallback {

    /**
     * Called when the Face Search binding result is available.
     *
     * @param result The [AIConnectionState] indicating whether the
     *   binding was successful or failed.
     */
    fun onBindResult(result: AIConnectionState)

    /**
     * Called when a Face Search operation completes successfully.
     *
     * @param result The [OutputData] returned by the operation.
     */
    fun onFaceSearchResult(result: OutputData?)

    /**
     * Called when a Face Search operation encounters an error.
     *
     * @param exception The exception that occurred during the operation.
     */
    fun onFaceSearchError(exception: Exception)
}
