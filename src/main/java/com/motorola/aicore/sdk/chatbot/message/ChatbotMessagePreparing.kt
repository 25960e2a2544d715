/*
 * Builds a chatbot request Message whose "input_data" entry may be null, with replies routed to a
 * PkbSaveDataResponseHandler built from onResult, typed to accept null OutputData, and onError.
 */
package com.motorola.aicore.sdk.chatbot.message

import android.os.Message
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.handler.requestMessage
import com.motorola.aicore.sdk.pkb.connection.PkbSaveDataResponseHandler

internal class ChatbotMessagePreparing {

    fun prepareChatbotMessage(
        content: InputData?,
        onResult: (OutputData?) -> Unit,
        onError: (Exception) -> Unit
    ): Message = requestMessage(content, PkbSaveDataResponseHandler(onResult, onError))
}
