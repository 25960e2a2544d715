/*
 * Connects to the action search service and sends it requests. Callers bind with a callback, then
 * call request methods. Each method builds a JSON payload, sends it through the bound messenger
 * and returns a job id at once; the outcome comes back later through the callback. Every request
 * method takes a fresh job id from the data provider and checks that the remote binder is alive.
 * If the binder is dead or the send throws, the job goes to scheduleErrorResponse instead of
 * throwing. Replies enter through onResult and onError, which route them by status string.
 * Identity values set by the three-value setter are shared state copied into most payloads, and
 * bindToService must run first because it is the only place the callback is stored.
 */
package com.motorola.aicore.sdk.actionsearch

import android.content.Context
import android.content.Intent
import android.util.Log
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.actionsearch.callback.ActionSearchCallback
import com.motorola.aicore.sdk.actionsearch.message.ActionSearchMessagePreparing
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.core.safety.scheduleErrorResponse
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.model.UseCaseResponseImpl
import com.motorola.aicore.sdk.provider.AiServiceDataProvider
import com.motorola.aicore.sdk.summarization.exception.EmptySummarizationLanguage
import io.reactivex.disposables.Disposable
import org.json.JSONObject

/**
 * One instance holds one connection, one stored callback and one set of identity values. Request
 * methods read connection.binder each time they are called, so without a live bind they report
 * through the error path instead of sending.
 */
internal class ActionSearchModel(private val context: Context) {

    /**
     * Owns the bind, the connection state stream and the messenger binder that every request
     * method sends through.
     */
    private val connection = AiCoreConnectionMessengerImpl(context)
    private val messagePreparing = ActionSearchMessagePreparing()
    /**
     * Source of each new job id and of the synchronous status, version and login lookups.
     */
    private val dataProvider = AiServiceDataProvider(context)

    /**
     * Assigned only in bindToService; while it is null, every reply and error is dropped by the ?.
     * calls further down.
     */
    private var executeCallback: ActionSearchCallback? = null
    /**
     * Kept so that a second bind can drop the first subscription and unbind can stop the stream.
     */
    private var connectObservable: Disposable? = null

    /**
     * Copied into the payloads of five request methods at the moment each payload is built; the
     * setter further down replaces all three together.
     */
    private var lenovoIdToken = ""
    private var lenovoRealmId = ""
    private var lenovoIdEmail = ""

    /**
     * Binds using the use case intent and forwards each connection state to the given callback;
     * instantLoad and timeout pass through to the connection unchanged.
     */
    fun bindToService(
        callback: ActionSearchCallback,
        instantLoad: Boolean = false,
        timeout: Int? = null
    ) {
        // Stored first so that onResult and onError can reach this callback for any request sent
        // after the bind.
        this.executeCallback = callback

        connection.bindToService(
            UseCase.ACTION_SEARCH.intent,
            instantLoad,
            timeout
        )

        // Disposing the old subscription first keeps a repeated bind from delivering each state to
        // both the old and the new callback.
        connectObservable?.dispose()
        connectObservable = connection.state.subscribe({
            callback.onBindResult(it)
        }) {
            // A failure in the state stream is logged and reported as ERROR; an Rx stream ends
            // after an error, so no further states follow from this subscription.
            Log.w(Logger.tag, "SDK Exception on subscribe: ${it.message}")
            callback.onBindResult(AIConnectionState.ERROR)
        }
    }

    /**
     * Reports DISCONNECTED through the stored callback before unbinding, then stops the state
     * subscription. The callback field is not cleared, so replies that still arrive are delivered
     * to it.
     */
    fun unbindFromService() {
        executeCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        connectObservable?.dispose()
    }

