/*
 * Dispatches model service replies on the main looper. handleMessage switches on the what code and
 * hands success bundles to onMessageSuccess. It turns each error code into an Exception for
 * onErrorReceived, so subclasses supply only these two hooks. The companion codes and keys are the
 * contract with the sending side.
 */
package com.motorola.aicore.sdk.handler

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.motorola.aicore.annotation.HardCouplingLogic
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.core.log.Logger

/**
 * Handler class for a model use case service connections.
 */
abstract class ModelHandler : Handler(Looper.getMainLooper()) {

    @HardCouplingLogic
    override fun handleMessage(message: Message) {
        super.handleMessage(message)

        // In debug builds the log shows the code and, for success replies, the job id and status
        // from getJobInfo.
        if (Logger.DEBUG) Log.d(Logger.tag, "handleMessage - ${message.what}, jobInfo: ${getJobInfo(message)}")

        // Codes not listed here are ignored and no callback runs.
        when (message.what) {
            MSG_SUCCESS -> onMessageSuccess(message.data)

            MSG_ERROR -> onError(message.data)

            MSG_OVERLOAD_ERROR -> onOverloadError()
            MSG_UNAVAILABLE_ERROR -> onUseCaseUnavailable()
            MSG_INTERNAL_ERROR -> onInternalError()
        }
    }

    private fun onError(bundle: Bundle) {
        Log.e(Logger.tag, "error in model handler.")

        // If the error key is missing or holds something other than an Exception, the cast gives
        // null and no callback is made.
        val exception = bundle.getSerializable(KEY_ERROR) as? Exception
        exception?.let { onErrorReceived(exception) }
    }

    private fun onOverloadError() {
        onErrorReceived(Exception("Service is overloaded! Try again later."))
    }

    private fun onUseCaseUnavailable() {
        onErrorReceived(Exception("This use case is not available for execution."))
    }

    private fun onInternalError() {
        onErrorReceived(Exception("Internal Error"))
    }

    private fun getJobInfo(message: Message): String {
        // Failures while reading the output are caught and reported as unknown, so logging does
        // not interrupt handling.
        return try {
            if (message.what == MSG_SUCCESS && Logger.DEBUG) {
                val data = message.data
                data.classLoader = javaClass.classLoader
                val outputData = data.getParcelable("output_data", OutputData::class.java)
                // For example, jobId 7 with status DONE logs as 7--DONE, and a missing output logs
                // unknown.
                outputData?.let { "${it.jobId}--${it.status}" } ?: "unknown"
            } else "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * Called when a message is successfully received (MSG_SUCCESS).
     *
     * @param data The message [Bundle] containing the result.
     */
    protected abstract fun onMessageSuccess(data: Bundle)

    /**
     * Called when an error occurs.
     *
     * @param exception The cause of the error.
     */
    protected abstract fun onErrorReceived(exception: Exception)

    companion object {
        private const val MSG_SUCCESS = 1
        private const val MSG_ERROR = -1
        private const val MSG_OVERLOAD_ERROR = -2
        // Unlike the other codes, the unavailable and internal codes can be seen from elsewhere in
        // the module.
        internal const val MSG_UNAVAILABLE_ERROR = -3
        internal const val MSG_INTERNAL_ERROR = -4
        private const val KEY_ERROR = "error"
    }
}
