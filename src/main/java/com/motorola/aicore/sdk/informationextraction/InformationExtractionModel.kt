package com.motorola.aicore.sdk.informationextraction

import android.content.Context
import android.util.Log
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.core.safety.scheduleErrorResponse
import com.motorola.aicore.sdk.informationextraction.callback.InformationExtractionCallback
import com.motorola.aicore.sdk.informationextraction.message.InformationExtractionMessagePreparing
import com.motorola.aicore.sdk.informationextraction.schema.SchemaBuilder
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.provider.AiServiceDataProvider
import io.reactivex.disposables.Disposable
import org.json.JSONObject

/**
 * To instantiate:<br>
 * informationExtractionModel = InformationExtractionModel(applicationContext);
 */
class InformationExtractionModel(context: Context) {
    private val connection = AiCoreConnectionMessengerImpl(context)
    private val messagePreparing = InformationExtractionMessagePreparing()
    private val dataProvider = AiServiceDataProvider(context)

    //To hold the instance and keep alive the reference
    private var informationExtractionCallback: InformationExtractionCallback? = null
    private var connectObservable: Disposable? = null

    companion object {
        /**
         * Written into every extraction payload as its "version" field.
         */
        private const val VERSION = 1
    }

    /***
     * Bind to the service to allow the model to communicate.
     * Calls the onBindResult() callback
     *
     * @param callback The InformationExtractionCallback to be configured
     * @param instantLoad Automatically starts the connection with the service
     * @param timeout Time to wait before calls onBindResult with TIMEOUT in case of no response from the service
     */
    fun bindToService(
        callback: InformationExtractionCallback,
        instantLoad: Boolean = false,
        timeout: Int? = null
    ) {
        // Results and errors reach the caller only through this field. A later bind replaces where
        // they are delivered.
        informationExtractionCallback = callback

        connection.bindToService(
            action = UseCase.INFORMATION_EXTRACTION.intent,
            instantLoad = instantLoad,
            timeout = timeout
        )

        connectObservable?.dispose()
        // Every state emitted by the connection is forwarded to the callback. If the stream itself
        // fails, the callback receives ERROR instead.
        connectObservable = connection.state.subscribe(
            { callback.onBindResult(it) },
            { exception ->
                Log.w(Logger.tag, "SDK Exception on subscribe: ${exception.message}")
                callback.onBindResult(AIConnectionState.ERROR)
            }
        )
    }

    /** Can be called to unbind to the service before destroying this instance.
     */
    fun unbindFromService() {
        // DISCONNECTED is reported before the subscription is disposed, because afterwards no
        // state would reach the callback. The callback stays referenced, so late results still
        // arrive.
        informationExtractionCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        connectObservable?.dispose()
    }

    /**
     * Make a request to the service to extract information from an SMS.
     * @param content The input data that will be used for extraction
     * @return A jobId for this request that will be used as an identifier of the request to the callback
     */
    fun extractInformationFromSMS(content: InputData): Long {
        val message = messagePreparing.prepareInformationExtractionMessage(
            content,
            this::onResult,
            this::onError
        )
        val jobId = content.jobId
        val messenger = connection.binder

        // Sends only when the binder is alive. Otherwise, or if send throws, an error response is
        // scheduled through onResult/onError, so the caller always gets a callback for the
        // returned jobId.
        if (messenger?.binder?.isBinderAlive == true) {
            try {
                connection.binder?.send(message)
            } catch (exception: Exception) {
                scheduleErrorResponse(jobId, this::onResult, 200L, this::onError, connection.state, exception)
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: ${jobId}, " +
                        "messenger is null? = ${messenger == null}, " +
                        "connection state = ${connection.state.value}, " +
                        "binder is alive = ${messenger?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(jobId, this::onResult, 200L, this::onError, connection.state, null)
        }

        return jobId
    }

    /**
     * Make a request to the service to extract information from the given input, based on a static schema
     * @param schema A schema builder with all of the information that will be extracted from
     * @param input The string that will be used to extract all of the information from
     * @return A jobId for this request that will be used as an identifier of the request to the callback
     */
    fun applyInformationExtraction(
        schema: SchemaBuilder,
        input: String
    ): Long =
        applyInformationExtraction(listOf(Pair(schema, input)))

    /**
     * Make a request to the service to extract information from the given inputs, based on their respective schemas
     * @param inputs A list of pairs of schemas along with their respective source strings
     * @return A jobId for this request that will be used as an identifier of the request to the callback
     */
    fun applyInformationExtraction(
        inputs: List<Pair<SchemaBuilder, String>>
    ): Long {
        // Each schema/input pair becomes one JSON string. For example, two pairs give a
        // DataContainer holding two strings, each with input_text, input_scheme and version. An
        // empty list still sends an empty container.
        val data = inputs.map { (schema, inputText) ->
            JSONObject().also {
                it.put("input_text", inputText)
                // The schema is stored as its toString() text, not as a nested JSON object.
                it.put("input_scheme", schema.toString())
                it.put("version", VERSION)
            }.toString()
        }.let {
            DataContainer(it)
        }.let {
            InputData("information_extraction", dataProvider.getNewJobId(), it)
        }

        val message = messagePreparing.prepareInformationExtractionMessage(
            content = data,
            onResult = this::onResult,
            onError = this::onError
        )
        val jobId = data.jobId
        val messenger = connection.binder

        if (messenger?.binder?.isBinderAlive == true) {
            try {
                connection.binder?.send(message)
            } catch (exception: Exception) {
                scheduleErrorResponse(jobId, this::onResult, 200L, this::onError, connection.state, exception)
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: ${jobId}, " +
                        "messenger is null? = ${messenger == null}, " +
                        "connection state = ${connection.state.value}, " +
                        "binder is alive = ${messenger?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(jobId, this::onResult, 200L, this::onError, connection.state, null)
        }

        return jobId
    }

    /**
     * Get the current status of the model
     * @return AiStatus
     */
    fun getStatus(): AiStatus = dataProvider.getModelStatus(UseCase.INFORMATION_EXTRACTION).status

    /**
     * Results are dropped when bindToService has not set a callback.
     */
    internal fun onResult(result: OutputData?) {
        informationExtractionCallback?.onInformationExtractionResult(result)
    }

    /**
     * Errors are dropped when bindToService has not set a callback.
     */
    internal fun onError(exception: Exception) {
        informationExtractionCallback?.onInformationExtractionError(exception)
    }
}
