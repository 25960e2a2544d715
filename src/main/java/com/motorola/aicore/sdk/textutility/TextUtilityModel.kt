/*
 * Wraps each text-utility request (speech synthesis, transcription, translation, language
 * identification, model download and their supported-parameter queries) as a message for a bound
 * AI service and reports results and errors back through a single TextUtilityCallback.
 * bindToService must come first: it stores the callback that onResult and onError forward to, and
 * it subscribes that callback to connection-state changes. Every request method follows the same
 * path: take a fresh job id from the data provider, build a JSON parameter string, wrap it in
 * InputData under an operation name, prepare a message bound to onResult and onError, and send it
 * through the connection's binder. When the binder is missing, dead or throws on send, the failure
 * is handed to scheduleErrorResponse instead, so the caller still receives the job id and learns
 * of the error through the callback.
 */
package com.motorola.aicore.sdk.textutility

import android.content.Context
import android.util.Log

import com.motorola.aicore.apibridge.dataV1.BlobData
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.core.safety.scheduleErrorResponse
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.provider.AiServiceDataProvider
import com.motorola.aicore.sdk.textutility.callback.TextUtilityCallback
import com.motorola.aicore.sdk.textutility.message.TextUtilityMessagePreparing

import io.reactivex.disposables.Disposable

import org.json.JSONObject

/**
 * Keep one instance per client, because the callback, the state subscription and the identity
 * values are all instance state that every request shares.
 */
