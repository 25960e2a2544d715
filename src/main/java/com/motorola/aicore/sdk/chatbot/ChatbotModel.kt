/*
 * Wraps a messenger connection to the chatbot service: it binds, sends requests and hands replies
 * to a ChatbotCallback. bindToService stores the callback and forwards every connection state to
 * it. sendInput, cancelTask and queryTaskStatus each build a message that carries onResult and
 * onError as reply handlers, then send it only while the binder is alive; otherwise they schedule
 * an error reply. Replies reach onResult, which turns approval requests into an Intent or passes
 * output through. Results are dropped until bindToService has set the callback.
 */
package com.motorola.aicore.sdk.chatbot

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.annotation.VisibleForTesting

import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.chatbot.callback.ChatbotCallback
import com.motorola.aicore.sdk.chatbot.message.ChatbotMessagePreparing
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.core.safety.scheduleErrorResponse
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.model.UseCaseResponseImpl
import com.motorola.aicore.sdk.provider.AiServiceDataProvider

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

import org.json.JSONObject

class ChatbotModel(private val context: Context) {
    companion object {
        private val TAG = ChatbotModel::class.simpleName
    }

    /**
     * Set only by bindToService and never cleared here, so after unbindFromService late replies
     * still reach the last callback.
     */
    private var chatbotCallback: ChatbotCallback? = null
    private val connection = AiCoreConnectionMessengerImpl(context)
    private val messagePreparing = ChatbotMessagePreparing()
    /**
     * Holds the state subscription so a later bind or unbind can dispose it.
     */
    private var connectObservable: Disposable? = null
    private val dataProvider = AiServiceDataProvider(context)

    fun bindToService(
        callback: ChatbotCallback,
        instantLoad: Boolean = false,
        timeout: Int? = null
    ) {
        chatbotCallback = callback
        connection.bindToService(
            UseCase.CHATBOT.intent,
            instantLoad,
            timeout
        )
        // Disposing the old subscription first keeps repeated binds from stacking subscribers that
        // would report each state change more than once.
        connectObservable?.dispose()
        // connection.state is a BehaviorSubject, so the callback gets the current state at once
        // and then every change.
        connectObservable = connection.state
            .subscribe(
                {
                    callback.onBindResult(it)
                },
                {
                    // An error ends the stream, so the callback hears ERROR once and no later
                    // states.
                    Log.w(Logger.tag, "SDK Exception on subscribe: ${it.message}")
                    callback.onBindResult(AIConnectionState.ERROR)
                }
            )
    }

    fun unbindFromService() {
        // DISCONNECTED is reported here directly, so the callback hears it even if the connection
        // never emits it.
        chatbotCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        connectObservable?.apply {
            dispose()
        }
    }

