/*
 * Bound service whose binder captures the current screen, adds it to a caller's JSON request and
 * forwards that request to AICoreServiceHelper for next-move search, hero actions, suggestion
 * actions or action parameters, returning a millisecond-timestamp job id at once. Results for
 * these four kinds come back through NextMoveResultCallback, which compresses the JSON and hands
 * it to the client's INextMoveCallback only while the binder is bound. When ActionCoreManager
 * reports that its actions are not ready, each request is parked in a one-slot lambda field
 * instead of being sent. ActionStateCallback, registered on connect, runs the parked lambdas on
 * STATE_READY under the binder's lock. The last screen content received is cached and reused by
 * getActionParams, while getScreenParam bypasses both the readiness gate and the bound check.
 */
package com.motorola.actioncore.nextmove

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.motorola.actioncore.ActionCoreApplication
import com.motorola.actioncore.api.ActionCoreManager
import com.motorola.actioncore.api.IActionCoreManager
import com.motorola.actioncore.api.StateCallback
import com.motorola.actioncore.helper.log.LoggerHelper
import com.motorola.actioncore.helper.GsonHelper
import com.motorola.actioncore.screenawareness.IRawDataFunctionCallback
import com.motorola.actioncore.screenhelper.function.ScreenHelperFunctionRequest
import com.motorola.actioncore.server.aicore.AICoreServiceHelper
import org.json.JSONException
import org.json.JSONObject

class NextMoveService : Service() {
    /**
     * Created on the first bind and kept for the life of the service, so it is null only before
     * the first onBind.
     */
    private var mBinder: NextMoveBinder? = null

    companion object {
        const val TAG = "NextMoveService"
    }

    override fun onBind(intent: Intent): IBinder {
        Log.d(TAG, "onBind()-->")

        // One binder instance is reused for every bind, so pending callbacks and the cached screen
        // content survive an unbind and a later rebind. A rebind registers again the state
        // callback that the unbind removed.
        if (mBinder == null) {
            mBinder = NextMoveBinder()
        } else {
            mBinder!!.restore()
        }
        mBinder!!.isBound = true
        return mBinder!!
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.d(TAG, "onUnbind()-->");
        // Unbinding drops the AICore connection and unregisters the ActionCore state callback.
        // Parked request lambdas stay in their fields and can run only after a state callback is
        // registered again.
        AICoreServiceHelper.unBindAicoreService()
        mBinder?.cleanUp()
        mBinder?.isBound = false
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()-->");
    }

    internal class NextMoveBinder : INextMoveController.Stub() {
        /**
         * Registered with ActionCoreManager only while actions are not ready; removeActionCallback
         * unregisters it and sets it back to null.
         */
        private var actionCallback: ActionStateCallback? = null
        /**
         * When getInstance returns null, every readiness check below treats the missing manager as
         * ready, so requests go straight to AICore.
         */
        private val actionCoreManager: ActionCoreManager? =
            ActionCoreManager.getInstance(ActionCoreApplication.context, null)
        private val actionCoreConnectCallback = ActionCoreConnectCallback()
        /**
         * Set in onBind and cleared in onUnbind by the service; NextMoveResultCallback drops
         * results while it is false.
         */
        var isBound: Boolean = false

        // Requests deferred until ActionCore reports that its actions are ready
        var actionActionParamsCallback: (() -> Unit)? = null
        var actionHeroActionsCallback: (() -> Unit)? = null
        var actionSuggestionActionCallback: (() -> Unit)? = null
        var searchNextMoveCallback: (() -> Unit)? = null
        /**
         * Decompressed screen JSON from the most recent capture, written by ScreenDataCallback and
         * read by getActionParams.
         */
        private var lastScreenContent: String? = null

        init {
            // Binding starts when the binder is constructed; the connect callback decides whether
            // readiness must be awaited.
            actionCoreManager?.doBind(actionCoreConnectCallback)
        }

