/*
 * Guards sends through a Messenger by running them only while its binder is alive. The plain
 * overload just logs failures. The job-aware overload sends a dead binder or a thrown exception to
 * scheduleErrorResponse, which reports an exception through onError and, for a non-negative jobId,
 * later delivers a FAILED OutputData through onResult.
 */
package com.motorola.aicore.sdk.core.safety

import android.annotation.SuppressLint
import android.os.Messenger
import android.os.RemoteException
import android.util.Log

import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.model.UseCaseResponse

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit


/**
 * Makes message safely, catches any exception
 */
fun <T> safeMessengerCall(
    messenger: Messenger?,
    messengerCall: () -> T
) {
    val binder = messenger?.binder
    // A null messenger or binder makes this false, so the call is skipped and only the warning
    // below is logged.
    if (binder?.isBinderAlive == true) {
        try {
            messengerCall()
            return
        } catch (exception: Exception) {
            Log.w(Logger.tag, "Exception on AiDownloadProvider binder: $exception")
        }
    }
    Log.w(
        Logger.tag,
        "SDK -  failed sending message on AiDownloadProvider :  messenger is null? " +
            "= ${messenger == null}, binder is alive = ${messenger?.binder?.isBinderAlive}"
    )
}

/**
 * Makes message safely, catches some known exceptions
 */
fun <T> safeMessengerCall(
    messenger: Messenger?,
    jobId: Long,
    onResult: (OutputData) -> Unit,
    onError: (Exception) -> Unit,
    state: BehaviorSubject<AIConnectionState>,
    delayToWaitToFakeSuccess: Long = 200, // 200 ms
    messengerCall: () -> T
) {
    val binder = messenger?.binder
    // The early return keeps the error path below for dead or missing binders only.
    if (binder?.isBinderAlive == true) {
        trySendMessage(messengerCall, jobId, onResult, onError, state, delayToWaitToFakeSuccess)
        return
    }

    Log.w(
        Logger.tag,
        "SDK -  Invalid connection : jobId: $jobId, " +
            "messenger is null? = ${messenger == null}, " +
            "connection state = ${state.value}, " +
            "binder is alive = ${messenger?.binder?.isBinderAlive}"
    )

    // With no caught exception, the error reported is chosen from the connection state.
    scheduleErrorResponse(jobId, onResult, delayToWaitToFakeSuccess, onError, state, null)
}

private fun <T> trySendMessage(
    messengerCall: () -> T,
    jobId: Long,
    onResult: (OutputData) -> Unit,
    onError: (Exception) -> Unit,
    state: BehaviorSubject<AIConnectionState>,
    delayToWaitToFakeSuccess: Long
) {
    try {
        messengerCall()
    } catch (exception: Exception) {
        // The thrown exception is reported as is, but a delayed FAILED response is still
        // scheduled.
        scheduleErrorResponse(
            jobId,
            onResult,
            delayToWaitToFakeSuccess,
            onError,
            state,
            exception
        )
    }
}

fun scheduleErrorResponse(
    jobId: Long,
    onResult: (OutputData) -> Unit,
    delayToWaitToFakeSuccess: Long,
    onError: (Exception) -> Unit,
    connectionState: BehaviorSubject<AIConnectionState>,
    exception: Exception? = null
) {
    // Negative job ids skip the FAILED response and only get onError.
    if (jobId >= 0) {
        sendUseCaseErrorResponse(jobId, onResult, delayToWaitToFakeSuccess)
    }

    // For example, state DIED with no exception yields a RemoteException asking to unbind and bind
    // again; any other state, null included, gets the generic message.
    val exceptionToThrow = exception ?: when (connectionState.value) {
        AIConnectionState.ERROR -> RemoteException("Bind error. Check if Moto AICore is enabled/active.")
        AIConnectionState.DIED -> RemoteException("Moto AICore service connection died. please try to unbind and bind again.")
        AIConnectionState.DISCONNECTED -> RemoteException("Moto AICore disconnected.")
        else -> RemoteException("Moto AICore connection error.")
    }

    Log.w(Logger.tag, " SDK - Throwing client exception: $exceptionToThrow")
    // Called synchronously, unlike the FAILED result, which waits on the timer.
    onError(exceptionToThrow)
}

@SuppressLint("CheckResult")
private fun sendUseCaseErrorResponse(
    jobId: Long,
    onResult: (OutputData) -> Unit,
    delayToWaitToFakeSuccess: Long
) {
    Log.w(Logger.tag, "SDK - Scheduling error response for job id: $jobId")
    val errors = listOf(UseCaseResponse.Failure.BINDING)
    val outputData = OutputData(jobId, UseCaseResponse.FAILED, DataContainer(errors))
    // Emits once after the delay on RxJava's computation scheduler, so onResult runs off the
    // calling thread; the subscription is not kept.
    Observable
        .timer(delayToWaitToFakeSuccess, TimeUnit.MILLISECONDS)
        .take(1)
        .subscribe(
            {
                onResult(outputData)
            },
            { error ->
                Log.w(Logger.tag, "SDK Exception on send Error response subscribe: ${error.message}")
                // The same failure response is delivered even if the timer errors, so the job
                // still ends.
                onResult(outputData)
            }
        )
}
