/*
 * Builds an action-search request Message: requestMessage puts the InputData under "input_data"
 * and routes replies to a PkbSaveDataResponseHandler built from onResult, which accepts null
 * OutputData, and onError.
 */
package com.motorola.aicore.sdk.actionsearch.message

import android.os.Message
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.handler.requestMessage
import com.motorola.aicore.sdk.pkb.connection.PkbSaveDataResponseHandler

internal class ActionSearchMessagePreparing {

    fun prepareMessage(
        data: InputData,
        onResult: (OutputData?) -> Unit,
        onError: (Exception) -> Unit
    ): Message = requestMessage(data, PkbSaveDataResponseHandler(onResult, onError))
}