        /**
         * Only the synchronous parse of paramJson inside searchForNextMoveInternal can throw
         * JSONException here; on that failure no request starts and 0 is returned instead of a job
         * id.
         */
        override fun searchForNextMove(paramJson: String, callback: INextMoveCallback): Long {
            try {
                return searchForNextMoveInternal(paramJson, callback)
            } catch (e: JSONException) {
                e.printStackTrace()
                Log.d(TAG, "searchForNextMove()--scParam=" + paramJson + "   exception=" + e);
            }
            return 0
        }

        override fun getScreenParam(
            prompt: String?,
            extras: android.os.Bundle?,
            callback: INextMoveCallback
        ): Long {
            Log.d(
                TAG,
                "getActionInfos()-->lastScreenContent=" + lastScreenContent
            );
            Log.d(TAG, "getActionInfos()-->prompt=" + prompt);
            // The timestamp is both the id given to AICoreServiceHelper and the value returned to
            // the caller, so two requests in the same millisecond share an id.
            val jobId = System.currentTimeMillis();
            // Unlike NextMoveResultCallback, this callback does not check isBound, so the
            // compressed result reaches the client even after an unbind.
            val screenParamCallback = object : AICoreServiceHelper.NextMoveCallback {
                override fun onSuccess(resultJson: String) {
                    val arg = com.motorola.actioncore.screenawareness.DeflaterUtils.zipString(resultJson)
                    callback.callbackRequestFunction(arg);
                    Log.d(
                        TAG,
                        "getActionInfoByLLM() result =$resultJson"
                    );
                }
            }

            // Sent at once with no readiness check and no screen capture; only prompt and extras
            // go to AICore.
            AICoreServiceHelper.getScreenParam(
                ActionCoreApplication.context,
                prompt,
                extras,
                jobId,
                screenParamCallback
            )

            return jobId
        }

        override fun cancelExploreRequest(jobId: Long, extras: android.os.Bundle?) {
            Log.d(TAG, "cancelExploreRequest()-->jobId=$jobId,extras=$extras");
            AICoreServiceHelper.cancelExploreRequest(jobId, extras);
        }

        override fun getHeroActions(paramJson: String?, callback: INextMoveCallback?): Long {
            val jobId = System.currentTimeMillis()
            // Everything in this block runs in the screen-data callback after jobId has already
            // been returned, and paramJson is parsed only then, so a malformed paramJson fails
            // there rather than in this call.
            getScreenInfo { screenInfos ->
                LoggerHelper.logd("nextMoveTimeFlag", "obtain screen info 2")
                val jsonRequest = JSONObject(paramJson)
                // Adds the decompressed screen JSON as a string value, e.g. {"k":1} becomes
                // {"k":1,"screenInfos":"..."}.
                jsonRequest.put("screenInfos", screenInfos)
                // Inside a lambda, this is the enclosing NextMoveBinder, the same lock
                // ActionStateCallback takes, so the readiness check and the parking cannot
                // interleave with the release.
                synchronized(this) {
                    if (actionCoreManager != null && !actionCoreManager.isActionsReady) {
                        Log.d(TAG, "getHeroActions action not ready.");
                        // Overwrites any hero-actions request already parked, so only the newest
                        // one runs on readiness and the earlier caller gets no result.
                        actionHeroActionsCallback = {
                            Log.d(TAG, "getHeroActions action ready now ,go go go!");
                            getHeroActionsInternal(jsonRequest.toString(), jobId, callback)
                            actionHeroActionsCallback = null
                        }
                    } else {
                        getHeroActionsInternal(jsonRequest.toString(), jobId, callback)
                    }
                }
            }
            return jobId
        }

