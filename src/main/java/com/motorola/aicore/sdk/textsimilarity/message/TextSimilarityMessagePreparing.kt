/*
 * Builds the three text-similarity request Messages through requestMessage, each replying to its
 * own handler. Typed-answer and embedding requests reply to a PkbGetDataResponseHandler with
 * non-null OutputData; the clean request replies to a PkbClearDataHandler built from a Boolean
 * onResult.
 */
package com.motorola.aicore.sdk.textsimilarity.message

import android.os.Message
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.handler.requestMessage
import com.motorola.aicore.sdk.pkb.connection.PkbClearDataHandler
import com.motorola.aicore.sdk.pkb.connection.PkbGetDataResponseHandler

internal class TextSimilarityMessagePreparing {

    /**
     * The query travels as a one-element text list, so "hi" becomes text = ["hi"] under the
     * get_typed_answer command.
     */
    fun prepareGetTypedAnswerMessage(
        query: String,
        onResult: (OutputData) -> Unit,
        onError: (Exception?) -> Unit
    ): Message = requestMessage(InputData(CMD_GET_TYPED_ANSWER, data = DataContainer(text = listOf(query))), PkbGetDataResponseHandler(onResult, onError))

    fun prepareCalcEmbeddingsDataMessage(
        onResult: (OutputData) -> Unit,
        data: InputData,
        onError: (Exception?) -> Unit
    ): Message = requestMessage(data, PkbGetDataResponseHandler(onResult, onError))

    /**
     * Sets only the clean_data command, with no data container.
     */
    fun prepareCleanDataMessage(
        onResult: (Boolean) -> Unit,
        onError: (Exception?) -> Unit
    ): Message = requestMessage(InputData(CMD_CLEAN_DATA), PkbClearDataHandler(onResult, onError))

    private companion object {
        private const val CMD_GET_TYPED_ANSWER = "get_typed_answer"
        private const val CMD_CLEAN_DATA = "clean_data"
    }
}
