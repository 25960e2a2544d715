/*
 * Forwards requests to the AI service's action-search model and delivers each reply to the
 * caller's callback. Every request goes through send. The first send creates the model and binds
 * it; after that, a request runs at once if the model is connected, or is queued until
 * onBindResult reports CONNECTED. Each request returns the service's job id, which is mapped to
 * the caller's jobId and callback. onExecuteResult removes that entry and hands over the reply
 * text. model, connected, waiting and pending are all guarded by this object's monitor, and
 * unBindAicoreService resets them so the next send binds a new model.
 */
package com.motorola.actioncore.server.aicore

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.actionsearch.ActionSearchModel
import com.motorola.aicore.sdk.actionsearch.callback.ActionSearchCallback
import com.motorola.aicore.sdk.connection.AIConnectionState
import org.json.JSONObject

/**
 * Carries the next-move requests to the AI service through the action-search use case. Each
 * request keeps the caller's jobId: the answer's JSON goes to the caller's callback, and a cancel
 * names the caller's jobId. Requests made before the service is connected wait for it.
 */
object AICoreServiceHelper : ActionSearchCallback {
    private const val TAG = "AICoreServiceHelper"
    /**
     * Command names sent as cmd with applyActionSearch; each getter below uses its own.
     */
    const val CMD_HERO_ACTIONS = "hero_actions"
    const val CMD_SUGGESTION_ACTIONS = "suggestion_actions"
    const val CMD_ACTION_PARAMS = "action_params"
    const val CMD_SCREEN_PARAM = "screen_param"
    const val CMD_CANCEL_EXPLORE = "cancel_explore"

    fun interface NextMoveCallback {
        fun onSuccess(resultJson: String)
    }

    private var model: ActionSearchModel? = null
    /**
     * Set only in onBindResult; it is true only after a CONNECTED result.
     */
    private var connected = false
    /**
     * Requests made while not connected, run in arrival order on the next CONNECTED result.
     */
    private val waiting = mutableListOf<(ActionSearchModel) -> Unit>()

    /** The caller's jobId and callback of each request sent, by the service's jobId. */
    private val pending = mutableMapOf<Long, Pair<Long, NextMoveCallback?>>()

    /**
     * jobId is the caller's id, kept for cancelling; the prompt is sent without image data.
     */
    fun searchNextMove(context: Context, param: String, jobId: Long, callback: NextMoveCallback) =
        send(context, jobId, callback) { it.exploreNextMove(prompt = param, imageData = null) }

    fun getHeroActions(context: Context, jobId: Long, param: String, callback: NextMoveCallback) =
        send(context, jobId, callback) { it.applyActionSearch(text = param, status = 0, cmd = CMD_HERO_ACTIONS) }

    fun getSuggestionActions(context: Context, jobId: Long, param: String, callback: NextMoveCallback) =
        send(context, jobId, callback) { it.applyActionSearch(text = param, status = 0, cmd = CMD_SUGGESTION_ACTIONS) }

    fun getActionParams(context: Context, jobId: Long, param: String, content: String, action: String, callback: NextMoveCallback) {
        // Sends a JSON text such as {"request":param,"content":content,"action":action}.
        val request = JSONObject().put("request", param).put("content", content).put("action", action)
        send(context, jobId, callback) { it.applyActionSearch(text = request.toString(), status = 0, cmd = CMD_ACTION_PARAMS) }
    }

    fun getScreenParam(context: Context, prompt: String?, extras: Bundle?, jobId: Long, callback: NextMoveCallback) {
        // The text is {"prompt":..., "extras":{...}}, where each key of extras maps to its value's
        // toString. A null prompt becomes "" and a null bundle an empty object.
        val request = JSONObject().put("prompt", prompt.orEmpty()).put("extras", JSONObject(extras?.keySet()?.associateWith { extras.get(it)?.toString() }.orEmpty()))
        send(context, jobId, callback) { it.applyActionSearch(text = request.toString(), status = 0, cmd = CMD_SCREEN_PARAM) }
    }

    /** Tells the service to drop the request of the caller's [jobId]. */
    fun cancelExploreRequest(jobId: Long, extras: Bundle?) {
        val request = JSONObject().put("jobId", jobId).put("reason", extras?.getString("reason").orEmpty())
        synchronized(this) {
            // Removes every entry sent under the caller's jobId, so a reply that arrives later
            // finds no entry and is ignored.
            pending.entries.removeAll { it.value.first == jobId }
            // The cancel is sent only if a model exists, and waits for the connection like any
            // request. Its own service job id is not stored, so any reply to it is dropped.
            model?.let { bound -> whenConnected(bound) { it.applyActionSearch(text = request.toString(), status = 0, cmd = CMD_CANCEL_EXPLORE) } }
        }
    }

    fun unBindAicoreService() {
        synchronized(this) {
            // Queued requests are cleared without running, so their callbacks are never called.
            model?.unbindFromService()
            model = null
            connected = false
            waiting.clear()
            pending.clear()
        }
    }

    private fun send(context: Context, jobId: Long, callback: NextMoveCallback?, request: (ActionSearchModel) -> Long) {
        synchronized(this) {
            // The first call builds the model on the application context and binds it with this
            // object as its callback.
            val bound = model ?: ActionSearchModel(context.applicationContext).also {
                model = it
                it.bindToService(this)
            }
            // Whether the request runs now or later, it runs under the lock and stores its entry
            // keyed by the job id the service returned.
            whenConnected(bound) { pending[request(it)] = jobId to callback }
        }
    }

    /** Runs [action] on [bound] now if it is connected, else once it connects. The caller holds the lock. */
    private fun whenConnected(bound: ActionSearchModel, action: (ActionSearchModel) -> Unit) {
        // The caller must hold the lock. This keeps the check of connected and the append to
        // waiting atomic with respect to onBindResult.
        if (connected) action(bound) else waiting += action
    }

    override fun onBindResult(result: AIConnectionState) {
        Log.d(TAG, "onBindResult $result")
        synchronized(this) {
            // Any result other than CONNECTED clears the flag, so later requests queue until the
            // next connection.
            connected = result == AIConnectionState.CONNECTED
            val bound = model
            if (connected && bound != null) {
                // Runs the queued requests in order while holding the lock, each storing its
                // pending entry, then empties the queue.
                waiting.forEach { it(bound) }
                waiting.clear()
            }
        }
    }

    override fun onExecuteResult(result: OutputData?) {
        result ?: return
        // Looks up the service's job id; an unknown or cancelled job returns here. The callback
        // runs outside the lock.
        val (_, callback) = synchronized(this) { pending.remove(result.jobId) } ?: return
        // Delivers the first text of the payload. With no text, it delivers a JSON object of the
        // status, such as {"status":"..."}.
        callback?.onSuccess(result.data?.text?.firstOrNull() ?: JSONObject().put("status", result.status).toString())
    }

    override fun onExecuteError(exception: Exception?) {
        // Errors are only logged, and any pending entry stays in the map.
        Log.w(TAG, "next move error", exception)
    }

    override fun onPermissionRequest(permissionInfo: String, intent: Intent) {
        Log.w(TAG, "the AI service asks for approval: $permissionInfo")
    }

    /**
     * The callbacks below are not used by these requests and do nothing.
     */
    override fun onAvailableLanguageCodes(languageCodes: List<String>) = Unit

    override fun onIsLanguageCodeSupportedResult(isSupported: Boolean) = Unit

    override fun onOutputByResult(result: OutputData?) = Unit

    override fun onChooseOneFromList(result: OutputData?) = Unit
}
