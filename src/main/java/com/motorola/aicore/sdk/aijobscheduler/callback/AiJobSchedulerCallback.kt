/*
 * Receives an AI job scheduler's binding state, its non-null OutputData results and non-null
 * exceptions.
 */
package com.motorola.aicore.sdk.aijobscheduler.callback

import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

interface AiJobSchedulerCallback {
    fun onBindResult(result: AIConnectionState)

    fun onAiJobSchedulerResult(aiJob: OutputData)

    fun onAiJobSchedulerError(exception: Exception)
}
