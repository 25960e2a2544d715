/*
 * Wraps a messenger connection to a text-generation service so callers can rewrite, reply to,
 * create or summarize text, ask about local model support, start a model download and read usage,
 * each as a request that returns a job id at once. Call bindToService first: it stores the one
 * callback that later bind states, results, approval requests and errors reach. Each request
 * method builds a JSON string from the caller's options, wraps it in an InputData tagged with a
 * command name and a fresh job id, and sends it through the binder together with onResult and
 * onError. When the binder is missing or dead, or sending throws, the job id still comes back and
 * an error response is scheduled for it instead, so callers should match every response by job id.
 */
package com.motorola.aicore.sdk.rewritetext

import android.content.Context
import android.content.Intent
import android.util.Log
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.core.safety.safeMessengerCall
import com.motorola.aicore.sdk.core.safety.scheduleErrorResponse
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.model.UseCaseResponseImpl
import com.motorola.aicore.sdk.provider.AiServiceDataProvider
import com.motorola.aicore.sdk.rewritetext.callback.RewriteTextCallback
import com.motorola.aicore.sdk.rewritetext.message.RewriteTextMessagePreparing
import io.reactivex.disposables.Disposable
import org.json.JSONArray
import org.json.JSONObject

class RewriteTextModel(context: Context) {
    /**
     * Owns the bind, the observable connection state and the binder that every request method
     * sends through.
     */
    private val connection = AiCoreConnectionMessengerImpl(context)
    /**
     * Holds the current subscription to the connection state, so that a later bind can dispose it.
     */
    private var connectObservable: Disposable? = null
    /**
     * The single receiver for bind states, results, approval requests and errors; it stays set
     * after unbindFromService, and a second bindToService replaces it for responses still pending.
     */
    private var rewriteTextCallback: RewriteTextCallback? = null
    /**
     * Turns an InputData and the two handlers into the message that is sent, which is how replies
     * find their way back to onResult and onError.
     */
    private val messagePreparing = RewriteTextMessagePreparing()
    /**
     * Supplies the job ids returned by every request, and the status and use case info that
     * getStatus and isLoginRequired read without sending a message.
     */
    private val dataProvider = AiServiceDataProvider(context)
    /**
     * These three start empty and are copied into the JSON of each rewrite, reply, create,
     * summarize and usage request built after the setter below updates them.
     */
    private var lenovoIdToken = ""
    private var lenovoRealmId = ""
    private var lenovoIdEmail = ""

    fun bindToService(
        callback: RewriteTextCallback,
        instantLoad: Boolean = false,
        timeout: Int? = null
    ) {
        // Stored first so that results and errors routed through onResult and onError reach this
        // callback, while bind states reach it directly through the subscription below.
        this.rewriteTextCallback = callback

        // Every bind targets the REWRITE_TEXT use case intent, whichever text command is sent
        // later; instantLoad and timeout are passed through unchanged.
        val intent = UseCase.REWRITE_TEXT.intent
        connection.bindToService(intent, instantLoad, timeout)
        // Disposing first means that calling bindToService twice leaves one live subscription, so
        // each state change is reported once, and only to the newest callback.
        connectObservable?.dispose()
        connectObservable = connection.state
            .subscribe({
                callback.onBindResult(it)
            }, {
                Log.w(Logger.tag, "SDK Exception on subscribe: " + it.message)
                // An error in the state stream is logged and reported as ERROR; under RxJava rules
                // the subscription then ends and delivers no further states.
                callback.onBindResult(AIConnectionState.ERROR)
            })
    }

    fun unbindFromService() {
        // DISCONNECTED is reported before the unbind, and only if a callback was ever stored; the
        // callback itself is kept.
        rewriteTextCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        connectObservable?.dispose()
    }

