/*
 * Wraps a bound service connection so callers can request image generation, image-to-image
 * generation, language queries, meta info and usage data, with replies routed to one
 * ImageGenerationCallback. bindToService should run first: it stores the callback and subscribes
 * to the connection state stream, passing each state to onBindResult. Each request method draws a
 * new job id, packs its parameters as a JSON string inside an InputData, and sends it through the
 * connection's binder if that binder is alive; otherwise it schedules an error response after 200
 * ms. Every request method returns the job id so callers can match it to later replies. Replies
 * enter through onResult, which picks a handler by status string, and failures go through onError.
 * The identity fields stored by the token setter are shared state that is copied into the
 * generation and usage requests.
 */
package com.motorola.aicore.sdk.imagegeneration

import android.content.Context
import android.net.Uri
import android.util.Log
import android.util.Size
import com.motorola.aicore.apibridge.dataV1.BlobData
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.core.safety.scheduleErrorResponse
import com.motorola.aicore.sdk.imagegeneration.callback.ImageGenerationCallback
import com.motorola.aicore.sdk.imagegeneration.message.ImageGenerationMessagePreparing
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.provider.AiServiceDataProvider
import com.motorola.aicore.sdk.summarization.exception.EmptySummarizationLanguage
import io.reactivex.disposables.Disposable
import org.json.JSONObject

@Suppress("UNUSED")
class ImageGenerationModel(context : Context) {

    /**
     * Two status strings that onResult compares against reply status to route language replies,
     * plus the command name for image-to-image requests.
     */
    private companion object {
        const val IS_LANGUAGE_SUPPORTED_SUCCESS = "is_language_supported_success"
        const val GET_AVAILABLE_LANGUAGES_SUCCESS = "get_available_language_success"
        const val CMD_IMAGE_TO_IMAGE = "IMAGE_TO_IMAGE"
    }

    /**
     * Owns the service binding and exposes both the binder used for sending and the state stream
     * forwarded to the callback.
     */
    private val connection = AiCoreConnectionMessengerImpl(context)
    private val messagePreparing = ImageGenerationMessagePreparing()
    private val dataProvider = AiServiceDataProvider(context)
    /**
     * Stays null until bindToService runs; every delivery uses a safe call, so replies arriving
     * before binding or after the callback is cleared are dropped silently.
     */
    private var imageGenerationCallback: ImageGenerationCallback? = null
    /**
     * Kept so a later bind or unbind can dispose the earlier subscription.
     */
    private var connectObservable: Disposable? = null
    /**
     * Identity values default to empty strings and are sent as they are until the token setter
     * replaces them.
     */
    private var lenovoIdToken: String = ""
    private var lenovoRealmId: String = ""
    private var lenovoIdEmail: String = ""
    private var lenovoUserId: String = ""

    private var lenovoIdUsername: String = ""

    // Binding to the AI Core Service
    fun bindToService(callback: ImageGenerationCallback, instantLoad: Boolean = false, timeout: Int? = null) {
        imageGenerationCallback = callback
        connection.bindToService(UseCase.IMAGE_GENERATION.intent, instantLoad, timeout)
        // Disposing the previous subscription before resubscribing stops a second bind from
        // leaving the old callback receiving state changes as well.
        connectObservable?.dispose()
        connectObservable =
            connection.state
                .subscribe({
                    callback.onBindResult(it)
                }, { ex ->
                    Log.w(Logger.tag, "SDK Exception on subscribe: ${ex.message}")
                    // An error in the state stream is reported as the ERROR state rather than
                    // being rethrown.
                    callback.onBindResult(AIConnectionState.ERROR)
                })
    }

    // Unbinding from the AI Core Service
    fun unbindFromService() {
        // DISCONNECTED is reported directly because the subscription is disposed right afterwards,
        // so no later state change would reach the callback.
        imageGenerationCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        connectObservable?.dispose()
    }

