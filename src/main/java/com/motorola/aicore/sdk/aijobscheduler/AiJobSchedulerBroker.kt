package com.motorola.aicore.sdk.aijobscheduler

import android.content.Context
import android.util.Log
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.aijobscheduler.callback.AiJobSchedulerCallback
import com.motorola.aicore.sdk.aijobscheduler.message.AiJobSchedulerMessagePreparing
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.core.safety.scheduleErrorResponse
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.provider.AiServiceDataProvider
import io.reactivex.disposables.Disposable

/**
 * The aiJobScheduler client broker
 */
class AiJobSchedulerBroker (context: Context){

    private val connection = AiCoreConnectionMessengerImpl(context)
    private val messagePreparing = AiJobSchedulerMessagePreparing()
    private val dataProvider = AiServiceDataProvider(context)
    private var aiJobSchedulerCallback: AiJobSchedulerCallback? = null
    private var connectObservable: Disposable? = null

    /**
     * Registers for listing the connection status and
     * establishes a binding between the AI Core service
     *
     * This method should be called to bind to the aiJobScheduler service.
     * @param callback receives each [AIConnectionState] of the
     * aiJobScheduler service binding, or [AIConnectionState.ERROR] if the state stream fails.
     * @param instantLoad passed along with the binding request
     * @param timeout optional timeout passed along with the binding request
     */
    fun bindToService(callback: AiJobSchedulerCallback, instantLoad: Boolean = false, timeout: Int? = null) {
        // Rebinding replaces the callback that later job results and errors are delivered to.
        aiJobSchedulerCallback = callback
        connection.bindToService(UseCase.AI_JOB_SCHEDULER.intent, instantLoad, timeout)
        connectObservable?.dispose()
        connectObservable = connection.state.subscribe(
            { state ->
                callback.onBindResult(state!!)
            },
            {
                // A failing state stream is reported to the caller as ERROR rather than rethrown.
                Log.w(Logger.tag, "SDK Exception on subscribe: ${it.message}")
                callback.onBindResult(AIConnectionState.ERROR)
            }
        )
    }

    /**
     * Unbinds from the aiJobScheduler service.
     * This method must be called to remove the binding from the aiJobScheduler service.
     */
    fun unbindFromService() {
        // DISCONNECTED is reported directly because the state subscription is disposed right
        // after. This happens even if the service never bound.
        aiJobSchedulerCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        // Disposing only stops state updates. The stored callback is kept, so job results arriving
        // after unbinding still reach it.
        connectObservable?.dispose()
    }

    /**
     * Asynchronously request AI service to schedule the provided [AiJobRequest] as a one time job.
     * If the service connection is not usable, an error response is scheduled for the returned jobId.
     * @param aiJobRequest: [AiJobRequest] for one time job.
     * @return jobId
     */
    fun applyOneTimeAiJob(aiJobRequest: AiJobRequest): Long {
        // A fresh id is taken for every request, so each reply can be matched to its own job.
        val jobId = dataProvider.newJobId
        val dataContainer = DataContainer(listOf(aiJobRequest.toJson()))
        val inputData = InputData("schedule_one_time_job", jobId, dataContainer)

        // Replies for this job are routed through onResult and onError, which forward to whichever
        // callback is stored when the reply arrives.
        val message = messagePreparing.prepareAiJobSchedulerMessage(inputData, ::onResult, ::onError)

        val messenger = connection.binder
        val state = connection.state
        // The binder is checked for liveness before sending. A dead or missing binder skips the
        // send and reports an error for this jobId instead of throwing to the caller.
        if (messenger?.binder?.isBinderAlive == true) {
            try {
                connection.binder?.send(message)
            } catch (e: Exception) {
                // A failed send goes through the same error path as a dead binder, with the
                // exception attached.
                scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, state, e)
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${messenger == null}, connection state = ${state.value}, binder is alive = ${messenger?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, state, null)
        }

        // The jobId is returned even when sending failed, so the caller can match the later error
        // to this request.
        return jobId
    }

    /**
     * Asynchronously request AI service to schedule the provided [AiJobRequest] as a periodic job.
     * If the service connection is not usable, an error response is scheduled for the returned jobId.
     * @param aiJobRequest: [AiJobRequest] for periodic job.
     * @return jobId
     */
    fun applyPeriodicAiJob(aiJobRequest: AiJobRequest): Long {
        val jobId = dataProvider.newJobId
        val dataContainer = DataContainer(listOf(aiJobRequest.toJson()))
        val inputData = InputData("schedule_periodic_job", jobId, dataContainer)

        val message = messagePreparing.prepareAiJobSchedulerMessage(inputData, ::onResult, ::onError)

        val messenger = connection.binder
        val state = connection.state
        if (messenger?.binder?.isBinderAlive == true) {
            try {
                connection.binder?.send(message)
            } catch (e: Exception) {
                scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, state, e)
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${messenger == null}, connection state = ${state.value}, binder is alive = ${messenger?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(jobId, ::onResult, 200L, ::onError, state, null)
        }

        return jobId
    }

    /**
     * Proactively checks the modality and AI model status
     */
    fun getStatus(): AiStatus = dataProvider.getModelStatus(UseCase.AI_JOB_SCHEDULER).status

    /**
     * InternalMethod for handling the onResult callback
     */
    internal fun onResult(outputData: OutputData) {
        // With no callback bound, the result is dropped.
        aiJobSchedulerCallback?.onAiJobSchedulerResult(aiJob = outputData)
    }

    /**
     * InternalMethod for handling the onError callback
     */
    internal fun onError(exception: Exception) {
        aiJobSchedulerCallback?.onAiJobSchedulerError(exception = exception)
    }
}
