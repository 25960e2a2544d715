/*
 * Wraps a messenger connection to the AI service's action-search use case. Callers bind with a
 * callback first. Each request method then builds an InputData with a new job id, sends it, and
 * returns that id at once; the answer arrives later through onResult or onError, which route it to
 * the stored callback. Most requests go through executeCommand, which puts a JSON object holding
 * the three stored ID fields ahead of the string parameters. getUsageInformation and
 * applyTranslate build and send their own payloads.
 */
package com.motorola.aicore.sdk.actionsearch

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import io.reactivex.disposables.Disposable
import org.json.JSONArray
import org.json.JSONObject

class ActionKBModel(private val context: Context) {

    private val connection = AiCoreConnectionMessengerImpl(context)
    private val messagePreparing = ActionSearchMessagePreparing()
    private val dataProvider = AiServiceDataProvider(context)

    /**
     * These three values start empty and are only changed by setLenovoIdToken. Every request built
     * after that call carries whatever they hold at that time.
     */
    private var lenovoIdToken: String = ""
    private var lenovoRealmId: String = ""
    private var lenovoIdEmail: String = ""

    private var connectObservable: Disposable? = null
    /**
     * Set only by bindToService. Until then, results and errors reaching onResult and onError are
     * dropped, because every use is a safe call.
     */
    private var executeCallback: ActionSearchCallback? = null

    fun bindToService(callback: ActionSearchCallback, instantLoad: Boolean = false, timeout: Int? = null) {
        executeCallback = callback
        connection.bindToService(UseCase.ACTION_SEARCH.intent, instantLoad, timeout)
        // The old subscription is disposed before a new one is made, so repeated binds leave only
        // one subscription forwarding state changes.
        connectObservable?.dispose()
        connectObservable = connection.state
            .subscribe ({ state ->
                callback.onBindResult(state)
            }, { throwable ->
                Log.w(Logger.tag, "SDK Exception on subscribe: ${throwable.message}")
                // An error in the state stream is reported to the caller as an ERROR bind result
                // rather than being rethrown.
                callback.onBindResult(AIConnectionState.ERROR)
            })
    }

    fun unbindFromService() {
        // The caller is told DISCONNECTED before the unbind itself. The callback stays stored, so
        // late results can still reach it.
        executeCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        connectObservable?.dispose()
    }

    fun getStatus(): AiStatus {
        return dataProvider.getModelStatus(UseCase.ACTION_SEARCH).status.also {
            if (Logger.DEBUG) Log.d(Logger.tag, "Status: $it")
        }
    }

    /**
     * Always returns false; nothing else in this class reads it.
     */
    fun isLoginRequired() = false

    /**
     * This method is used to get permission intent by given permission info
     */
    private fun obtainPermissionIntent(permissionInfo: String): Intent{
        // getString throws JSONException when "msgSubType" is missing, so a permission payload
        // without it fails here. Three layouts are handled in order: an action approval, a
        // permission request, then any other subtype.
        val permissionInfoJson = JSONObject(permissionInfo)
        var permissionIntent: Intent? = null
        var intent : String?
        var flags: Int?

        if(permissionInfoJson.getString("msgSubType") == UseCaseResponseImpl.ApprovalType().ACTION_APPROVAL_REQUEST) {
            intent = permissionInfoJson.getString("intent")
            // A missing "flags" key gives 0, so the Intent keeps no flags.
            flags = if (permissionInfoJson.has("flags")) permissionInfoJson.getInt("flags") else 0

            permissionIntent = Intent(intent).apply {
                this.flags = flags
            }
            // For an action approval, the intent and flags are read from the top level, and the
            // whole original payload is attached as the extra.
            permissionIntent.putExtra("aicoreInternal", permissionInfo)

            return permissionIntent
        }

        if(permissionInfoJson.getString("msgSubType") == UseCaseResponseImpl.ApprovalType().PERMISSION_REQUEST) {
            // For a permission request, the intent, flags and the attached extra all come from the
            // nested "aicoreInternal" object. Only that inner object's string is attached, not the
            // full payload.
            val aicoreInternalJson = permissionInfoJson.getJSONObject("aicoreInternal")
            intent = aicoreInternalJson.getString("intent")
            flags = if (aicoreInternalJson.has("flags")) aicoreInternalJson.getInt("flags") else 0
            permissionIntent = Intent(intent).apply {
                this.flags = flags
            }
            permissionIntent.putExtra("aicoreInternal", aicoreInternalJson.toString())
            return permissionIntent
        }

        // Any other subtype reads the intent and flags from the nested object like a permission
        // request, but attaches the full original payload, like an action approval.
        val aicoreInternalJson = permissionInfoJson.getJSONObject("aicoreInternal")
        intent = aicoreInternalJson.getString("intent")
        flags = if (aicoreInternalJson.has("flags")) aicoreInternalJson.getInt("flags") else 0
        permissionIntent = Intent(intent).apply {
            this.flags = flags
        }
        permissionIntent.putExtra("aicoreInternal", permissionInfo)

        return permissionIntent
    }

