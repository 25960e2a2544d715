/*
 * Packs a Magic Playlist request into an android.os.Message whose what code is 1 and whose Bundle
 * holds the input, which may be null.
 */
package com.motorola.aicore.sdk.magicplaylist.message

import android.os.Message
import android.os.Messenger
import androidx.core.os.bundleOf
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.magicplaylist.connection.MagicPlaylistResponseHandler

class MagicPlaylistMessagePreparing {
    fun prepareMagicPlaylistMessage(
        content: InputData?,
        onResult: (OutputData?) -> Unit,
        onError: (Exception) -> Unit,
    ): Message {
        val message = Message.obtain(null, MSG_MAGIC_PLAYLIST)
        message.data = bundleOf(MSG_INPUT_DATA to content)
        // A new handler is made for each message, so each reply goes only to the lambdas passed
        // with this request.
        message.replyTo = Messenger(MagicPlaylistResponseHandler(onResult, onError))
        return message
    }

    private companion object {
        const val MSG_INPUT_DATA = "input_data"
        const val MSG_MAGIC_PLAYLIST = 1
    }
}
