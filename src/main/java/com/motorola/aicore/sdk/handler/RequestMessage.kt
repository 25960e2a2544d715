package com.motorola.aicore.sdk.handler

import android.os.Handler
import android.os.Message
import android.os.Messenger
import androidx.core.os.bundleOf
import com.motorola.aicore.apibridge.dataV1.InputData

/** A request to the AI service: [content] under "input_data", replies to [replyHandler]. */
internal fun requestMessage(content: InputData?, replyHandler: Handler): Message =
    Message.obtain(null, 1).apply {
        data = bundleOf("input_data" to content)
        replyTo = Messenger(replyHandler)
    }
