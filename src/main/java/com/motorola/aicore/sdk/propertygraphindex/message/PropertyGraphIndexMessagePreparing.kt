package com.motorola.aicore.sdk.propertygraphindex.message

import android.os.Message
import android.os.Messenger
import androidx.core.os.bundleOf
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.pkb.connection.PkbGetDataResponseHandler

internal class PropertyGraphIndexMessagePreparing {

    fun preparePropertyGraphIndexMessage(
        content: InputData,
        onResult: (OutputData) -> Unit,
        onError: (Exception) -> Unit
    ): Message = Message.obtain(null, MSG_REQUEST).apply {
        data = bundleOf(MSG_INPUT_DATA to content)
        replyTo = Messenger(PkbGetDataResponseHandler(onResult, onError))
    }

    private companion object {
        private const val MSG_REQUEST = 1
        private const val MSG_INPUT_DATA = "input_data"
    }
}
