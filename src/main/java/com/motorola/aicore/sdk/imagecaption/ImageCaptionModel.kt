/*
 * Gives app code access to the AI core service's image-caption use case over a bound messenger
 * connection. The caller binds first with a callback. Each request (caption from a URI or raw
 * bytes, available languages, usage information) gets a fresh job id, which is returned right
 * away. Replies come back later through onResult and onError, which pass them to the stored
 * callback. Identity values stored by setLenovoIdToken are copied into the JSON parameters of
 * every later caption or usage request. If no live binder is present, or sending throws, an error
 * response is scheduled with a 200 ms delay instead.
 */
package com.motorola.aicore.sdk.imagecaption

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.motorola.aicore.apibridge.dataV1.BlobData
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.core.safety.scheduleErrorResponse
import com.motorola.aicore.sdk.imagecaption.callback.ImageCaptionCallback
import com.motorola.aicore.sdk.imagecaption.message.ImageCaptionMessagePreparing
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.provider.AiServiceDataProvider
import com.motorola.aicore.sdk.summarization.exception.EmptySummarizationLanguage
import io.reactivex.disposables.Disposable
import org.json.JSONException
import org.json.JSONObject

class ImageCaptionModel(private val context: Context) {
    /**
     * Set by bindToService and never cleared. Until it is set, results and errors are dropped
     * because every use goes through a safe call.
     */
    private var imageCaptionCallback: ImageCaptionCallback? = null
    private val connection: AiCoreConnectionMessengerImpl
    private val messagePreparing: ImageCaptionMessagePreparing
    /**
     * Subscription to the connection state stream. It is disposed before each new subscription so
     * repeated binds do not stack up listeners.
     */
    private var connectObservable: Disposable? = null
    private val dataProvider: AiServiceDataProvider

    /**
     * These start empty and are sent as they are in request parameters until setLenovoIdToken
     * replaces them.
     */
    private var lenovoIdToken = ""
    private var lenovoRealmId = ""
    private var lenovoIdEmail = ""

    init {
        connection = AiCoreConnectionMessengerImpl(context)
        messagePreparing = ImageCaptionMessagePreparing()
        dataProvider = AiServiceDataProvider(context)
    }

    fun bindToService(
        callback: ImageCaptionCallback,
        instantLoad: Boolean = false,
        timeout: Int? = null
    ) {
        imageCaptionCallback = callback
        connection.bindToService(UseCase.IMAGE_CAPTION.intent, instantLoad, timeout)
        // Disposes the old subscription only after the new bind has started. From then on, state
        // changes go to the newest callback only.
        connectObservable?.dispose()
        connectObservable = connection.state
            .subscribe({ state ->
                callback.onBindResult(state)
            }, { e ->
                Log.w(Logger.tag, "SDK Exception on subscribe: ${e.message}")
                // An error in the state stream itself is reported as an ERROR bind result instead
                // of being thrown.
                callback.onBindResult(AIConnectionState.ERROR)
            })
    }

    fun unbindFromService() {
        // The callback hears DISCONNECTED before the unbind starts. It is not cleared, so late
        // replies can still reach it.
        imageCaptionCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        connectObservable?.dispose()
    }