    fun getVersion() = dataProvider.getUseCaseInfo(UseCase.ACTION_SEARCH).version

    /**
     * Does not use executeCommand. The only payload entry is the ID JSON, sent under the literal
     * command "GET_USECASE_USAGE". The returned id identifies the later result.
     */
    fun getUsageInformation(): Long {
        val jobId = dataProvider.newJobId
        val tokenJSONObject = JSONObject().apply {
            put("lenovoIdToken", lenovoIdToken)
            put("lenovoRealmId", lenovoRealmId)
            put("lenovoIdEmail", lenovoIdEmail)
        }

        val dataContainer = DataContainer (listOf(tokenJSONObject.toString()))
        val inputData = InputData("GET_USECASE_USAGE", jobId, dataContainer)

        val messenger = connection.binder
        val binder = messenger?.binder
        // Sending needs both a non-null messenger and a live binder. Otherwise the job is never
        // sent, and the job id, both handlers, 200L and the connection state are passed to
        // scheduleErrorResponse with no exception.
        if (binder != null && binder.isBinderAlive) {
            try {
                connection.binder?.send( messagePreparing.prepareMessage(inputData, this@ActionKBModel::onResult, this@ActionKBModel::onError) )
            } catch (e: Exception) {
                // A send that throws gets the same scheduleErrorResponse arguments as a dead
                // connection, plus the caught exception.
                scheduleErrorResponse(jobId, this@ActionKBModel::onResult, 200L,this@ActionKBModel::onError, connection.state, e)
            }
        }
        else {
            Log.w(Logger.tag,"SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${messenger == null}, connection state = ${connection.state.value}, binder is alive = ${binder?.isBinderAlive}")
            scheduleErrorResponse(jobId, this@ActionKBModel::onResult, 200L,this@ActionKBModel::onError, connection.state, null)
        }

        return jobId
    }

    fun setLenovoIdToken(token: String, realmId: String, email: String) {
        this.lenovoIdToken = token
        this.lenovoRealmId = realmId
        this.lenovoIdEmail = email
    }

    fun applyTranslate(jsonStringList: List<String>): Long {
        val jobId = dataProvider.newJobId
        // Each input string becomes a JSON string element, not a parsed object. It sits under
        // "dataJsonArray" next to the ID fields in one JSON payload entry.
        val jsonArray = JSONArray(jsonStringList)

        val tokenJSONObject = JSONObject().apply {
            put("dataJsonArray", jsonArray)
            put("lenovoIdToken", lenovoIdToken)
            put("lenovoRealmId", lenovoRealmId)
            put("lenovoIdEmail", lenovoIdEmail)
        }

        val dataContainer = DataContainer (listOf(tokenJSONObject.toString()))
        val inputData = InputData(ActionSearchFuncs.CMD_ACTIONS_TRANSLATE.cmd, jobId, dataContainer)

        val messenger = connection.binder
        val binder = messenger?.binder
        if (binder != null && binder.isBinderAlive) {
            try {
                connection.binder?.send( messagePreparing.prepareMessage(inputData, this@ActionKBModel::onResult, this@ActionKBModel::onError) )
            } catch (e: Exception) {
                scheduleErrorResponse(jobId, this@ActionKBModel::onResult, 200L,this@ActionKBModel::onError, connection.state, e)
            }
        }
        else {
            Log.w(Logger.tag,"SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${messenger == null}, connection state = ${connection.state.value}, binder is alive = ${binder?.isBinderAlive}")
            scheduleErrorResponse(jobId, this@ActionKBModel::onResult, 200L,this@ActionKBModel::onError, connection.state, null)
        }

        return jobId
    }

