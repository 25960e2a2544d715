/*
 * Part of the stand-in of the outside AI service app: model downloads, reported step by step.
 */
package com.motorola.aicore.standin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.motorola.aicore.sdk.model.UseCase

object StandInDownloads {
    private const val MSG_DOWNLOAD_RESPONSE = 51
    private const val PENDING = 60
    private const val INSTALLING = 61
    private const val INSTALLED = 62
    private const val FAILED = 70
    private const val STEPS = 4
    private const val STEP_MS = 100L

    private val handler = Handler(Looper.getMainLooper())
    private val running = mutableMapOf<String, Runnable>()

    /** The model of [action]: pending, then installing in steps, then installed. */
    fun start(action: String, replyTo: Messenger) {
        val module = moduleOf(action)
        val total = module.length * 1024L * 1024L
        StandInState.modelStatus[module] = StandInState.DOWNLOADING
        var step = 0
        val next = object : Runnable {
            override fun run() {
                val status = when {
                    step == 0 -> PENDING
                    step < STEPS -> INSTALLING
                    else -> INSTALLED
                }
                replyTo.send(response(module, status, total * step / STEPS, total))
                if (status == INSTALLED) {
                    running.remove(action)
                    StandInState.modelStatus[module] = StandInState.AVAILABLE
                } else {
                    step++
                    handler.postDelayed(this, STEP_MS)
                }
            }
        }
        running[action]?.let { handler.removeCallbacks(it) }
        running[action] = next
        handler.post(next)
    }

    /** Stops the running download of [action] and reports it failed; the model is not installed. */
    fun cancel(action: String, replyTo: Messenger) {
        val module = moduleOf(action)
        running.remove(action)?.let { handler.removeCallbacks(it) }
        StandInState.modelStatus[module] = StandInState.UNINSTALLED
        replyTo.send(response(module, FAILED, 0, module.length * 1024L * 1024L))
    }

    private fun moduleOf(action: String) = UseCase.entries.firstOrNull { it.intent == action }?.modelName ?: action

    private fun response(module: String, status: Int, done: Long, total: Long) =
        Message.obtain(null, MSG_DOWNLOAD_RESPONSE).apply {
            data = Bundle().apply {
                putString("module", module)
                putInt("download_status", status)
                putLong("bytes_downloaded", done)
                putLong("total_bytes_to_download", total)
                putInt("error_code", 0)
            }
        }
}