class TextUtilityModel(
        context: Context,
) {

    /**
     * Owns the binding and exposes both the binder used for sending and the observable state that
     * is logged and passed to scheduleErrorResponse.
     */
    private val connection = AiCoreConnectionMessengerImpl(context)
    private val messagePreparing = TextUtilityMessagePreparing()
    /**
     * Supplies a new job id for each request and answers the synchronous status and login queries.
     */
    private val dataProvider = AiServiceDataProvider(context)
    /**
     * Stays null until bindToService runs, so any result or error that arrives before then is
     * dropped.
     */
    private var textUtilityCallback: TextUtilityCallback? = null
    /**
     * Holds the current state subscription so that a rebind or an unbind can dispose it.
     */
    private var connectObservable: Disposable? = null
    /**
     * These three values are read when each request is built, so setLenovoIdToken only affects
     * requests made after it is called.
     */
    private var lenovoIdToken: String = ""
    private var lenovoRealmId: String = ""
    private var lenovoIdEmail: String = ""

    /**
     * Repeated calls replace the stored callback, and the state subscription is moved to the new
     * callback too, because the previous subscription is disposed before the new one is made.
     */
    fun bindToService(
            callback: TextUtilityCallback,
            instantLoad: Boolean = false,
            timeout: Int? = null
    ) {
        textUtilityCallback = callback
        connection.bindToService(
                UseCase.TEXT_UTILITY.intent,
                instantLoad = instantLoad,
                timeout = timeout,
        )
        // Disposing first means that after a rebind, each state change reaches only the newest
        // callback and never also an older one.
        connectObservable?.dispose()
        val observable = connection.state
                .subscribe ( {
                    // Each state the connection emits is forwarded as it is, so the callback sees
                    // every transition and not only the final one.
                    callback.onBindResult(it)
                },{
                    // An error in the state stream ends the subscription, so ERROR is the last
                    // state this callback receives until bindToService is called again.
                    Log.w(Logger.tag, "SDK Exception on subscribe: ${it.message}")
                    callback.onBindResult(AIConnectionState.ERROR)
                }
        )
        connectObservable = observable
    }

    /**
     * Tells the callback DISCONNECTED before the binding is torn down, so the callback hears of it
     * even though the subscription is disposed right after.
     */
    fun unbindFromService() {
        textUtilityCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        connectObservable?.dispose()
    }

    /**
     * The returned job id identifies this request in later results or errors, and it is returned
     * whether or not the message could be sent.
     */
    fun performTextToSpeech(inputLanguage: String,
                            outputVoice: String = "",
                            text: String? = null,
                            ssml: String? = null): Long {
            val jobId = dataProvider.newJobId
            val parameters = JSONObject()
            parameters.put("version", "1")
            parameters.put("inputLanguage", inputLanguage)
            parameters.put("outputVoice", outputVoice)
            // With org.json, putting a null value removes the key, so a null text or ssml is
            // simply left out of the JSON rather than sent as null.
            parameters.put("text", text)
            parameters.put("ssml", ssml)
            parameters.put("lenovoIdToken", lenovoIdToken)
            parameters.put("lenovoRealmId", lenovoRealmId)
            parameters.put("lenovoIdEmail", lenovoIdEmail)
            // The whole parameter set travels as one JSON string in a single-element text list.
            val textData = DataContainer(text = listOf(parameters.toString()))
            val input = InputData("synthesize_text", jobId, textData)
            // The message is prepared before the binder check because both the send path and the
            // error path need the same job id and callbacks.
            val message = messagePreparing.prepareTextUtilityMessage(input, this::onResult, this::onError)
            // Comparing with true makes a null connection binder, a null inner binder and a dead
            // binder all take the error path.
            if(connection.binder?.binder?.isBinderAlive != true) {
                Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, " +
                        "messenger is null? = ${connection.binder == null}, " +
                        "connection state = ${connection.state.value}, " +
                        "binder is alive = ${connection.binder?.binder?.isBinderAlive}"
                )
                // No exception is passed on this path; the connection state goes along so the
                // scheduled error can reflect why the binder was unusable.
                scheduleErrorResponse(
                    jobId,
                    this::onResult,
                    200L,
                    this::onError,
                    connection.state,
                    null
                )
                // Returning here skips the send entirely, so no message goes out for this job.
                return jobId
            }
        // Sending can throw once the binder check has passed; the exception is passed on to
        // scheduleErrorResponse rather than thrown to the caller.
        try {
                connection.binder?.send(message)
            } catch (e: Exception) {
                scheduleErrorResponse(
                    jobId,
                    this::onResult,
                    200L,
                    this::onError,
                    connection.state,
                    e
                )
            }
            return jobId

    }

    /**
     * Only the version and identity fields are sent; the result reaches onTextUtilityResult like
     * any other job, matched by the returned id.
     */
    fun getSupportTextToSpeechParameters(): Long {
        val jobId = dataProvider.newJobId
        val parameters = JSONObject()
        parameters.put("version", "1")
        parameters.put("lenovoIdToken", lenovoIdToken)
        parameters.put("lenovoRealmId", lenovoRealmId)
        parameters.put("lenovoIdEmail", lenovoIdEmail)
        val textData = DataContainer(text = listOf(parameters.toString()))
        val input = InputData("synthesize_text_supported_parameters", jobId, textData)
        val message = messagePreparing.prepareTextUtilityMessage(input, this::onResult, this::onError)
        if(connection.binder?.binder?.isBinderAlive != true) {
            Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, " +
                    "messenger is null? = ${connection.binder == null}, " +
                    "connection state = ${connection.state.value}, " +
                    "binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                null
            )
            return jobId
        }
        try {
            connection.binder?.send(message)
        } catch (e: Exception) {
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                e
            )
        }
        return jobId
    }


    /**
     * Same request shape as the text-to-speech parameter query, differing only in the operation
     * name.
     */
    fun getSupportTranscribeAudioParameters(): Long {
        val jobId = dataProvider.newJobId
        val parameters = JSONObject()
        parameters.put("version", "1")
        parameters.put("lenovoIdToken", lenovoIdToken)
        parameters.put("lenovoRealmId", lenovoRealmId)
        parameters.put("lenovoIdEmail", lenovoIdEmail)
        val textData = DataContainer(text = listOf(parameters.toString()))
        val input = InputData("transcribe_audio_supported_parameters", jobId, textData)
        val message = messagePreparing.prepareTextUtilityMessage(input, this::onResult, this::onError)
        if(connection.binder?.binder?.isBinderAlive != true) {
            Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, " +
                    "messenger is null? = ${connection.binder == null}, " +
                    "connection state = ${connection.state.value}, " +
                    "binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                null
            )
            return jobId
        }
        try {
            connection.binder?.send(message)
        } catch (e: Exception) {
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                e
            )
        }
        return jobId
    }

    /**
     * Builds the same envelope with the text to classify added under the text key.
     */
    fun identifyLanguage(text: String): Long {
        val jobId = dataProvider.newJobId
        val parameters = JSONObject()
        parameters.put("version", "1")
        parameters.put("text", text)
        parameters.put("lenovoIdToken", lenovoIdToken)
        parameters.put("lenovoRealmId", lenovoRealmId)
        parameters.put("lenovoIdEmail", lenovoIdEmail)
        val textData = DataContainer(text = listOf(parameters.toString()))
        val input = InputData("identify_language", jobId, textData)
        val message = messagePreparing.prepareTextUtilityMessage(input, this::onResult, this::onError)
        if(connection.binder?.binder?.isBinderAlive != true) {
            Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, " +
                    "messenger is null? = ${connection.binder == null}, " +
                    "connection state = ${connection.state.value}, " +
                    "binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                null
            )
            return jobId
        }
        try {
            connection.binder?.send(message)
        } catch (e: Exception) {
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                e
            )
        }
        return jobId
    }

    /**
     * The JSON keys are the all-lowercase sourcelanguage and targetlanguage, matching the
     * parameter names.
     */
    fun performTranslate(text: String,
                         sourcelanguage: String,
                         targetlanguage: String): Long {
        val jobId = dataProvider.newJobId
        val parameters = JSONObject()
        parameters.put("version", "1")
        parameters.put("sourcelanguage", sourcelanguage)
        parameters.put("targetlanguage", targetlanguage)
        parameters.put("text", text)
        parameters.put("lenovoIdToken", lenovoIdToken)
        parameters.put("lenovoRealmId", lenovoRealmId)
        parameters.put("lenovoIdEmail", lenovoIdEmail)
        val textData = DataContainer(text = listOf(parameters.toString()))
        val input = InputData("translate", jobId, textData)
        val message = messagePreparing.prepareTextUtilityMessage(input, this::onResult, this::onError)
        if(connection.binder?.binder?.isBinderAlive != true) {
            Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, " +
                    "messenger is null? = ${connection.binder == null}, " +
                    "connection state = ${connection.state.value}, " +
                    "binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                null
            )
            return jobId
        }
        try {
            connection.binder?.send(message)
        } catch (e: Exception) {
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                e
            )
        }
        return jobId
    }

    /**
     * Uses the operation name get_trans_supported_parameters; the payload carries only the version
     * and identity fields.
     */
    fun getTranslationSupportedParam(): Long {
        val jobId = dataProvider.newJobId
        val parameters = JSONObject()
        parameters.put("version", "1")
        parameters.put("lenovoIdToken", lenovoIdToken)
        parameters.put("lenovoRealmId", lenovoRealmId)
        parameters.put("lenovoIdEmail", lenovoIdEmail)
        val textData = DataContainer(text = listOf(parameters.toString()))
        val input = InputData("get_trans_supported_parameters", jobId, textData)
        val message = messagePreparing.prepareTextUtilityMessage(input, this::onResult, this::onError)
        if(connection.binder?.binder?.isBinderAlive != true) {
            Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, " +
                    "messenger is null? = ${connection.binder == null}, " +
                    "connection state = ${connection.state.value}, " +
                    "binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                null
            )
            return jobId
        }

        try {
            connection.binder?.send(message)
        } catch (e: Exception) {
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                e
            )
        }

        return jobId
    }

    /**
     * Unlike the other requests, this sends the language string itself as the only text entry,
     * with no JSON, no version and no identity fields.
     */
    fun performDownloadTranslateModel(lang: String): Long {
        val jobId = dataProvider.newJobId
        val textData = DataContainer(text = listOf(lang))
        val input = InputData("download_translation_model", jobId, textData)
        val message = messagePreparing.prepareTextUtilityMessage(input, this::onResult, this::onError)
        if(connection.binder?.binder?.isBinderAlive != true) {
            Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, " +
                    "messenger is null? = ${connection.binder == null}, " +
                    "connection state = ${connection.state.value}, " +
                    "binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                null
            )
            return jobId
        }
        try {
            connection.binder?.send(message)
        } catch (e: Exception) {
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                e
            )
        }

        return jobId
    }

    fun getIdentificationSupportedParam(): Long {
        val jobId = dataProvider.newJobId
        val parameters = JSONObject()
        parameters.put("version", "1")
        parameters.put("lenovoIdToken", lenovoIdToken)
        parameters.put("lenovoRealmId", lenovoRealmId)
        parameters.put("lenovoIdEmail", lenovoIdEmail)
        val textData = DataContainer(text = listOf(parameters.toString()))
        val input = InputData("get_lang_id_supported_parameters", jobId, textData)
        val message = messagePreparing.prepareTextUtilityMessage(input, this::onResult, this::onError)
        if(connection.binder?.binder?.isBinderAlive != true) {
            Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, " +
                    "messenger is null? = ${connection.binder == null}, " +
                    "connection state = ${connection.state.value}, " +
                    "binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                null
            )
            return jobId
        }

        try {
            connection.binder?.send(message)
        } catch (e: Exception) {
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                e
            )
        }

        return jobId
    }

    /**
     * The caller supplies the transcription parameters as a JSON object string, and the audio, if
     * any, travels separately as a blob.
     */
    fun performTranscribe(jsonParameters: String, blobData: BlobData?= null): Long {
        val jobId = dataProvider.newJobId
        // A malformed string makes the JSONObject constructor throw JSONException here, so the
        // error reaches the caller directly and not through the callback, and nothing is sent.
        val parameters = JSONObject(jsonParameters)
        // These puts replace any version or identity keys the caller put in jsonParameters, so the
        // model's stored values always win.
        parameters.put("version", "1")
        parameters.put("lenovoIdToken", lenovoIdToken)
        parameters.put("lenovoRealmId", lenovoRealmId)
        parameters.put("lenovoIdEmail", lenovoIdEmail)
        // With no blob, the blob list is null rather than empty; with one, it is a list of one
        // element.
        val param = DataContainer(text = listOf(parameters.toString()), blob = blobData?.let { listOf(it) })
        val input = InputData("transcribe_audio", jobId, param)
        val message = messagePreparing.prepareTextUtilityMessage(input, this::onResult, this::onError)
        if(connection.binder?.binder?.isBinderAlive != true) {
            Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, " +
                    "messenger is null? = ${connection.binder == null}, " +
                    "connection state = ${connection.state.value}, " +
                    "binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                null
            )
            return jobId
        }
        try {
            connection.binder?.send(message)
        } catch (e: Exception) {
            scheduleErrorResponse(
                jobId,
                this::onResult,
                200L,
                this::onError,
                connection.state,
                e
            )
        }
        return jobId
    }

    /**
     * Read directly from the data provider on each call; it does not depend on bindToService or on
     * the callback.
     */
    fun getStatus(): AiStatus = dataProvider.getModelStatus(UseCase.TEXT_UTILITY).status

    /**
     * All three values are replaced together, and every request built afterwards except the model
     * download will carry them.
     */
    fun setLenovoIdToken(token: String, realmId: String, email: String){
        lenovoIdToken = token
        lenovoRealmId = realmId
        lenovoIdEmail = email
    }

    /**
     * Queried from the provider's use-case info on each call rather than cached.
     */
    fun isLoginRequired(): Boolean =
        dataProvider.getUseCaseInfo(UseCase.TEXT_UTILITY).loginRequired

    /**
     * Null outputs are dropped without notice, so the callback receives only non-null results.
     */
    private fun onResult(result: OutputData?) {
        if (result == null) {
            return
        }
        textUtilityCallback?.onTextUtilityResult(result)
    }

    /**
     * The exception may be null, for example when the binder was unusable and no exception was
     * caught, so callbacks must handle a null argument.
     */
    private fun onError(exception: Exception?) {
       textUtilityCallback?.onTextUtilityError(exception)
    }
}