    /**
     * @param async Sent to the service ahead of the actions.
     *        Defaults to true.
     */
    fun insertActions(actions: List<Action>, async: Boolean = true): Long {
        // Parameter order matters. After executeCommand puts the IDs first, two actions with async
        // true are sent as [ID JSON, "true", action1, action2].
        val data: MutableList<String> = mutableListOf(async.toString())
        data.addAll(actions.map { it.toString() })
        return executeCommand("insert_actions", data)
    }

    /**
     * @param async Sent to the service ahead of the actions.
     *        Defaults to true.
     */
    fun updateActions(actions: List<Action>, async: Boolean = true): Long {
        val data: MutableList<String> = mutableListOf(async.toString())
        data.addAll(actions.map { it.toString() })
        return executeCommand("update_actions", data)
    }

    /**
     * Retrieve actions with a single column filter (equality) only.
     */
    fun getActions(key: String, values: List<String>) =
        getActions(listOf(ActionFilter(key, values)))

    /**
     * Retrieve actions using a list of column filters (equality). Multiple filters for the same
     * column are supported.
     *
     * @param enabledOnly When true only enabled actions match the filter/query.
     */
    fun getActions(filters: List<ActionFilter>, enabledOnly: Boolean = true): Long {
        // The enabled filter goes after the caller's filters. For example, one filter with
        // enabledOnly true becomes [filter, ("disable", ["false"])].
        val filtersList =
            if (enabledOnly) filters + createEnabledFilter()
            else filters
        val data = filtersList.map { it.toString() }
        return executeCommand("get_actions", data)
    }

    /**
     * @param enabledOnly When true only enabled actions match the filter.
     */
    fun getAllActions(enabledOnly :Boolean = true): Long {
        // With enabledOnly true, this sends get_actions with only the enabled filter. With false,
        // it sends get_all_actions with no parameters beyond the IDs.
        return if (enabledOnly) getActions(emptyList()) else executeCommand("get_all_actions")
    }

    /**
     * Remove actions using a single column filter (equality).
     */
    fun removeActions(key: String, values: List<String>) =
        removeActions(listOf(ActionFilter(key, values)))

    /**
     * Remove actions using a list of column filters (equality).
     * Multiple filters for the same column are supported.
     */
    fun removeActions(filters: List<ActionFilter>): Long {
        val data = filters.map { it.toString() }
        return executeCommand("remove_actions", data)
    }

    /**
     * @param query Text input used to find similar actions.
     * @param max Maximum number of actions to return.
     * @param filters List of column based filters.
     * @param enabledOnly When true only enabled actions match the filter.
     */
    fun queryActions(
        query: String,
        max: Int,
        filters: List<ActionFilter> = emptyList(),
        enabledOnly: Boolean = true,
    ): Long {
        // Unlike getActions, the enabled filter here sits before the caller's filters. Query
        // "wifi", max 5 and one filter give [ID JSON, "wifi", "5", enabled filter, filter].
        val data: MutableList<String> = mutableListOf(query, max.toString())
        if (enabledOnly) {
            data.add(createEnabledFilter().toString())
        }
        data.addAll(filters.map { it.toString() })
        return executeCommand("search_actions", data)
    }

    fun fdaQueryActions(query: String): Long {
        return executeCommand("test_query_actions", listOf(query))
    }

    fun getPreloadActionsInfo(ids: List<String> = emptyList()): Long {
        return executeCommand("get_preload_actions_info", ids)
    }