    fun rewriteText(
        text: String, style: String, length: String, creativity: Float = 0.0f,
        languageCode: String? = "und"
    ): Long {
        // A fresh id for each call; it is returned on every path, including a dead connection and
        // a failed send, so it is the key for matching the later response.
        val jobId = dataProvider.getNewJobId()
        val textJson = JSONObject().apply {
            // A null languageCode makes JSONObject.put remove the key, so the request then carries
            // no languageCode at all; the default is und.
            put("languageCode", languageCode)
            put("text", text)
            put("style", style)
            put("length", length)
            put("creativity", creativity)
            // Account fields are read at build time and go out as the empty strings they start
            // with until the setter below fills them.
            put("lenovoIdToken", lenovoIdToken)
            put("lenovoRealmId", lenovoRealmId)
            put("lenovoIdEmail", lenovoIdEmail)
        }
        val dataContainer = DataContainer(listOf(textJson.toString()))
        // REWRITE names the command; the JSON string is the single entry in the container.
        val inputData = InputData("REWRITE", jobId, dataContainer)
        val binder = connection.binder
        // Sending is skipped when there is no binder wrapper, no underlying binder, or a binder
        // whose process has died; the log line records which of these held and the current
        // connection state.
        if ((binder?.getBinder() == null) || !binder.getBinder()!!.isBinderAlive) {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: ${jobId}, messenger is null? = ${binder == null}, connection state = ${connection.state.value}, binder is alive = ${
                    binder?.getBinder()?.isBinderAlive
                }"
            )
            // Passing exception = null sets this path apart from the send failure below, which
            // passes the caught exception; both hand over the connection state and the same two
            // handlers a real reply would use.
            scheduleErrorResponse(
                jobId = jobId,
                onResult = ::onResult,
                200L,
                onError = ::onError,
                connectionState = connection.state,
                exception = null
            )
            return jobId
        }
        try {
            // The prepared message carries onResult and onError, so the reply comes back to this
            // model and from there to the stored callback.
            connection.binder?.send(messagePreparing.prepareMessage(inputData, ::onResult, ::onError))
        } catch (exception: Exception) {
            // Any exception from preparing or sending becomes a scheduled error for the same job
            // id rather than reaching the caller.
            scheduleErrorResponse(
                jobId = jobId,
                onResult = ::onResult,
                200L,
                onError = ::onError,
                connectionState = connection.state,
                exception = exception
            )
        }