        override fun getSuggestionActions(paramJson: String?, callback: INextMoveCallback?): Long {
            val jobId = System.currentTimeMillis()
            // Follows the same capture, check and park pattern as getHeroActions, using its own
            // pending slot.
            getScreenInfo { screenInfos ->
                val jsonRequest = JSONObject(paramJson)
                jsonRequest.put("screenInfos", screenInfos)
                synchronized(this) {
                    if (actionCoreManager != null && !actionCoreManager.isActionsReady) {
                        Log.d(TAG, "getSuggestionActions action not ready.")
                        // Replaces any suggestion request already parked in this slot.
                        actionSuggestionActionCallback = {
                            Log.d(TAG, "getSuggestionActions action ready now ,go go go!")
                            getSuggestionActionsInternal(jsonRequest.toString(), jobId, callback)
                            actionSuggestionActionCallback = null
                        }
                    } else {
                        getSuggestionActionsInternal(jsonRequest.toString(), jobId, callback)
                    }
                }
            }
            return jobId
        }

        override fun getActionParams(
            paramJson: String,
            content: String,
            action: String,
            callback: INextMoveCallback?
        ): Long {
            val jobId = System.currentTimeMillis()
            // Parsed on the calling thread, unlike the screen-based requests, so a malformed
            // paramJson throws out of this method.
            val jsonRequest = JSONObject(paramJson)
            // Uses the cached screen instead of capturing a new one; if none has arrived yet,
            // org.json's put with a null value leaves screenInfos out of the request.
            jsonRequest.put("screenInfos", lastScreenContent)
            synchronized(this) {
                if (actionCoreManager != null && !actionCoreManager.isActionsReady) {
                    Log.d(TAG, "getActionParams action not ready.")
                    actionActionParamsCallback = {
                        Log.d(TAG, "getActionParams action ready now ,go go go!");
                        getActionParamsInternal(jsonRequest.toString(), jobId, content, action, callback)
                        actionActionParamsCallback = null
                    }
                } else {
                    getActionParamsInternal(jsonRequest.toString(), jobId, content, action, callback)
                }
            }

            return jobId
        }

        /**
         * The only instance is created in onServiceConnected and reused for later registrations.
         */
        private inner class ActionStateCallback : StateCallback() {
            override fun onStateChanged(newState: Int) {
                super.onStateChanged(newState)
                Log.d(TAG, "action maybe ready now, newState=$newState");

                // Only STATE_READY releases the deferred requests. Each pending slot holds at most
                // one request, so a later request of the same kind has already replaced an earlier
                // one by now. The requests check readiness and defer under the binder's lock, so
                // none is stored after this release.
                if (newState == StateCallback.STATE_READY) synchronized(this@NextMoveBinder) {
                    Log.d(TAG, "action ready go go go");
                    // The order is fixed: action params, then suggestions, then hero actions, then
                    // next-move search. Each lambda starts its request and then clears its own
                    // slot.
                    actionActionParamsCallback?.invoke()
                    actionSuggestionActionCallback?.invoke()
                    actionHeroActionsCallback?.invoke()
                    searchNextMoveCallback?.invoke()
                    // Unregistered after the first READY, so a later not-ready phase has no state
                    // callback until onServiceConnected registers one again.
                    removeActionCallback()
                }
            }
        }

