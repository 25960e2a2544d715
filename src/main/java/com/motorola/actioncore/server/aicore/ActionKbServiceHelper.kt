package com.motorola.actioncore.server.aicore

import android.content.Context
import android.content.Intent
import android.util.Log
import com.motorola.actioncore.api.AppActionData
import com.motorola.actioncore.api.AppActionDataV1
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.actionsearch.Action
import com.motorola.aicore.sdk.actionsearch.ActionFilter
import com.motorola.aicore.sdk.actionsearch.ActionKBModel
import com.motorola.aicore.sdk.actionsearch.callback.ActionSearchCallback
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.google.gson.Gson

/**
 * The app's link to the action knowledge base of the AI service: binds it, reports its
 * connection, and stores and reads actions, each answer going to the callback of its request.
 */
class ActionKbServiceHelper private constructor(private val context: Context) : ActionSearchCallback {
    private val model = ActionKBModel(context)
    private val pending = mutableMapOf<Long, (List<String>) -> Unit>()
    private var connectionListener: ((Boolean) -> Unit)? = null

    /** Binds the knowledge base; [listener] is told whenever it connects (true) or goes (false). */
    fun bind(listener: (Boolean) -> Unit) {
        connectionListener = listener
        model.bindToService(this)
    }

    fun unbind() {
        connectionListener = null
        model.unbindFromService()
    }

    /** The enabled actions of [type]. */
    fun queryActionsByType(type: Int, callback: (List<Action>) -> Unit) = request(callback = { texts -> callback(texts.map { Action.fromJson(it) }) }) {
        model.getActions(listOf(ActionFilter("type", listOf(type.toString()))))
    }

    /** Stores [actions]; [callback] gets their ids. */
    fun insertActions(actions: List<Action>, callback: (List<String>) -> Unit) = request(callback) { model.insertActions(actions) }

    /** Sends a request under the lock, so that its answer finds its callback. */
    private fun request(callback: (List<String>) -> Unit, send: () -> Long) {
        synchronized(pending) {
            pending[send()] = callback
        }
    }

    override fun onBindResult(result: AIConnectionState) {
        Log.d(TAG, "onBindResult $result")
        when (result) {
            AIConnectionState.CONNECTED -> connectionListener?.invoke(true)
            AIConnectionState.DISCONNECTED, AIConnectionState.ERROR, AIConnectionState.DIED -> connectionListener?.invoke(false)
            AIConnectionState.UNKNOWN -> Unit
        }
    }

    override fun onExecuteResult(result: OutputData?) {
        if (result == null) return
        val callback = synchronized(pending) { pending.remove(result.jobId) } ?: return
        if (result.status == FAILED) {
            Log.w(TAG, "job ${result.jobId} failed: ${result.data?.text}")
        } else {
            callback(result.data?.text.orEmpty())
        }
    }

    override fun onExecuteError(exception: Exception?) {
        Log.w(TAG, "action knowledge base error", exception)
    }

    override fun onPermissionRequest(permissionInfo: String, intent: Intent) {
        Log.w(TAG, "the action knowledge base asks for approval: $permissionInfo")
    }

    override fun onAvailableLanguageCodes(languageCodes: List<String>) = Unit

    override fun onIsLanguageCodeSupportedResult(isSupported: Boolean) = Unit

    override fun onOutputByResult(result: OutputData?) = Unit

    override fun onChooseOneFromList(result: OutputData?) = Unit

    companion object {
        private const val TAG = "ActionKbServiceHelper"
        private const val FAILED = "failed"

        @Volatile
        private var instance: ActionKbServiceHelper? = null

        /** The helper of the application [context] belongs to. */
        fun getInstance(context: Context): ActionKbServiceHelper = synchronized(this) {
            instance?.takeIf { it.context === context.applicationContext }
                ?: ActionKbServiceHelper(context.applicationContext).also { instance = it }
        }

        /** The knowledge-base form of an app action; null for a kind it cannot hold. */
        @JvmStatic
        fun appActionDataToKbAction(data: AppActionData): Action? {
            if (data !is AppActionDataV1) return null
            return Action(
                id = "${data.type}:${data.packageName}:${data.tag}",
                type = data.type,
                tag = data.tag,
                packageName = data.packageName,
                name = data.name,
                description = data.description,
                example = data.example,
                matchRegex = data.matchRegex,
                parameters = Gson().toJson(data.parameters),
            )
        }
    }
}
