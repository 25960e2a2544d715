package com.motorola.aicore.sdk.imagegeneration.callback

import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

/**
 * Callback interface for receiving results from the IMAGE_GENERATION client.
 *
 * This interface defines the callbacks that a client application will receive after interacting
 * with the IMAGE_GENERATION component. Implement this interface to handle various events and results.
 *
 */
interface ImageGenerationCallback  {
    /**
     * Called with the result of binding to the IMAGE_GENERATION component.
     *
     * @param result The [AIConnectionState] of the connection.
     */
    fun onBindResult(result: AIConnectionState)

    /**
     * Called when an image has been generated successfully.
     *
     * @param result The [OutputData] describing the generated image(s).
     */
    fun onImageGenerationResult(result: OutputData?)

    /**
     * Called with the result of checking whether a language code is supported by the image generation engine.
     *
     * @param result `true` if the language is supported, `false` otherwise.
     */
    fun onIsLanguageCodeSupportedResult(result: Boolean)

    /**
     * Called when the list of available language codes has been retrieved.
     *
     * @param result The list of available language codes.
     */
    fun onAvailableLanguageCodes(result: List<String>)

    /**
     * Called when an error occurs during image generation.
     *
     * @param exception The [Exception] representing the error.
     */
    fun onImageGenerationError(exception: Exception)
}