    fun insertPreloadActions(preloads: List<PreloadFileInfo>): Long {
        // Read access to each file is granted to the service package before the command is sent,
        // so the service can open the URIs named in the parameters.
        preloads.forEach {
            context.grantUriPermission(
                "com.motorola.aicore",
                it.uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        return executeCommand(
            "insert_preload_actions",
            preloads.map { it.toString() }
        )
    }

    fun clearAllActions(): Long {
        return executeCommand("clear")
    }

    /**
     * Grants the AI service read access to the given files and asks it to convert them
     * into preload actions.
     */
    fun convertPreloadActionFiles(uris: List<Uri>): Long {
        // The URIs travel as strings in the data list, not through executeCommand's uris argument.
        // The grant above is what lets the service open them.
        uris.forEach {
            context.grantUriPermission(
                "com.motorola.aicore",
                it,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        return executeCommand(
            "convert_to_preload_actions",
            uris.map { it.toString() }
        )
    }

    fun insertNouns(nouns: List<Noun>): Long {
        return executeCommand("insert_nouns", nouns.map { it.toString() })
    }

    fun updateNouns(nouns: List<Noun>): Long {
        return executeCommand("update_nouns", nouns.map { it.toString() })
    }

    fun getNouns(ids: List<String>): Long {
        return executeCommand("get_nouns", ids)
    }

    fun getAllNouns(): Long {
        return executeCommand("get_all_nouns")
    }

    fun removeNouns(ids: List<String>): Long {
        return executeCommand("remove_nouns", ids)
    }

    fun clearAllNouns(): Long {
        return executeCommand("clear_nouns")
    }

    fun findNouns(query: String): Long {
        return executeCommand("find_nouns", listOf(query))
    }

    fun translateWithNouns(query: String, targetLang: String): Long {
        return executeCommand("translate_with_nouns", listOf(query, targetLang))
    }

    /**
     * Create a filter for enabled actions only. Disabled actions are excluded using this
     * filter.
     */
    private fun createEnabledFilter() = ActionFilter("disable", listOf("false"))

    /**
     * Sends a command to the AI service with the Lenovo ID token data prepended to its
     * parameters. Results and errors are forwarded to the callbacks.
     */
    private fun executeCommand(
        command: String,
        data: List<String>? = null,
        uris: List<Uri>? = null,
        ): Long {
        val tokenJSONObject = JSONObject().apply {
            put("lenovoIdToken", lenovoIdToken)
            put("lenovoRealmId", lenovoRealmId)
            put("lenovoIdEmail", lenovoIdEmail)
        }
        // The caller's list is copied, so their list is never changed. Null data yields a list
        // holding only the ID JSON, which is always at index 0.
        val dataWithToken = data?.toMutableList() ?: mutableListOf()
        dataWithToken.add(0, tokenJSONObject.toString())
        // A new job id per call is what the caller matches against the later result. It is
        // returned even when sending fails.
        val jobId = dataProvider.newJobId

        val inputData = InputData(
            command,
            jobId,
            DataContainer(dataWithToken, uris = uris)
        )

        val messenger = connection.binder
        val binder = messenger?.binder
        // Same liveness check and failure handling as getUsageInformation: a dead connection or a
        // throwing send is passed to scheduleErrorResponse with 200L, with or without the
        // exception.
        if (binder != null && binder.isBinderAlive) {
            try {
                connection.binder?.send(
                    messagePreparing.prepareMessage(
                        inputData,
                        this@ActionKBModel::onResult,
                        this@ActionKBModel::onError
                    )
                )
            } catch (e: Exception) {
                scheduleErrorResponse(
                    jobId,
                    this@ActionKBModel::onResult,
                    200L,
                    this@ActionKBModel::onError,
                    connection.state,
                    e
                )
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${messenger == null}, connection state = ${connection.state.value}, binder is alive = ${binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                this@ActionKBModel::onResult,
                200L,
                this@ActionKBModel::onError,
                connection.state,
                null
            )
        }

        return jobId
    }

    internal fun onResult(outputData: OutputData?) {
        // A null outputData fails this check and is passed to onExecuteResult as null.
        if(outputData?.status == UseCaseResponseImpl().USER_APPROVAL_NEEDED){
            // In the approval case, the first text entry is the permission payload. If the text
            // list is null, nothing is delivered to the callback at all.
            val permissionInfo = outputData.data?.text?.first()
            permissionInfo?.let {
                // The payload goes out both raw and as the Intent built by obtainPermissionIntent,
                // so a JSON error there is thrown from here.
                executeCallback?.onPermissionRequest(it, obtainPermissionIntent(it))
            }
        }
        else {
            executeCallback?.onExecuteResult(outputData)
        }
    }

    /**
     * Forwards send and connection failures to the stored callback. It does nothing if
     * bindToService was never called.
     */
    internal fun onError(e: Exception) {
        executeCallback?.onExecuteError(e)
    }
}
