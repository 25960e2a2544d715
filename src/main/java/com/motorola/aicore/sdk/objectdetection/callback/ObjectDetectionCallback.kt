package com.motorola.aicore.sdk.objectdetection.callback

import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

/**
 * Callback interface for handling Object Detection operations.
 *
 * Delivers the result or error of an Object Detection request.
 */
interface ObjectDetectionCallback {
    /**
     * Called when an Object Detection operation succeeds.
     *
     * @param result Object detection result
     */
    fun onObjectDetectionResult(result: OutputData?)

    /**
     * Called when an Object Detection operation fails.
     *
     * @param exception The exception describing the error
     */
    fun onObjectDetectionError(exception: java.lang.Exception)

    /**
     * Callback invoked when the connection to the AI service is (re)established or fails.
     *
     * @param result The result of the connection binding process.
     */
    fun onBindResult(result: AIConnectionState)
}