    /**
     * Returns the job id that was actually used, assigned or not, so the caller can cancel or
     * query the job later. It is returned even when sending failed and an error reply was
     * scheduled.
     */
    fun sendInput(content: InputData): Long {
        // -1 means the caller left the job id for the service data provider to assign
        val jobId = if (content.jobId != -1L) {
            content.jobId
        } else {
            dataProvider.newJobId
        }
        // A copy carries the resolved id, so the caller's InputData keeps its original jobId.
        val chatbotInput = content.copy(jobId = jobId)
        val msg = messagePreparing.prepareChatbotMessage(
            chatbotInput,
            ::onResult,
            ::onError)
        val binder = connection.binder
        val connectionState: BehaviorSubject<AIConnectionState> = connection.state

        // Both checks are needed: a messenger whose binder has died would fail on send, so that
        // case is routed to the error path.
        if (binder != null && binder.binder?.isBinderAlive() == true) {
            try {
                connection.binder?.send(msg)

            } catch (e: Exception) {
                // A failed send is turned into an error reply for the same jobId, delivered
                // through the same onResult and onError handlers as a normal reply.
                scheduleErrorResponse(jobId, ::onResult, 200, ::onError, connectionState, e)
            }

        } else {
            Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, " +
                    "messenger is null? = ${binder == null}, " +
                    "connection state = ${connectionState.value}, " +
                    "binder is alive = ${binder?.binder?.isBinderAlive()}")
            scheduleErrorResponse(jobId, ::onResult, 200, ::onError, connectionState, null)
        }
        // The id is returned even when an error reply was scheduled, so the caller can still match
        // that reply to this request.
        return jobId
    }

    /**
     * Sends a "cancelTask" command with empty data for jobId. The outcome arrives later through
     * onResult or onError, not as a return value.
     */
    fun cancelTask(jobId: Long) {
        val cancelInput = InputData(
            "cancelTask",
            jobId,
            DataContainer(listOf())
        )
        val msg = messagePreparing.prepareChatbotMessage(
            cancelInput,
            ::onResult,
            ::onError)
        val binder = connection.binder
        val connectionState: BehaviorSubject<AIConnectionState> = connection.state

        if (binder != null && binder.binder?.isBinderAlive() == true) {
            try {
                connection.binder?.send(msg)

            } catch (e: Exception) {
                scheduleErrorResponse(jobId, ::onResult, 200, ::onError, connectionState, e)
            }

        } else {
            Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, " +
                    "messenger is null? = ${binder == null}, " +
                    "connection state = ${connectionState.value}, " +
                    "binder is alive = ${binder?.binder?.isBinderAlive()}")
            scheduleErrorResponse(jobId, ::onResult, 200, ::onError, connectionState, null)
        }
    }

    /**
     * Same pattern as cancelTask, with the "queryTaskStatus" command. The status arrives
     * asynchronously through the callback.
     */
    fun queryTaskStatus(jobId: Long) {
        val queryInput = InputData(
            "queryTaskStatus",
            jobId,
            DataContainer(listOf())
        )
        val msg = messagePreparing.prepareChatbotMessage(
            queryInput,
            ::onResult,
            ::onError)
        val binder = connection.binder
        val connectionState: BehaviorSubject<AIConnectionState> = connection.state

        if (binder != null && binder.binder?.isBinderAlive() == true) {
            try {
                connection.binder?.send(msg)
            } catch (e: Exception) {
                scheduleErrorResponse(jobId, ::onResult, 200, ::onError, connectionState, e)
            }

        } else {
            Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, " +
                    "messenger is null? = ${binder == null}, " +
                    "connection state = ${connectionState.value}, " +
                    "binder is alive = ${binder?.binder?.isBinderAlive()}")
            scheduleErrorResponse(jobId, ::onResult, 200, ::onError, connectionState, null)
        }
    }

    /**
     * Read synchronously from AiServiceDataProvider, not over the messenger.
     */
    fun getStatus(): AiStatus {
        return dataProvider.getModelStatus(UseCase.CHATBOT).status
    }

    /**
     * Builds an Intent from the JSON approval message. The action comes from "intent", and "flags"
     * defaults to 0. For example, an action-approval message {"msgSubType": <action approval>,
     * "intent": "x", "flags": 4} gives action "x", flags 4, and the whole message as the
     * "aicoreInternal" extra. A missing required key makes JSONObject throw, which escapes
     * onResult.
     */
    private fun obtainPermissionIntent(permissionInfo: String): Intent {
        val permission = JSONObject(permissionInfo)
        val messageType = permission.getString("msgSubType")
        if (messageType == UseCaseResponseImpl.ApprovalType().ACTION_APPROVAL_REQUEST) {
            // action approval request: the intent is described at the top level of the message
            val intent = Intent(permission.getString("intent"))
            val flags: Int = if (permission.has("flags")) permission.getInt("flags") else 0
            intent.flags = flags
            intent.putExtra("aicoreInternal", permissionInfo)
            return intent
        } else if (messageType == UseCaseResponseImpl.ApprovalType().PERMISSION_REQUEST) {
            // permission request: the intent is described inside the nested "aicoreInternal" object,
            // which is passed on by itself
            val content = permission.getJSONObject("aicoreInternal")
            val intent = Intent(content.getString("intent"))
            val flags: Int = if (content.has("flags")) content.getInt("flags") else 0
            // A freshly built Intent has no flags yet, so OR-ing ends up the same as the plain
            // assignment in the first branch.
            intent.flags = intent.flags.or(flags)
            intent.putExtra("aicoreInternal", content.toString())
            return intent
        } else {
            // any other type: the intent is described inside "aicoreInternal", the whole message is passed on
            val content = permission.getJSONObject("aicoreInternal")
            val intent = Intent(content.getString("intent"))
            val flags: Int = if (content.has("flags")) content.getInt("flags") else 0
            intent.flags = intent.flags.or(flags)
            intent.putExtra("aicoreInternal", permissionInfo)
            return intent
        }
    }

    /**
     * Passed as the reply handler for every message. A null result is ignored.
     */
    @VisibleForTesting
    internal fun onResult(result: OutputData?) {
        result?.let {
            // For an approval-needed status, only the first text entry is read and passed on, with
            // the Intent built from it.
            if (it.status == UseCaseResponseImpl().USER_APPROVAL_NEEDED) {
                // the app needs user approval for this action
                it.data?.text?.first()?.let { text ->
                    chatbotCallback?.onPermissionRequest(text, obtainPermissionIntent(text))
                }
            } else {
                // Every other status, errors included, goes to onChatbotResult unchanged.
                chatbotCallback?.onChatbotResult(it)
            }
        }
    }

    /**
     * Receives failures from sending or from scheduleErrorResponse. It does nothing while no
     * callback is set.
     */
    internal fun onError(exception: Exception) {
        chatbotCallback?.onChatbotError(exception)
    }
}
