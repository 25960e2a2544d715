/*
 * Receives text-similarity outcomes: the binding state, typed-answer OutputData, Boolean flags for
 * stored embeddings and cleaned data, an Int progress value, and a possibly null exception.
 */
package com.motorola.aicore.sdk.textsimilarity.callback

import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

interface TextSimilarityCallback {
    fun onBindResult(result: AIConnectionState)

    fun onTypedAnswerResult(result: OutputData)

    fun onEmbeddingsCalculatedAndStored(isStored: Boolean)

    fun onEmbeddingCalcProgressUpdated(progress: Int)

    fun onDataCleaned(isCleaned: Boolean)

    fun onError(exception: Exception?)
}