        return jobId
    }

    /**
     * Same flow as rewriteText with command REPLY; the chat history array is embedded under
     * chat_history as a nested JSON value rather than a string, and style and length default to
     * default.
     */
    fun generateReply(
        chatHistory: JSONArray,
        style: String = "default",
        length: String = "default",
        creativity: Float = 0.0f,
        languageCode: String? = "und"
    ): Long {
        val jobId = dataProvider.getNewJobId()
        val textJson = JSONObject().apply {
            put("languageCode", languageCode)
            put("style", style)
            put("length", length)
            put("creativity", creativity)
            put("chat_history", chatHistory)
            put("lenovoIdToken", lenovoIdToken)
            put("lenovoRealmId", lenovoRealmId)
            put("lenovoIdEmail", lenovoIdEmail)
        }
        val dataContainer = DataContainer(listOf(textJson.toString()))
        val inputData = InputData("REPLY", jobId, dataContainer)
        val binder = connection.binder
        if ((binder?.getBinder() == null) || !binder.getBinder()!!.isBinderAlive) {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: ${jobId}, messenger is null? = ${binder == null}, connection state = ${connection.state.value}, binder is alive = ${
                    binder?.getBinder()?.isBinderAlive
                }"
            )
            scheduleErrorResponse(
                jobId = jobId,
                onResult = ::onResult,
                200L,
                onError = ::onError,
                connectionState = connection.state,
                exception = null
            )
            return jobId
        }
        try {
            connection.binder?.send(messagePreparing.prepareMessage(inputData, ::onResult, ::onError))
        } catch (exception: Exception) {
            scheduleErrorResponse(
                jobId = jobId,
                onResult = ::onResult,
                200L,
                onError = ::onError,
                connectionState = connection.state,
                exception = exception
            )
        }

        return jobId
    }

    /**
     * Same flow with command CREATE_TEXT; unlike rewriteText it also sends a tone and puts the
     * prompt under userPrompt instead of text.
     */
    fun createText(
        userPrompt: String,
        style: String,
        tone: String = "default",
        length: String = "default",
        creativity: Float = 0.0f,
        languageCode: String? = "und"
    ): Long {
        val jobId: Long = dataProvider.getNewJobId()
        val textJson = JSONObject().apply {
            put("languageCode", languageCode)
            put("userPrompt", userPrompt)
            put("tone", tone)
            put("style", style)
            put("creativity", creativity)
            put("length", length)
            put("lenovoIdToken", lenovoIdToken)
            put("lenovoRealmId", lenovoRealmId)
            put("lenovoIdEmail", lenovoIdEmail)
        }
        val dataContainer = DataContainer(listOf(textJson.toString()))
        val inputData = InputData("CREATE_TEXT", jobId, dataContainer)
        val binder = connection.binder
        if ((binder?.getBinder() == null) || !binder.getBinder()!!.isBinderAlive) {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: ${jobId}, messenger is null? = ${binder == null}, connection state = ${connection.state.value}, binder is alive = ${
                    binder?.getBinder()?.isBinderAlive
                }"
            )
            scheduleErrorResponse(
                jobId = jobId,
                onResult = ::onResult,
                200L,
                onError = ::onError,
                connectionState = connection.state,
                exception = null
            )
            return jobId
        }
        try {
            connection.binder?.send(messagePreparing.prepareMessage(inputData, ::onResult, ::onError))
        } catch (exception: Exception) {
            scheduleErrorResponse(
                jobId = jobId,
                onResult = ::onResult,
                200L,
                onError = ::onError,
                connectionState = connection.state,
                exception = exception
            )
        }

        return jobId
    }

    /**
     * Same flow with command SUMMARIZATION, adding summarizationType alongside the text.
     */
    fun summarizeText(
        text: String,
        summarizationType: String,
        style: String = "default",
        length: String = "default",
        creativity: Float = 0.0f,
        languageCode: String? = "und"
    ): Long {
        val jobId: Long = dataProvider.getNewJobId()
        val textJson = JSONObject().apply {
            put("languageCode", languageCode)
            put("text", text)
            put("summarizationType", summarizationType)
            put("style", style)
            put("creativity", creativity)
            put("length", length)
            put("lenovoIdToken", lenovoIdToken)
            put("lenovoRealmId", lenovoRealmId)
            put("lenovoIdEmail", lenovoIdEmail)
        }
        val dataContainer = DataContainer(listOf(textJson.toString()))
        val inputData = InputData("SUMMARIZATION", jobId, dataContainer)
        val binder = connection.binder
        if ((binder?.getBinder() == null) || !binder.getBinder()!!.isBinderAlive) {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: ${jobId}, messenger is null? = ${binder == null}, connection state = ${connection.state.value}, binder is alive = ${
                    binder?.getBinder()?.isBinderAlive
                }"
            )
            scheduleErrorResponse(
                jobId = jobId,
                onResult = ::onResult,
                200L,
                onError = ::onError,
                connectionState = connection.state,
                exception = null
            )
            return jobId
        }
        try {
            connection.binder?.send(messagePreparing.prepareMessage(inputData, ::onResult, ::onError))
        } catch (exception: Exception) {
            scheduleErrorResponse(
                jobId = jobId,
                onResult = ::onResult,
                200L,
                onError = ::onError,
                connectionState = connection.state,
                exception = exception
            )
        }

        return jobId
    }

    /**
     * Sends CMD_IS_LOCAL_MODEL_SUPPORTED with only a version of 1 and the language code, without
     * the account fields; the answer arrives later through onResult under the returned job id.
     */
    fun getLocalModelStatus(languageCode: String): Long {
        val jobId: Long = dataProvider.getNewJobId()
        val textJson = JSONObject().apply {
            put("version", "1")
            put("languageCode", languageCode)
        }
        val dataContainer = DataContainer(listOf(textJson.toString()))
        val inputData =
            InputData("CMD_IS_LOCAL_MODEL_SUPPORTED", jobId, dataContainer)
        val binder = connection.binder
        // Like the request methods, a missing or dead binder, or a failed send, schedules an error
        // for the returned job id.
        safeMessengerCall(binder, jobId, ::onResult, ::onError, connection.state) {
            binder?.send(messagePreparing.prepareMessage(inputData, ::onResult, ::onError))
        }
        return jobId
    }

    /**
     * Sends CMD_START_MODEL_DOWNLOAD with the same two-field payload as getLocalModelStatus; the
     * returned id only tracks the request, and whatever the service replies arrives through
     * onResult under that id.
     */
    fun startModelDownload(languageCode: String): Long {
        val jobId: Long = dataProvider.getNewJobId()
        val textJson = JSONObject().apply {
            put("version", "1")
            put("languageCode", languageCode)
        }
        val dataContainer = DataContainer(listOf(textJson.toString()))
        val inputData =
            InputData("CMD_START_MODEL_DOWNLOAD", jobId, dataContainer)
        val binder = connection.binder
        safeMessengerCall(binder, jobId, ::onResult, ::onError, connection.state) {
            binder?.send(messagePreparing.prepareMessage(inputData, ::onResult, ::onError))
        }

        return jobId
    }

    /**
     * Builds the Intent handed to onPermissionRequest, choosing by msgSubType. For
     * ACTION_APPROVAL_REQUEST the action and flags come from the top-level intent and flags keys,
     * and the whole string is attached as the aicoreInternal extra. For PERMISSION_REQUEST they
     * come from the nested aicoreInternal object, and only that object is attached. Any other
     * subtype reads the nested object but attaches the whole string. A missing msgSubType, intent
     * or nested object makes org.json throw JSONException.
     */
    private fun obtainPermissionIntent(permissionInfo: String): Intent {
        val infoJson = JSONObject(permissionInfo)
        val msgSubType = infoJson.getString("msgSubType")
        if (msgSubType == UseCaseResponseImpl.ApprovalType().ACTION_APPROVAL_REQUEST) {
            val intent = Intent(infoJson.getString("intent")).apply {
                // Absent flags set 0, so the Intent then carries no flags.
                flags = if (infoJson.has("flags")) infoJson.getInt("flags") else 0;
            }
            intent.putExtra("aicoreInternal", permissionInfo)
            return intent
        } else if (msgSubType == UseCaseResponseImpl.ApprovalType().PERMISSION_REQUEST) {
            val aicoreInternal = infoJson.getJSONObject("aicoreInternal")
            val intent = Intent(aicoreInternal.getString("intent")).apply {
                flags = if (aicoreInternal.has("flags")) aicoreInternal.getInt("flags") else 0;
            }
            // Here the extra is only the nested object re-serialized, for example {"intent":"x"},
            // not the full message that holds it.
            intent.apply { putExtra("aicoreInternal", aicoreInternal.toString()) }
            return intent

        } else {
            val aicoreInternal = infoJson.getJSONObject("aicoreInternal")
            val intent = Intent(aicoreInternal.getString("intent")).apply {
                flags = if (aicoreInternal.has("flags")) aicoreInternal.getInt("flags") else 0;
            }
            intent.apply { putExtra("aicoreInternal", permissionInfo) }
            return intent
        }
    }

    /**
     * Reads the REWRITE_TEXT model status from the data provider rather than sending a message, so
     * it returns a value instead of a job id; the status is logged only when Logger.DEBUG is on.
     */
    fun getStatus(): AiStatus {
        val status = dataProvider.getModelStatus(UseCase.REWRITE_TEXT).status
        if (Logger.DEBUG) Log.d(Logger.tag, "Status: ${status}")
        return status
    }

    /**
     * Overwrites all three account fields together; requests already sent keep the values they
     * were built with.
     */
    fun setLenovoIdToken(token: String, realmId:String, email: String) {
        this.lenovoIdToken = token;
        this.lenovoRealmId = realmId;
        this.lenovoIdEmail = email;
    }

    /**
     * Like getStatus, this reads from the data provider for the REWRITE_TEXT use case and needs no
     * job id.
     */
    fun isLoginRequired(): Boolean {
        return dataProvider.getUseCaseInfo(UseCase.REWRITE_TEXT).loginRequired
    }

    /**
     * Sends GET_USECASE_USAGE with a version of 1 and the three account fields but no text or
     * options, using the same binder check and error scheduling as the text requests.
     */
    fun getUsageInformation(): Long {
        val jobId = dataProvider.getNewJobId()
        val textJson = JSONObject().apply {
            put("version", "1")
            put("lenovoIdToken", lenovoIdToken)
            put("lenovoRealmId", lenovoRealmId)
            put("lenovoIdEmail", lenovoIdEmail)
        }
        val dataContainer = DataContainer(listOf(textJson.toString()))
        val inputData = InputData("GET_USECASE_USAGE", jobId, dataContainer)
        val binder = connection.binder
        if ((binder?.getBinder() == null) || !binder.getBinder()!!.isBinderAlive) {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: ${jobId}, messenger is null? = ${binder == null}, connection state = ${connection.state.value}, binder is alive = ${
                    binder?.getBinder()?.isBinderAlive
                }"
            )
            scheduleErrorResponse(
                jobId = jobId,
                onResult = ::onResult,
                200L,
                onError = ::onError,
                connectionState = connection.state,
                exception = null
            )
            return jobId
        }
        try {
            connection.binder?.send(messagePreparing.prepareMessage(inputData, ::onResult, ::onError))
        } catch (exception: Exception) {
            scheduleErrorResponse(
                jobId = jobId,
                onResult = ::onResult,
                200L,
                onError = ::onError,
                connectionState = connection.state,
                exception = exception
            )
        }

        return jobId
    }

    /**
     * Each reply for each job passes here. A result whose status is USER_APPROVAL_NEEDED becomes a
     * permission request: its first text entry is the approval JSON, passed both as it is and as
     * the Intent from obtainPermissionIntent. Everything else, null included, goes straight to the
     * callback's onResult.
     */
    internal fun onResult(result: OutputData?) {
        if (result != null && result.status == UseCaseResponseImpl().USER_APPROVAL_NEEDED) {
            val pendingIntentString = result.data?.text?.first()
            // If the approval result has no text, neither callback method is called, so that job
            // gets no response.
            if (pendingIntentString != null) {
                rewriteTextCallback?.onPermissionRequest(
                    pendingIntentString,
                    obtainPermissionIntent(pendingIntentString)
                )
            }
        } else {
            rewriteTextCallback?.onResult(result)
        }
    }

    /**
     * Errors from replies, and any that scheduleErrorResponse delivers through the onError it was
     * given, reach the callback here; with no stored callback they are dropped.
     */
    internal fun onError(exception: Exception) {
        rewriteTextCallback?.onRewriteTextError(exception)
    }
}
