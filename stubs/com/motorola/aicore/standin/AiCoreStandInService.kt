/*
 * Stand-in of the outside AI service app (package com.motorola.aicore), a whole inference engine
 * that is not rebuilt here. It answers the SDK's messages the way the SDK reads them, each answer
 * computed from the request it got.
 */
package com.motorola.aicore.standin

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData

class AiCoreStandInService : Service() {

    override fun onBind(intent: Intent): IBinder {
        StandInState.context = applicationContext
        return Messenger(RequestHandler(intent.action.orEmpty())).binder
    }

    /** Answers the requests of one bound use case, named by the action it was bound with. */
    class RequestHandler(private val action: String) : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            val replyTo = msg.replyTo ?: return
            when (msg.what) {
                MSG_REQUEST, MSG_PKB_REQUEST -> {
                    val data = msg.data.apply { classLoader = InputData::class.java.classLoader }
                    val input = data.getParcelable(KEY_INPUT, InputData::class.java) ?: return
                    answer(input, replyTo)
                }
                MSG_DOWNLOAD -> StandInDownloads.start(action, replyTo)
                MSG_CANCEL_DOWNLOAD -> StandInDownloads.cancel(action, replyTo)
            }
        }

        private fun answer(input: InputData, replyTo: Messenger) {
            val answerer = answerers[action]
            if (answerer == null) {
                replyTo.send(Message.obtain(null, MSG_UNAVAILABLE))
                return
            }
            try {
                StandInState.countRequest(action)
                answerer(input).forEach { replyTo.send(if (it === ACK) Message.obtain(null, MSG_REQUEST) else output(input.jobId, it)) }
            } catch (e: Exception) {
                replyTo.send(Message.obtain(null, MSG_ERROR).apply { data = Bundle().apply { putSerializable(KEY_ERROR, e) } })
            }
        }
    }

    companion object {
        const val PACKAGE = "com.motorola.aicore"
        private const val MSG_REQUEST = 1
        private const val MSG_PKB_REQUEST = 2
        private const val MSG_ERROR = -1
        private const val MSG_UNAVAILABLE = -3
        private const val MSG_DOWNLOAD = 102
        private const val MSG_CANCEL_DOWNLOAD = 108
        private const val KEY_INPUT = "input_data"
        private const val KEY_OUTPUT = "output_data"
        private const val KEY_ERROR = "error"

        /** The use cases the stand-in answers, by bind action: each gives the replies to a request. */
        val answerers: Map<String, (InputData) -> List<Reply>> = TextAnswers.answerers + ActionAnswers.answerers + ImageAnswers.answerers + KnowledgeAnswers.answerers

        fun output(jobId: Long, reply: Reply): Message =
            Message.obtain(null, MSG_REQUEST).apply {
                data = Bundle().apply { putParcelable(KEY_OUTPUT, OutputData(jobId, reply.status, DataContainer(reply.text, blob = reply.blob))) }
            }
    }
}