    fun generateTextFromImage(uri: Uri, language: String, internalMetadata: String = "") =
        run {
            // Grants read access on the URI to the service package before the request goes out, so
            // the service can open the image.
            context.grantUriPermission(
                "com.motorola.aicore",
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            generateText(
                uri = uri,
                language = language,
                internalMetadata = internalMetadata
            )
        }

    fun generateTextFromImage(
        mime: String,
        byteArray: ByteArray,
        language: String,
        internalMetadata: String = ""
    ) = generateText(
        blob = BlobData(mime, byteArray),
        language = language,
        internalMetadata = internalMetadata
    )

    /**
     * Shared body of both generateTextFromImage overloads. Each public overload supplies exactly
     * one of uri and blob.
     */
    private fun generateText(
        uri: Uri? = null,
        blob: BlobData? = null,
        language: String,
        internalMetadata: String
    ): Long {
        // The same id goes into the request and is returned, so callers can match the later
        // callback to this call.
        val jobId = dataProvider.getNewJobId()
        val params = JSONObject().apply {
            put("version", "1")
            // Tells the service which container field holds the image. This matches the when
            // below, which also checks uri first.
            put("type", if (uri != null) "uri" else "blob")
            put("language", language)
            put("internalMetadata", internalMetadata)
            put("lenovoIdToken",  lenovoIdToken)
            put("lenovoRealmId", lenovoRealmId)
            put("lenovoIdEmail", lenovoIdEmail)
        }
        // If both inputs were given, the URI would be used and the blob ignored. If neither is
        // given, the method throws before anything is sent.
        val dataContainer = when {
            uri != null -> DataContainer(
                uris = listOf(uri)
            )
            blob != null -> DataContainer(
                blob = listOf(blob)
            )
            else -> throw java.lang.IllegalArgumentException("both input data types are null")
        }
        // The parameter JSON travels as the single text entry next to the image, added by copy so
        // the image field stays unchanged.
        val inputData = InputData("IMAGE_TO_TEXT",
                                  jobId,
                                  dataContainer.copy(text = listOf(params.toString())))
        // Sending needs the messenger, its IBinder, and a live binder. If any is missing, the job
        // is not sent and is instead handed to scheduleErrorResponse with no exception.
        if (connection.binder == null || connection.binder?.binder == null || !connection.binder!!.binder!!.isBinderAlive) {
            Log.w(Logger.tag,"SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${connection.binder == null}, connection state = ${connection.state.value}, binder is alive = ${connection.binder?.binder?.isBinderAlive}")
            scheduleErrorResponse(
                jobId,
                ::onResult,
                200L,
                ::onError,
                connection.state,
                null
            )
        } else {
            try {
                // The reply handlers are bound into the message. An exception while building or
                // sending the message takes the same scheduled-error path, with the exception
                // attached.
                connection.binder?.send(messagePreparing.getMessage(inputData, ::onResult, ::onError))
            } catch (e: Exception) {
                scheduleErrorResponse(
                    jobId,
                    ::onResult,
                    200L,
                    ::onError,
                    connection.state,
                    e
                )
            }
        }
        return jobId
    }

    /**
     * A null output, null data or an empty list all count as no languages and are reported as an
     * error, not as an empty success.
     */
    private fun onAvailableLanguagesResult(outputData: OutputData?) {
        val languages = outputData?.data?.text ?: listOf()
        if (Logger.DEBUG) Log.d(Logger.tag, "Available Languages: ${languages.toList()}")
        if (languages.isNotEmpty()) {
            imageCaptionCallback?.onAvailableLanguageCodes(languages)
        } else {
            onError(EmptySummarizationLanguage())
        }
    }

    fun getAvailableLanguageCodes(): Long {
        val jobId = dataProvider.getNewJobId()
        // A bare request carrying only the operation name and job id, with no parameters or data
        // container.
        val input = InputData("GET_AVAILABLE_LANGUAGES", jobId)
        if (connection.binder == null || connection.binder?.binder == null || !connection.binder!!.binder!!.isBinderAlive) {
            Log.w(Logger.tag,"SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${connection.binder == null}, connection state = ${connection.state.value}, binder is alive = ${connection.binder?.binder?.isBinderAlive}")
            scheduleErrorResponse(
                jobId,
                ::onResult,
                200L,
                ::onError,
                connection.state,
                null
            )
        } else {
            try {
                connection.binder?.send(messagePreparing.getMessage(input, ::onResult, ::onError))
            } catch (e: Exception) {
                scheduleErrorResponse(
                    jobId,
                    ::onResult,
                    200L,
                    ::onError,
                    connection.state,
                    e
                )
            }
        }
        return jobId
    }

    /**
     * Single entry point for all replies, from caption, language and usage requests alike.
     */
    private fun onResult(result: OutputData?) {
        // Only an exact status match counts as a language reply. Everything else goes to
        // onImageCaptionResult, including usage replies and a null result.
        if (result?.status == GET_AVAILABLE_LANGUAGES_SUCCESS) {
            onAvailableLanguagesResult(result)
        } else {
            imageCaptionCallback?.onImageCaptionResult(result)
        }
    }

    /**
     * All failures, including those from language and usage requests, arrive at the callback as
     * image-caption errors.
     */
    private fun onError(exception: Exception?) {
        imageCaptionCallback?.onImageCaptionError(exception)
    }

    /**
     * Answered synchronously by the data provider, not through the service connection or the
     * callback.
     */
    fun getStatus(): AiStatus {
        return dataProvider.getModelStatus(UseCase.IMAGE_CAPTION).status
    }

    fun getVersion(): String {
        return dataProvider.getUseCaseInfo(UseCase.IMAGE_CAPTION).version
    }

    /**
     * Takes effect only for requests built after this call. Jobs already sent keep the values they
     * were sent with.
     */
    fun setLenovoIdToken(
        token: String,
        realmId: String,
        email: String
    ) {
        this.lenovoIdToken = token
        this.lenovoRealmId = realmId
        this.lenovoIdEmail = email
    }

    fun isLoginRequired(): Boolean {
        return dataProvider.getUseCaseInfo(UseCase.IMAGE_CAPTION).loginRequired
    }

    /**
     * The parameters are built the same way as for captions but without language or type. The
     * reply comes back through onImageCaptionResult.
     */
    @Throws(JSONException::class)
    fun getUsageInformation(): Long {
        val jobId = dataProvider.getNewJobId()
        val params = JSONObject().apply {
            put("version", "1")
            put("lenovoIdToken", lenovoIdToken)
            put("lenovoRealmId", lenovoRealmId)
            put("lenovoIdEmail", lenovoIdEmail)
        }
        val input = InputData("GET_USECASE_USAGE", jobId,
            DataContainer(text = listOf(params.toString())))
        if (connection.binder == null || connection.binder?.binder == null || !connection.binder!!.binder!!.isBinderAlive) {
            Log.w(Logger.tag,"SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${connection.binder == null}, connection state = ${connection.state.value}, binder is alive = ${connection.binder?.binder?.isBinderAlive}")
            scheduleErrorResponse(
                jobId,
                ::onResult,
                200L,
                ::onError,
                connection.state,
                null
            )
        } else {
            try {
                connection.binder?.send(messagePreparing.getMessage(input, ::onResult, ::onError))
            } catch (e: Exception) {
                scheduleErrorResponse(
                    jobId,
                    ::onResult,
                    200L,
                    ::onError,
                    connection.state,
                    e
                )
            }
        }
        return jobId
    }

    private companion object {
        /**
         * Status string that onResult compares against to pick out available-language replies.
         */
        @Deprecated("")
        const val GET_AVAILABLE_LANGUAGES_SUCCESS = "get_available_language_success"
    }

}
