/*
 * Connects to a text-similarity service and routes its replies to one caller-supplied callback.
 * Binding stores the callback and subscribes it to connection state changes. Each request builds a
 * message that carries handler references, and the private handlers forward the service's replies
 * to that callback. bindToService must come first, because requests are sent through
 * connection.binder and nothing is sent while it is null. Status and version come from the data
 * provider, not the connection.
 */
package com.motorola.aicore.sdk.textsimilarity

import android.content.Context
import android.util.Log
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.provider.AiServiceDataProvider
import com.motorola.aicore.sdk.textsimilarity.callback.TextSimilarityCallback
import com.motorola.aicore.sdk.textsimilarity.message.TextSimilarityMessagePreparing
import io.reactivex.disposables.Disposable

class TextSimilarityModel(private val context: Context) {
    /**
     * Set by bindToService and read by every private handler, so replies before binding reach no
     * one.
     */
    private var textSimilarityCallback : TextSimilarityCallback? = null
    private val connection = AiCoreConnectionMessengerImpl(context)
    private val messagePreparing = TextSimilarityMessagePreparing()
    private val dataProvider = AiServiceDataProvider(context)
    /**
     * Kept so that a rebind or unbind can dispose the state subscription.
     */
    private var connectObservable: Disposable? = null

    fun bindToService(
        callback: TextSimilarityCallback,
        instantLoad: Boolean = true,
        timeout: Int? = null
    ) {
        this.textSimilarityCallback = callback
        connection.bindToService(UseCase.TEXT_SIMILARITY.intent, instantLoad, timeout)
        // Disposing the earlier subscription before subscribing again stops a repeated bind from
        // leaving a second live subscription delivering states to the earlier callback.
        connectObservable?.dispose()
        connectObservable = connection.state.subscribe(
            { state -> callback.onBindResult(state) },
            { throwable ->
                Log.w(Logger.tag, "SDK Exception on subscribe: " + throwable.message)
                // An error in the state stream is reported as the ERROR state rather than through
                // onError.
                callback.onBindResult(AIConnectionState.ERROR)
            }
        )
    }

    fun unbindFromService() {
        // The callback is told DISCONNECTED directly, because the state subscription is disposed
        // two lines later; the callback field itself is not cleared.
        textSimilarityCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        connectObservable?.dispose()
    }

    fun getTypedAnswer(query: String) {
        messagePreparing.prepareGetTypedAnswerMessage(
            query, ::onTypedAnswerResult, ::onError
        ).let { message ->
            connection.binder?.send(message)
        }
    }

    /**
     * The single string is sent as a one-item text list under the calculate_embeddings command,
     * and replies go to onEmbeddingsCalculatedResult.
     */
    fun calculateEmbeddingsAndStoreData(data: String) {
        if (Logger.DEBUG) {
            Log.d(Logger.tag, "putIndDataSDK")
        }

        messagePreparing.prepareCalcEmbeddingsDataMessage(
            ::onEmbeddingsCalculatedResult,
            InputData(
                cmd = "calculate_embeddings",
                data = DataContainer(text = listOf(data))
            ),
            ::onError
        ).let { message ->
            connection.binder?.send(message)
        }
    }

    fun cleanData() {
        messagePreparing.prepareCleanDataMessage(
            ::onDataClean, ::onError
        ).let { message ->
            connection.binder?.send(message)
        }
    }

    /**
     * Read from the data provider for this use case rather than from the bound connection.
     */
    fun getStatus(): AiStatus {
        return dataProvider.getModelStatus(UseCase.TEXT_SIMILARITY).status
    }

    fun getVersion(): String {
        return dataProvider.getUseCaseInfo(UseCase.TEXT_SIMILARITY).version
    }

    private fun onTypedAnswerResult(outputData: OutputData) {
        textSimilarityCallback?.onTypedAnswerResult(outputData)
    }

    private fun onDataClean(result: Boolean) {
        textSimilarityCallback?.onDataCleaned(result)
    }

    private fun onError(throwable: Exception?) {
        textSimilarityCallback?.onError(throwable)
    }

    /**
     * A status of "success" reports true, "progress" reports a progress number, and any other
     * status reports false.
     */
    private fun onEmbeddingsCalculatedResult(result: OutputData) {
        if (Logger.DEBUG) {
            Log.d(Logger.tag, "onTrainingResult${result.status}")
        }
        if (result.status == "success") {
            textSimilarityCallback?.onEmbeddingsCalculatedAndStored(true)
        } else if (result.status == "progress") {
            // The progress value arrives as the first text entry of the result data
            val embedIdx = result.data?.text?.first() ?: "0"
            textSimilarityCallback?.onEmbeddingCalcProgressUpdated(embedIdx.toInt())
        } else {
            textSimilarityCallback?.onEmbeddingsCalculatedAndStored(false)
        }
    }

}