        /**
         * Returns jobId before the screen arrives; the screen callback adds screenInfos and then
         * sends or parks the search under the binder's lock.
         */
        private fun searchForNextMoveInternal(paramJson: String, callback: INextMoveCallback): Long {
            Log.d("PERF_NM", "Next Move start~~~~~~~~")
            val jsonRequest = JSONObject(paramJson)
            val scParam = JSONObject()
            scParam.put("funcName", "req_requestScreenInfo")
            Log.d(
                TAG,
                "searchForNextMoveInternal()--start-->paramJson=" + paramJson + "   scParam=" + scParam
            );

            val screenHelperFunctionRequest = GsonHelper.fromJson(
                scParam.toString(),
                ScreenHelperFunctionRequest::class.java
            )

            val jobId = System.currentTimeMillis()
            getScreenInfo { screenInfos ->
                try {
                    // If put fails, the error is logged and the search still goes out without
                    // screenInfos.
                    jsonRequest.put("screenInfos", screenInfos)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.d(TAG, "exception while callbackRequestFUnc$e")
                }
                Log.d(
                    TAG,
                    "does action ready:isActionsReady=" + actionCoreManager?.isActionsReady + " "
                )
                LoggerHelper.logd("nextMoveTimeFlag", "obtain screen info 2")

                synchronized(this) {
                    if (actionCoreManager != null && !actionCoreManager.isActionsReady) {
                        Log.d(TAG, "action not ready!!");
                        // Replaces any parked search; the deferred search keeps the jobId already
                        // returned to the caller.
                        searchNextMoveCallback = {
                            invokeSearchNextMove(jsonRequest.toString(), jobId, callback)
                            searchNextMoveCallback = null
                        }
                    } else {
                        invokeSearchNextMove(jsonRequest.toString(), jobId, callback)
                    }
                }
            }



            LoggerHelper.logd("nextMoveTimeFlag", "obtain screen info 1")
            Log.d("PERF_NM", "Next Move invoke end~~~~~~~~")
            return jobId
        }

        /**
         * A second call finds actionCallback null and only sets it to null again.
         */
        private fun removeActionCallback() {
            if (actionCallback != null) {
                actionCoreManager?.unregisterStateCallback(actionCallback)
            }
            actionCallback = null
        }

        /**
         * Each dispatcher wraps the client callback in a fresh NextMoveResultCallback labelled
         * with the method name used in the response log.
         */
        internal fun invokeSearchNextMove(param: String, jobId: Long, callback: INextMoveCallback?) {
            AICoreServiceHelper.searchNextMove(
                ActionCoreApplication.context,
                param,
                jobId,
                NextMoveResultCallback(callback, "invokeSearchNextMove()")
            )
        }

        internal fun getHeroActionsInternal(
            paramJson: String,
            jobId: Long,
            callback: INextMoveCallback?
        ) {
            AICoreServiceHelper.getHeroActions(
                ActionCoreApplication.context,
                jobId,
                paramJson,
                NextMoveResultCallback(callback, "getHeroActions()")
            )
        }

        internal fun getSuggestionActionsInternal(
            paramJson: String,
            jobId: Long,
            callback: INextMoveCallback?
        ) {
            AICoreServiceHelper.getSuggestionActions(
                ActionCoreApplication.context,
                jobId,
                paramJson,
                NextMoveResultCallback(callback, "getSuggestionActions()")
            )
        }

        private fun justTest(paramJson: String, content: String, callback: INextMoveCallback) {
            val contentJson = JSONObject(content)
            val contentSummary = contentJson.getString("summary")
            val contentActions = contentJson.getJSONArray("actions")
            val jobId = System.currentTimeMillis()
            getActionParamsInternal(paramJson, jobId, contentSummary, contentActions.getString(0), callback)
        }

        /**
         * Unlike the other dispatchers, content and action are passed to AICore separately from
         * paramJson.
         */
        private fun getActionParamsInternal(
            paramJson: String,
            jobId: Long,
            content: String,
            action: String,
            callback: INextMoveCallback?
        ) {
            AICoreServiceHelper.getActionParams(
                ActionCoreApplication.context,
                jobId,
                paramJson,
                content,
                action,
                NextMoveResultCallback(callback, "getActionParams()")
            )
        }