    // Generating image
    fun generateImage(
        description: String,
        size: Size,
        resizeMode: String = "DISABLED",
        styleInstructions: String? = null,
        negativePrompt: String? = null,
        outputNumber: Int = 1,
        type: ImageGenerationType? = null
    ): Long {
        // A fresh job id per call lets the caller match this request to its reply.
        val jobId = dataProvider.newJobId
        val inputParams = JSONObject().apply {
            put("version", "1")
            put("description", description)
            // Size.toString gives width and height joined by "x", so a 512 by 768 size is sent as
            // "512x768".
            put("size", size.toString())
            put("lenovoIdToken", lenovoIdToken)
            put("lenovoRealmId", lenovoRealmId)
            put("lenovoIdEmail", lenovoIdEmail)
            put("lenovoIdUserName", lenovoIdUsername)
            put("lenovoUserId", lenovoUserId)
            put("resize", resizeMode)
            // Optional values are added only when non-null, so the key is absent from the JSON
            // rather than present with a null value.
            styleInstructions?.let { put("styleInstructions", it) }
            negativePrompt?.let { put("negativePrompt", it) }
            put("outputNumber",outputNumber)
            // The generation type is sent through getLowercaseName rather than its enum name.
            type?.let { put("imageGenerationType", it.getLowercaseName()) }
        }

        val data = InputData(
            cmd = "image",
            jobId = jobId,
            data = DataContainer(text = listOf(inputParams.toString()))
        )
        val messenger = connection.binder
        // The message is sent only when a messenger exists and its binder reports alive; a null
        // messenger or a dead binder takes the error branch.
        if (messenger != null && messenger.binder?.isBinderAlive() == true) {
            try {
                // getMessage attaches onResult and onError as the reply handlers for this job.
                connection.binder?.send(messagePreparing.getMessage(data, ::onResult, ::onError))
            } catch (ex: Exception) {
                // A send failure is not rethrown; it goes to scheduleErrorResponse with a 200 ms
                // delay, the state stream and the exception, and the caller still receives the job
                // id.
                scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, connection.state, ex)
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${messenger == null}, connection state = ${connection.state.value}, binder is alive = ${messenger?.binder?.isBinderAlive()}"
            )
            // Same delayed error path without an exception, used when no live binder is available.
            scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, connection.state)
        }
        return jobId
    }

    // Generating image from image
    fun generateImageFromImage(
        uri: Uri? = null,
        blob: BlobData? = null,
        mime: String? = null,
        byteArray: ByteArray? = null,
        size: Size,
        resizeMode: String = "DISABLED",
        styleInstructions: String? = null,
        negativePrompt: String? = null,
        outputNumber: Int = 1,
        imageGenerationType: ImageGenerationType? = null,
        userText: String? = null
    ): Long {
        val jobId = dataProvider.newJobId
        val inputParams = JSONObject().apply {
            put("version", "1")
            // The "mime" key only says how the image is carried: "uri" when a uri is given,
            // otherwise "blob", which also covers raw bytes.
            put("mime", if (uri != null) { "uri" } else { "blob" })
            put("size", size.toString())
            put("lenovoIdToken", lenovoIdToken)
            put("lenovoRealmId", lenovoRealmId)
            put("lenovoIdEmail", lenovoIdEmail)
            put("lenovoIdUserName", lenovoIdUsername)
            put("lenovoUserId", lenovoUserId)
            put("resize", resizeMode)
            styleInstructions?.let { put("styleInstructions", it) }
            negativePrompt?.let { put("negativePrompt", it) }
            userText?.let { put("userDescription", it) }
            put("outputNumber", outputNumber)
            imageGenerationType?.let {put("imageGenerationType", it.getLowercaseName())}
        }
        // A single input image is taken: uri first, then blob, then raw bytes.
        val inputData = if (uri != null) {
            DataContainer(uris = listOf(uri))
        }
        else if (blob != null) {
            DataContainer(blob = listOf(blob))
        }
        else if (mime != null && byteArray != null) {
            // Raw bytes are used only when both mime and byteArray are given, and are wrapped into
            // a BlobData.
            DataContainer(blob = listOf(BlobData(mime, byteArray)))
        }
        else {
            // Thrown synchronously before anything is sent, for example when byteArray is given
            // without mime; the job id already drawn is never returned.
            throw IllegalArgumentException("Both input data types are null")
        }
        // copy keeps the chosen image list and adds the JSON parameters as its text.
        val data = InputData(
            cmd = CMD_IMAGE_TO_IMAGE,
            jobId = jobId,
            data = inputData.copy(text = listOf(inputParams.toString())))
        val messenger = connection.binder
        if (messenger != null && messenger.binder?.isBinderAlive() == true) {
            try {
                connection.binder?.send(messagePreparing.getMessage(data, ::onResult, ::onError))
            } catch (ex: Exception) {
                scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, connection.state, ex)
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${messenger == null}, connection state = ${connection.state.value}, binder is alive = ${messenger?.binder?.isBinderAlive()}"
            )
            scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, connection.state)
        }
        return jobId
    }

    // Getting available language codes for image generation
    fun getAvailableLanguageCodes(): Long {
        // Sends no payload; a reply whose status matches the available-languages status string is
        // routed to onAvailableLanguagesResult.
        val jobId = dataProvider.newJobId
        val data = InputData(
            cmd = "GET_AVAILABLE_LANGUAGES",
            jobId = jobId
        )
        val messenger = connection.binder
        if (messenger != null && messenger.binder?.isBinderAlive() == true) {
            try {
                connection.binder?.send(messagePreparing.getMessage(data, ::onResult, ::onError))
            } catch (ex: Exception) {
                scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, connection.state, ex)
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${messenger == null}, connection state = ${connection.state.value}, binder is alive = ${messenger?.binder?.isBinderAlive()}"
            )
            scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, connection.state)
        }
        return jobId
    }

    // Checking if the given language code is supported
    fun isLanguageCodeSupported(languageCode: String): Long {
        val jobId = dataProvider.newJobId
        val inputParams = JSONObject().apply {
            // The single code travels as JSON text, and the reply is parsed by
            // onIsLanguageSupportedResult.
            put("languageCode", languageCode)
        }
        val data = InputData(
            cmd = "IS_LANGUAGE_SUPPORTED", jobId = jobId,
            data = DataContainer(text = listOf(inputParams.toString()))
        )
        val messenger = connection.binder
        if (messenger != null && messenger.binder?.isBinderAlive() == true) {
            try {
                connection.binder?.send(messagePreparing.getMessage(data, ::onResult, ::onError))
            } catch (ex: Exception) {
                scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, connection.state, ex)
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${messenger == null}, connection state = ${connection.state.value}, binder is alive = ${messenger?.binder?.isBinderAlive()}"
            )
            scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, connection.state)
        }
        return jobId
    }

    // Getting model status
    fun getStatus(): AiStatus = dataProvider.getModelStatus(UseCase.IMAGE_GENERATION).status

    // Getting model version
    fun getVersion(): String = dataProvider.getUseCaseInfo(UseCase.IMAGE_GENERATION).version

    // Getting version and other usefull data
    fun getMetaInfo(): Long {
        // An empty text list is sent; the reply goes to onImageGenerationResult unless its status
        // matches one of the language status strings.
        val jobId = dataProvider.newJobId
        val data = InputData(
            cmd = "GET_METAINFO",
            jobId = jobId,
            data = DataContainer(text = listOf())
        )
        val messenger = connection.binder
        if (messenger != null && messenger.binder?.isBinderAlive() == true) {
            try {
                connection.binder?.send(messagePreparing.getMessage(data, ::onResult, ::onError))
            } catch (ex: Exception) {
                scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, connection.state, ex)
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${messenger == null}, connection state = ${connection.state.value}, binder is alive = ${messenger?.binder?.isBinderAlive()}"
            )
            scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, connection.state)
        }
        return jobId
    }

    // Passing Lenovo ID token if you have one obtained in your client
    fun setLenovoIdToken(token: String, realmId: String, email: String,
                         userName: String? = null, lenovoUserId: String? = null
    ) {
        // Only requests built after this call carry the new values; requests already sent keep
        // whatever values they held when they were built.
        lenovoIdToken = token
        lenovoRealmId = realmId
        lenovoIdEmail = email
        // A null user name or user id is stored as an empty string, so the JSON key is still sent.
        lenovoIdUsername = userName.orEmpty()
        this.lenovoUserId = lenovoUserId.orEmpty()
    }

    // Checking if the user login is required
    fun isLoginRequired(): Boolean =dataProvider.getUseCaseInfo(UseCase.IMAGE_GENERATION).loginRequired

    // Getting model usage information
    fun getUsageInformation(): Long {
        // Carries only the version and identity fields, with no description or image.
        val jobId = dataProvider.newJobId
        val inputParams = JSONObject().apply {
            put("version", "1")
            put("lenovoIdToken", lenovoIdToken)
            put("lenovoRealmId", lenovoRealmId)
            put("lenovoIdEmail", lenovoIdEmail)
            put("lenovoIdUserName", lenovoIdUsername)
            put("lenovoUserId", lenovoUserId)
        }
        val data = InputData(
            cmd = "GET_USECASE_USAGE",
            jobId = jobId,
            data = DataContainer(text = listOf(inputParams.toString()))
        )
        val messenger = connection.binder
        if (messenger != null && messenger.binder?.isBinderAlive() == true) {
            try {
                connection.binder?.send(messagePreparing.getMessage(data, ::onResult, ::onError))
            } catch (ex: Exception) {
                scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, connection.state, ex)
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${messenger == null}, connection state = ${connection.state.value}, binder is alive = ${messenger?.binder?.isBinderAlive()}"
            )
            scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, connection.state)
        }
        return jobId
    }

    // Internal method: processing and checking the result
    private fun onResult(result: OutputData?) {
        // A null result has a null status, falls to the else branch and reaches
        // onImageGenerationResult as null.
        when (result?.status) {
            GET_AVAILABLE_LANGUAGES_SUCCESS -> onAvailableLanguagesResult(result)
            IS_LANGUAGE_SUPPORTED_SUCCESS -> onIsLanguageSupportedResult(result)
            else -> imageGenerationCallback?.onImageGenerationResult(result)
        }
    }

    // Internal method: processing and checking the result from getAvailableLanguageCodes()
    private fun onAvailableLanguagesResult(result: OutputData?) {
        // A null result, null data or null text is treated as an empty list, and an empty list is
        // reported through onError instead of onAvailableLanguageCodes.
        val availableLanguageCodes = result?.data?.text ?: emptyList()
        if (Logger.DEBUG) Log.d(Logger.tag, "Available Languages: ${availableLanguageCodes.toList()}")
        if (availableLanguageCodes.isNotEmpty()) {
            imageGenerationCallback?.onAvailableLanguageCodes(availableLanguageCodes)
        }
        else {
            onError(EmptySummarizationLanguage())
        }
    }

    // Internal method: processing and checking the result from isLanguageCodeSupported()
    private fun onIsLanguageSupportedResult(result: OutputData?) {
        var res: Boolean = false
        try {
            // toBoolean on a nullable String is true only for "true" in any case, so "TRUE" gives
            // true while "yes" or null gives false. first() throws on an empty list; the catch
            // below keeps res false.
            res = result?.data?.text?.first().toBoolean()
        } catch (ex: Exception) {
            // intentionally blank
        }
        imageGenerationCallback?.onIsLanguageCodeSupportedResult(res)
    }

    // Internal method: processing of possible issues
    private fun onError(exception: Exception) {
        // Every failure, including the empty-language case and scheduled error responses, reaches
        // the caller through onImageGenerationError.
        imageGenerationCallback?.onImageGenerationError(exception)
    }
}
