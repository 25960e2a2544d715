package com.motorola.aicore.sdk.imagecaption.callback

import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

/**
 * ImageCaptionCallback interface is responsible for handling the success and error responses
 * from the request of ImageCaption requests.
 */
interface ImageCaptionCallback {
    /**
     * This function will be called if the caption request is successful. It returns
     * the result of the image caption [OutputData].
     *
     * @param result The result of the image caption [OutputData].
     */
    fun onImageCaptionResult(result: OutputData?)
    /**
     * Callback invoked when retrieving the available language codes.
     *
     * @param result List language codes.
     */
    fun onAvailableLanguageCodes(result: List<String>)
    /**
     * Callback invoked with the service connection state.
     *
     * @param result connection state.
     */
    fun onBindResult(result: AIConnectionState)
    /**
     * This function will be called if the caption request is not successful. It returns
     * the cause of the error as an exception.
     *
     * @param exception The cause of the error.
     */
    fun onImageCaptionError(exception: Exception?)
}