        private inner class ActionCoreConnectCallback : ActionCoreManager.ServiceConnectionCallbacks {
            override fun onServiceConnected(serviceObject: IActionCoreManager?) {
                // If actions are already ready on connect, no state callback is registered. An
                // existing actionCallback is reused, so a reconnect after restore does not create
                // a second instance.
                if (actionCoreManager != null && !actionCoreManager.isActionsReady) {
                    Log.d(TAG, "ActionCoreManager connected ,action not ready!!");
                    if (actionCallback == null) {
                        actionCallback = ActionStateCallback();
                    }
                    actionCoreManager?.registerStateCallback(actionCallback)
                }

                Log.d(TAG, "NextMoveService actionCoreManager.actoinCore.onServiceConnected()");

            }

            /**
             * Disconnect and bind failures only log, leaving the state callback and any parked
             * requests as they are.
             */
            override fun onServiceDisconnected(component: ComponentName?) {
                Log.d(TAG, "NextMoveService actionCoreManager.onServiceDisconnected()");
            }

            override fun onBindFailed(returnCode: Int) {
                Log.d(TAG, "NextMoveService actionCoreManager.onBindFailed()");

            }

            override fun onBindingDied() {
                Log.d(TAG, "NextMoveService actionCoreManager.onBindingDied()");

            }

            override fun onNullBinding() {
                Log.d(TAG, "NextMoveService actionCoreManager.onNullBinding()");

            }

        }

        private inner class NextMoveResultCallback(
            val callback: INextMoveCallback?,
            val methodName: String = ""
        ) : AICoreServiceHelper.NextMoveCallback {
            override fun onSuccess(resultJson: String) {
                // isBinderAlive is this binder's own check. Because onUnbind clears isBound,
                // results that arrive after an unbind are logged but not delivered.
                if (isBinderAlive && isBound) {
                    // Results are compressed with zipString before going to the client, the
                    // reverse of the unzipString applied to screen data.
                    val arg =
                        com.motorola.actioncore.screenawareness.DeflaterUtils.zipString(resultJson)
                    callback?.callbackRequestFunction(arg)
                }
                Log.d("PERF_NM", "Next Move " + methodName + " response end~~~~~~~~")

                Log.d(
                    TAG,
                    ("NextMoveService " + methodName + " response  OK -->isBound=" + isBound
                            + ",isBinderAlive=" + isBinderAlive + ",jsonResult=" + resultJson)
                )
            }
        }

        /**
         * Receives compressed screen JSON from the screen helper, unzips it, passes it to the
         * request's continuation and then caches it.
         */
        private inner class ScreenDataCallback(val callback: ((String) -> Unit)?) :
            IRawDataFunctionCallback.Stub() {
            override fun callbackRequestRawDataFunction(jsonResult: String) {
                LoggerHelper.logd("nextMoveTimeFlag", "end obtain screen info 1")
                val decompressed =
                    com.motorola.actioncore.screenawareness.DeflaterUtils.unzipString(jsonResult)
                callback?.invoke(decompressed);
                // Stored after the callback returns, so code run synchronously from the callback
                // still sees the previous screen in lastScreenContent.
                lastScreenContent = decompressed
            }
        }

        /**
         * Each call builds a new request with funcName req_requestScreenInfo, converts it through
         * Gson into a ScreenHelperFunctionRequest, and receives the result through
         * ScreenDataCallback.
         */
        private fun getScreenInfo(callback: ((String) -> Unit)?) {
            Log.d(TAG, "start getScreenInfo");
            val scParam = JSONObject()
            scParam.put("funcName", "req_requestScreenInfo")
            val screenHelperFunctionRequest = GsonHelper.fromJson(
                scParam.toString(),
                ScreenHelperFunctionRequest::class.java
            )
            LoggerHelper.logd("nextMoveTimeFlag", "start obtain screen info 1")
            screenHelperFunctionRequest.callRawDataFunction(ScreenDataCallback(callback))
        }

        /**
         * Called from onUnbind; it removes only the state callback, while the cached screen
         * content and any parked requests remain.
         */
        fun cleanUp() {
            removeActionCallback()
        }

        /** Asks ActionCore again, so its connect callback registers the state callback if needed. */
        fun restore() {
            actionCoreManager?.doBind(actionCoreConnectCallback)
        }
    }
}