    /**
     * Sends one action search request and returns the job id in every path, including a dead
     * connection or a failed send; both success and failure arrive later through the callback.
     */
    fun applyActionSearch(
        languageCode: String? = "und",
        text: String,
        packageName: String? = "",
        status: Int,
        cmd: String = ActionSearchFuncs.CMD_FDA.cmd
    ): Long {
        val jobId = dataProvider.newJobId
        val requestJSON = JSONObject()
        // If languageCode or packageName is passed as null, JSONObject.put removes that key, so
        // the payload simply lacks it; status is always written as a number.
        requestJSON.put("languageCode", languageCode)
        requestJSON.put("text", text)
        requestJSON.put("status", status)
        requestJSON.put("packageName", packageName)
        requestJSON.put("lenovoIdToken", lenovoIdToken)
        requestJSON.put("lenovoRealmId", lenovoRealmId)
        requestJSON.put("lenovoIdEmail", lenovoIdEmail)
        // The whole request travels as the single text element of the container, serialized as a
        // JSON string.
        val data = DataContainer(listOf(requestJSON.toString()))
        val inputData = InputData(cmd = cmd, jobId = jobId, data = data)

        // Read once here for the liveness check; the send further down reads connection.binder
        // again.
        val messenger = connection.binder
        // Wrapped as lambdas so scheduleErrorResponse can route its outcome into the same onResult
        // and onError path that real replies take.
        val onResultCallback = { output: OutputData? -> onResult(output) }
        val onErrorCallback = { exception: Exception? -> onError(exception) }
        // The same stream bindToService subscribes to; here its current value is only logged.
        val connectionState = connection.state

        // The != true test is true for a null messenger, a null binder or a dead remote process.
        // Example: before the bind has connected, binder is null. The request is then logged and
        // handed to scheduleErrorResponse with 200L, the state stream and a null exception, and
        // the job id is still returned.
        if (messenger?.binder?.isBinderAlive != true) {
            Log.w(
                Logger.tag, "SDK - " +
                        " Invalid connection : " +
                        "jobId: $jobId, " +
                        "messenger is null? = ${messenger == null}, " +
                        "connection state = ${connectionState.value}, " +
                        "binder is alive = ${messenger?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                null
            )
            return jobId
        }

        // If connection.binder has become null since the check, the ?. skips the send; in that
        // case no error is scheduled, and the job id is still returned.
        return try {
            connection.binder?.send(
                messagePreparing.prepareMessage(
                    data = inputData,
                    onResult = { onResult(it) },
                    onError = { onError(it) }
                )
            )
            jobId
        } catch (e: Exception) {
            // A send that throws, such as Messenger.send raising RemoteException for a target that
            // died after the check, goes through the same scheduled path with the caught exception
            // attached.
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                e
            )
            jobId
        }
    }

    /**
     * Asks the service for a next move from a prompt, optionally with images referenced by the
     * URIs in imageData; the command is fixed and the payload has no status or packageName keys.
     */
    fun exploreNextMove(
        languageCode: String? = "und",
        prompt: String,
        imageData: DataContainer? = null,
    ): Long {
        val jobId = dataProvider.newJobId
        val requestJSON = JSONObject()
        requestJSON.put("languageCode", languageCode)
        requestJSON.put("text", prompt)
        requestJSON.put("lenovoIdToken", lenovoIdToken)
        requestJSON.put("lenovoRealmId", lenovoRealmId)
        requestJSON.put("lenovoIdEmail", lenovoIdEmail)

        // Read access to each URI is granted to the fixed receiving package before sending, so
        // that package can open the content. With no imageData, nothing is granted.
        imageData?.uris?.forEach {
            context.grantUriPermission(
                "com.motorola.aicore",
                it,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }

        val cmd = ActionSearchFuncs.CMD_NEXT_MOVE.cmd
        // copy keeps the URIs and any other fields of imageData and replaces only its text with
        // the request JSON; without images, a plain container holds the JSON alone.
        val data = imageData?.copy(text = listOf(requestJSON.toString()))
            ?: DataContainer(listOf(requestJSON.toString()))
        val inputData = InputData(cmd = cmd, jobId = jobId, data = data)

        val messenger = connection.binder
        val onResultCallback = { output: OutputData? -> onResult(output) }
        val onErrorCallback = { exception: Exception? -> onError(exception) }
        val connectionState = connection.state

        if (messenger?.binder?.isBinderAlive != true) {
            Log.w(
                Logger.tag,
                "SDK - " +
                        " Invalid connection : " +
                        "jobId: $jobId, " +
                        "messenger is null? = ${messenger == null}, " +
                        "connection state = ${connectionState.value}, " +
                        "binder is alive = ${messenger?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                null
            )
            return jobId
        }

        return try {
            connection.binder?.send(
                messagePreparing.prepareMessage(
                    data = inputData,
                    onResult = { onResult(it) },
                    onError = { onError(it) }
                )
            )
            jobId
        } catch (e: Exception) {
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                e
            )
            jobId
        }
    }

    /**
     * Packs the action id, name, description, result, result type, session flag and history into
     * an OutputResultData. Its toString output is sent as the request text, and no status key is
     * sent.
     */
    fun getOutputByResult(
        languageCode: String? = "und",
        packageName: String? = "",
        actionId: String ,
        actionName: String = "",
        actionDesc: String = "",
        result: String,
        resultType: Int,
        isBaseLastSession: Boolean = true,
        historyData: String = "",
        cmd: String = ActionSearchFuncs.CMD_GET_OUTPUT_BY_RESULT.cmd
    ): Long {
        val jobId = dataProvider.newJobId
        val data = OutputResultData(actionId, actionName, actionDesc, result, resultType, isBaseLastSession, historyData)
        val requestJSON = JSONObject()
        requestJSON.put("languageCode", languageCode)
        requestJSON.put("text", data.toString())
        requestJSON.put("packageName", packageName)
        requestJSON.put("lenovoIdToken", lenovoIdToken)
        requestJSON.put("lenovoRealmId", lenovoRealmId)
        requestJSON.put("lenovoIdEmail", lenovoIdEmail)
        val dataContainer = DataContainer(listOf(requestJSON.toString()))
        val inputData = InputData(cmd = cmd, jobId = jobId, data = dataContainer)

        val messenger = connection.binder
        val onResultCallback = { output: OutputData? -> onResult(output) }
        val onErrorCallback = { exception: Exception? -> onError(exception) }
        val connectionState = connection.state

        if (messenger?.binder?.isBinderAlive != true) {
            Log.w(
                Logger.tag, "SDK - " +
                        " Invalid connection : " +
                        "jobId: $jobId, " +
                        "messenger is null? = ${messenger == null}, " +
                        "connection state = ${connectionState.value}, " +
                        "binder is alive = ${messenger?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                null
            )
            return jobId
        }

        return try {
            connection.binder?.send(
                messagePreparing.prepareMessage(
                    data = inputData,
                    onResult = { onResult(it) },
                    onError = { onError(it) }
                )
            )
            jobId
        } catch (e: Exception) {
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                e
            )
            jobId
        }
    }

    /**
     * Packs the user input and candidate strings into ChooseFromListData. onResult sends any reply
     * whose status equals the CMD_CHOOSE_FROM_LIST command string to onChooseOneFromList.
     */
    fun chooseOneFromList(
        languageCode: String? = "und",
        packageName: String? = "",
        userInput: String,
        list: List<String>,
        cmd: String = ActionSearchFuncs.CMD_CHOOSE_FROM_LIST.cmd
    ): Long {
        val jobId = dataProvider.newJobId
        // The list is sent as given; nothing here checks for an empty list or for duplicates.
        val data = ChooseFromListData(userInput, list)
        val requestJSON = JSONObject()
        requestJSON.put("languageCode", languageCode)
        requestJSON.put("text", data.toString())
        requestJSON.put("packageName", packageName)
        requestJSON.put("lenovoIdToken", lenovoIdToken)
        requestJSON.put("lenovoRealmId", lenovoRealmId)
        requestJSON.put("lenovoIdEmail", lenovoIdEmail)
        val dataContainer = DataContainer(listOf(requestJSON.toString()))
        val inputData = InputData(cmd = cmd, jobId = jobId, data = dataContainer)

        val messenger = connection.binder
        val onResultCallback = { output: OutputData? -> onResult(output) }
        val onErrorCallback = { exception: Exception? -> onError(exception) }
        val connectionState = connection.state

        if (messenger?.binder?.isBinderAlive != true) {
            Log.w(
                Logger.tag, "SDK - " +
                        " Invalid connection : " +
                        "jobId: $jobId, " +
                        "messenger is null? = ${messenger == null}, " +
                        "connection state = ${connectionState.value}, " +
                        "binder is alive = ${messenger?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                null
            )
            return jobId
        }

        return try {
            connection.binder?.send(
                messagePreparing.prepareMessage(
                    data = inputData,
                    onResult = { onResult(it) },
                    onError = { onError(it) }
                )
            )
            jobId
        } catch (e: Exception) {
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                e
            )
            jobId
        }
    }

    /**
     * Sends a bare command with no identity values; a reply whose status is
     * GET_AVAILABLE_LANGUAGES_SUCCESS is unpacked by onAvailableLanguagesResult.
     */
    fun getAvailableLanguageCodes(): Long {
        val jobId = dataProvider.newJobId
        // No data argument is passed, so InputData's default value for data is used.
        val inputData = InputData(cmd = "GET_AVAILABLE_LANGUAGES", jobId = jobId)

        val messenger = connection.binder
        val onResultCallback = { output: OutputData? -> onResult(output) }
        val onErrorCallback = { exception: Exception? -> onError(exception) }
        val connectionState = connection.state

        if (messenger?.binder?.isBinderAlive != true) {
            Log.w(
                Logger.tag, "SDK - " +
                        " Invalid connection : " +
                        "jobId: $jobId, " +
                        "messenger is null? = ${messenger == null}, " +
                        "connection state = ${connectionState.value}, " +
                        "binder is alive = ${messenger?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                null
            )
            return jobId
        }

        return try {
            connection.binder?.send(
                messagePreparing.prepareMessage(
                    data = inputData,
                    onResult = { onResult(it) },
                    onError = { onError(it) }
                )
            )
            jobId
        } catch (e: Exception) {
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                e
            )
            jobId
        }
    }

    /**
     * Same bare-command flow as the language query. onResult has no dedicated case for this reply,
     * so it reaches onExecuteResult unless its status matches one of the routed values.
     */
    fun getMetaInfo(): Long {
        val jobId = dataProvider.newJobId
        val inputData = InputData(cmd = "GET_META_INFO", jobId = jobId)

        val messenger = connection.binder
        val onResultCallback = { output: OutputData? -> onResult(output) }
        val onErrorCallback = { exception: Exception? -> onError(exception) }
        val connectionState = connection.state

        if (messenger?.binder?.isBinderAlive != true) {
            Log.w(
                Logger.tag, "SDK - " +
                        " Invalid connection : " +
                        "jobId: $jobId, " +
                        "messenger is null? = ${messenger == null}, " +
                        "connection state = ${connectionState.value}, " +
                        "binder is alive = ${messenger?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                null
            )
            return jobId
        }

        return try {
            connection.binder?.send(
                messagePreparing.prepareMessage(
                    data = inputData,
                    onResult = { onResult(it) },
                    onError = { onError(it) }
                )
            )
            jobId
        } catch (e: Exception) {
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                e
            )
            jobId
        }
    }

    /**
     * Synchronous, unlike the request methods: the status is read from the data provider and
     * returned directly, with no job id and no callback.
     */
    fun getStatus(): AiStatus {
        val status: AiStatus = dataProvider.getModelStatus(UseCase.ACTION_SEARCH).status
        if (Logger.DEBUG) {
            Log.d(Logger.tag, "Status: $status")
        }
        return status
    }

    /**
     * Builds the Intent handed to onPermissionRequest from the JSON string of an approval reply.
     * msgSubType decides where the action and flags are read and what goes into the aicoreInternal
     * extra. A body that is not JSON, or a missing required key, throws JSONException out through
     * onResult.
     */
    private fun obtainPermissionIntent(permissionInfo: String): Intent {
        val permissionInfoJson = JSONObject(permissionInfo)
        val permissionType = permissionInfoJson.getString("msgSubType")
        // Action approval case: the action and flags come from the top level, and the extra is the
        // full original string. Example: a body whose intent is "a.b.OPEN" with no flags key gives
        // Intent("a.b.OPEN") with flags 0, carrying the whole input as the extra.
        val permissionIntent = if ( permissionType == UseCaseResponseImpl.ApprovalType().ACTION_APPROVAL_REQUEST) {
            Intent(permissionInfoJson.getString("intent")).also { intent ->
                intent.flags = if (permissionInfoJson.has("flags")) {
                    permissionInfoJson.getInt("flags")
                } else {
                    0
                }
            }.putExtra("aicoreInternal", permissionInfo)
        } else if (permissionType == UseCaseResponseImpl.ApprovalType().PERMISSION_REQUEST){
            // Permission request case: the action and flags come from the nested aicoreInternal
            // object, and only that nested object, re-serialized, is passed on as the extra.
            val permissionInfoJSON = permissionInfoJson.getJSONObject("aicoreInternal")
            Intent(permissionInfoJSON.getString("intent")).also { intent ->
                intent.flags = if (permissionInfoJSON.has("flags")) {
                    permissionInfoJSON.getInt("flags")
                } else {
                    0
                }
            }.putExtra("aicoreInternal", permissionInfoJSON.toString())
        } else {
            // Any other subtype also reads the action and flags from the nested object, but passes
            // the full original string as the extra, as the action approval case does.
            val permissionInfoJSON = permissionInfoJson.getJSONObject("aicoreInternal")
            Intent(permissionInfoJSON.getString("intent")).also { intent ->
                intent.flags = if (permissionInfoJSON.has("flags")) {
                    permissionInfoJSON.getInt("flags")
                } else {
                    0
                }
            }.putExtra("aicoreInternal", permissionInfo)
        }
        return permissionIntent
    }

    /**
     * Read synchronously from the use case info held by the data provider.
     */
    fun getVersion(): String{
        val useCaseInfo = dataProvider.getUseCaseInfo(UseCase.ACTION_SEARCH)
       return useCaseInfo.version
    }

    /**
     * Same synchronous lookup as getVersion, returning the login requirement flag instead.
     */
    fun isLoginRequired(): Boolean{
        val loginRequired = dataProvider.getUseCaseInfo(UseCase.ACTION_SEARCH).loginRequired
        return loginRequired
    }

     /**
      * Replaces all three identity values at once. Requests already sent keep the values they were
      * built with, because each payload copies the fields when it is created.
      */
     fun setLenovoIdToken(token: String,realmId: String,email: String){
         lenovoIdToken = token
         lenovoRealmId = realmId
         lenovoIdEmail = email
     }

    /**
     * The payload carries only the three identity values, with no language or text, under the
     * usage command.
     */
    fun getUsageInformation(): Long {
        val jobId = dataProvider.newJobId

        val requestJSON = JSONObject()
        requestJSON.put("lenovoIdToken", lenovoIdToken)
        requestJSON.put("lenovoRealmId", lenovoRealmId)
        requestJSON.put("lenovoIdEmail", lenovoIdEmail)
        val data = DataContainer(listOf(requestJSON.toString()))

        val inputData = InputData(cmd = "GET_USECASE_USAGE", jobId = jobId, data = data)

        val messenger = connection.binder
        val onResultCallback = { output: OutputData? -> onResult(output) }
        val onErrorCallback = { exception: Exception? -> onError(exception) }
        val connectionState = connection.state

        if (messenger?.binder?.isBinderAlive != true) {
            Log.w(
                Logger.tag, "SDK - " +
                        " Invalid connection : " +
                        "jobId: $jobId, " +
                        "messenger is null? = ${messenger == null}, " +
                        "connection state = ${connectionState.value}, " +
                        "binder is alive = ${messenger?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                null
            )
            return jobId
        }

        return try {
            connection.binder?.send(
                messagePreparing.prepareMessage(
                    data = inputData,
                    onResult = { onResult(it) },
                    onError = { onError(it) }
                )
            )
            jobId
        } catch (e: Exception) {
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                e
            )
            jobId
        }
    }

    /**
     * Asks about the named engine, sent as the sole text element. onResult has no dedicated case
     * for this reply.
     */
    fun isActionSearchEngineAvailable(engineName: String): Long {
        val jobId = dataProvider.newJobId
        val data = DataContainer(listOf(engineName))
        val inputData = InputData("GET_AVAILABLE_ACTIONSEARCH_ENGINE", jobId,data)

        // Unlike the other request methods, the message is prepared before the liveness check, so
        // it is built even when the connection turns out to be dead and it is not sent.
        val data2Send = messagePreparing.prepareMessage(
            data = inputData,
            onResult = { onResult(it) },
            onError = { onError(it) }
        )

        val messenger = connection.binder
        val onResultCallback = { output: OutputData? -> onResult(output) }
        val onErrorCallback = { exception: Exception? -> onError(exception) }
        val connectionState = connection.state

        if (messenger?.binder?.isBinderAlive != true) {
            Log.w(
                Logger.tag, "SDK - " +
                        " Invalid connection : " +
                        "jobId: $jobId, " +
                        "messenger is null? = ${messenger == null}, " +
                        "connection state = ${connectionState.value}, " +
                        "binder is alive = ${messenger?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                null
            )
            return jobId
        }

        return try {
            connection.binder?.send(data2Send)
            jobId
        } catch (e: Exception) {
            scheduleErrorResponse(
                jobId,
                onResultCallback,
                200L,
                onErrorCallback,
                connectionState,
                e
            )
            jobId
        }
    }

    /**
     * Single entry point for replies. The status is compared against fixed values in order, and
     * the first match picks the handler; any other status, and a null result, goes to
     * onExecuteResult.
     */
    internal fun onResult(result: OutputData?) {
        // A fresh UseCaseResponseImpl supplies the status constant on each call. An approval reply
        // with null text triggers no callback at all, and an empty text list makes first() throw
        // NoSuchElementException.
        if (result?.status == UseCaseResponseImpl().USER_APPROVAL_NEEDED){
            val permissionInfo = result.data?.text?.first()
            permissionInfo?.let {
                executeCallback?.onPermissionRequest(permissionInfo,obtainPermissionIntent(permissionInfo))
            }
        }
        else if (result?.status == GET_AVAILABLE_LANGUAGES_SUCCESS) {
            onAvailableLanguagesResult(result)
        } else if (result?.status == IS_LANGUAGE_SUPPORTED_SUCCESS) {
            onIsLanguageSupportedResult(result)
        } else if (result?.status == ActionSearchFuncs.CMD_CHOOSE_FROM_LIST.cmd) {
            onChooseOneFromList(result)
        } else if (result?.status == ActionSearchFuncs.CMD_GET_OUTPUT_BY_RESULT.cmd) {
            onOutputByResult(result)
        } else {
            executeCallback?.onExecuteResult(result)
        }
    }

    /**
     * Null data or null text becomes an empty list, which is reported as an error rather than as
     * an empty success.
     */
    private fun onAvailableLanguagesResult(result: OutputData?) {
        val categories = result?.data?.text ?: listOf()
        if (Logger.DEBUG) {
            Log.d(Logger.tag, "Available Languages: ${categories.toList()}")
        }
        if (categories.isNotEmpty()) {
            executeCallback?.onAvailableLanguageCodes(categories)
        } else {
            // An empty list reaches onExecuteError as EmptySummarizationLanguage, an exception
            // type from the summarization package.
            onError(EmptySummarizationLanguage())
        }
    }

    /**
     * Reads the first text element as a boolean: "true" in any letter case gives true, and any
     * other text gives false. Null result or null text gives false, and an empty list makes
     * first() throw, which the catch also turns into false.
     */
    private fun onIsLanguageSupportedResult(result: OutputData?) {
        val isSupported = try {
            val text = result?.data?.text?.first()
            text?.toBoolean() ?: false
        } catch (ex: Exception) {
            false
        }
        executeCallback?.onIsLanguageCodeSupportedResult(isSupported)
    }

    /**
     * The whole reply is passed through unparsed; the callback reads its fields itself.
     */
    private fun onOutputByResult(result: OutputData?) {
        executeCallback?.onOutputByResult(result)
    }

    private fun onChooseOneFromList(result: OutputData?) {
        executeCallback?.onChooseOneFromList(result)
    }

    /**
     * Receives the error lambda of every sent message, errors delivered through
     * scheduleErrorResponse, and the empty language list case; it is dropped when no callback is
     * stored.
     */
    internal fun onError(exception: Exception?) {
        executeCallback?.onExecuteError(exception)
    }

    /**
     * Status strings that onResult compares against to route the two language replies to their
     * handlers.
     */
    companion object {

        @Deprecated("just while the FrontCamera solution is not ready")
        const val GET_AVAILABLE_LANGUAGES_SUCCESS = "get_available_language_success"

        @Deprecated("just while the FrontCamera solution is not ready")
        const val IS_LANGUAGE_SUPPORTED_SUCCESS = "is_language_supported_success"

    }

}
