/*
 * Builds pooled Android Messages that ask for a model download or its cancellation, with the
 * caller's Handler as the reply target.
 */
package com.motorola.aicore.sdk.download.message

import android.os.Handler
import android.os.Message
import android.os.Messenger

class DownloadMessagePreparing {

    fun prepareDownloadMessage(handler: Handler): Message {
        // Each call wraps the given Handler in a new Messenger as replyTo, so replies arrive on
        // that Handler.
        return Message.obtain(null, MSG_DOWNLOAD_MODEL).also { msg ->
            msg.replyTo = Messenger(handler)
        }
    }

    fun prepareCancelDownloadMessage(handler: Handler): Message {
        return Message.obtain(null, MSG_CANCEL_DOWNLOAD).also { msg ->
            msg.replyTo = Messenger(handler)
        }
    }

    companion object {
        private const val MSG_DOWNLOAD_MODEL = 102
        private const val MSG_CANCEL_DOWNLOAD = 108
    }
}
