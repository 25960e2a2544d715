/*
 * Builds an AI job scheduler request Message: requestMessage puts the possibly null InputData
 * under "input_data" and routes replies to a PkbGetDataResponseHandler, whose onResult takes only
 * non-null OutputData.
 */
package com.motorola.aicore.sdk.aijobscheduler.message

import android.os.Message
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.handler.requestMessage
import com.motorola.aicore.sdk.pkb.connection.PkbGetDataResponseHandler

internal class AiJobSchedulerMessagePreparing {

    fun prepareAiJobSchedulerMessage(
        content: InputData?,
        onResult: (OutputData) -> Unit,
        onError: (Exception) -> Unit
    ): Message = requestMessage(content, PkbGetDataResponseHandler(onResult, onError))
}
