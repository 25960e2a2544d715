package com.motorola.aicore.sdk.globalsearch

import android.content.Context
import android.content.Intent
import android.os.RemoteException
import android.util.Log
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.core.safety.safeMessengerCall
import com.motorola.aicore.sdk.core.safety.scheduleErrorResponse
import com.motorola.aicore.sdk.globalsearch.callback.GlobalSearchBrokerCallback
import com.motorola.aicore.sdk.globalsearch.message.GlobalSearchBrokerMessagePreparing
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.provider.AiServiceDataProvider
import io.reactivex.disposables.Disposable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Use class that abstract [AiCoreConnectionMessengerImpl] to manage the bind and call the AI Global Search use case.
 * @constructor Create empty Global search broker
 * @param context [Context] to establish AI Connection to call the Global Search Use case.
 */
class GlobalSearchBroker(context: Context) {

    private val connection = AiCoreConnectionMessengerImpl(context)

    private val messagePreparing = GlobalSearchBrokerMessagePreparing()

    private var globalSearchBrokerCallback: GlobalSearchBrokerCallback? = null

    private val dataProvider = AiServiceDataProvider(context)

    private var connectObservable: Disposable? = null

    /**
     * These values are held in memory only and are read by sendInputForAISearch and
     * getUsageInformation.
     */
    private var lenovoIdToken = ""
    private var lenovoRealmId = ""
    private var lenovoIdEmail = ""


    /**
     * Establish the connection to Global Search Use Case
     * @param callback [GlobalSearchBrokerCallback] the update callback of connection state and global search result callback
     * @param instantLoad [Boolean] setting instantLoad of the AIConnection , by default it is false
     * @param timeout [Int] setting time out value for the connection
     */
    fun bindToService(
        callback: GlobalSearchBrokerCallback,
        instantLoad: Boolean = false,
        timeout: Int? = null
    ) {
        // The callback is stored before binding so that results and errors from any sender reach
        // it. It stays set after unbind.
        globalSearchBrokerCallback = callback
        connection.bindToService(UseCase.GLOBAL_SEARCH.intent, instantLoad, timeout)
        connectObservable?.dispose()
        // Errors on the state stream are logged and reported as ERROR rather than propagated.
        connectObservable = connection.state
            .subscribe(
                {
                    callback.onBindResult(it)
                }, {
                    Log.w(Logger.tag, "SDK Exception on subscribe: ${it.message}")
                    callback.onBindResult(AIConnectionState.ERROR)
                })
    }

    /**
     * Properly close the connection after use.
     */
    fun unbindFromService() {
        // DISCONNECTED is reported before the connection is released and before the state
        // subscription is disposed. The callback may therefore also receive states emitted during
        // unbinding.
        globalSearchBrokerCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        connectObservable?.dispose()
    }

    /**
     * Send input to the Global Search Use case.
     * @param prompt [String] - the prompt to be sent to the Global Search Use Case.
     * @return [Long]  - the ID number of the request
     */
    fun sendInput(prompt: String): Long {
        val jobId = dataProvider.getNewJobId()
        val dataContainer = DataContainer(listOf(prompt))
        // Each sender uses its own first argument to InputData; the rest of the message is built
        // the same way.
        val inputData = InputData(
            "gsc", jobId, dataContainer
        )

        val message = messagePreparing.prepareGlobalSearchMessage(
            inputData, ::onResult, ::onError
        )

        // Sends only when the binder exists and is alive. Otherwise no message goes out and an
        // error is scheduled with a null exception. The job id is returned either way, so the
        // caller can match the later error to this request.
        if (connection.binder?.binder?.isBinderAlive == true) {
            try {
                connection.binder?.send(message)
            } catch (ex: Exception) {
                // A send failure is not rethrown. It goes to the same scheduled error path as a
                // dead binder, with the caught exception attached.
                scheduleErrorResponse(
                    jobId, ::onResult, 200L, ::onError, connection.state, ex
                )
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, " + "messenger is null? = ${connection.binder == null}, connection state = ${connection.state.value}, " + "binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId, ::onResult, 200L, ::onError, connection.state, null
            )
        }
        // The id is returned even if sending failed, because the failure arrives later through the
        // error callback.
        return jobId
    }

    /**
     * Send input to Global Search UseCase for AI Search with the customer provided parameters and obtain JobId value.
     * @param aiSearchParams [AISearchParams] that contains all the aiSearch related parameters.
     * @return [Long] the ID number that identifies the request.
     */
    fun sendInputForAISearch(aiSearchParams: AISearchParams): Long {
        val jobId = dataProvider.getNewJobId()
        val aiSearchInput = JSONObject().apply {
            put("version", "1")
            put("query", aiSearchParams.userQuery)
            // These three values are empty strings until setLenovoIdToken is called, and they are
            // sent as they are.
            put("lenovoIdToken", lenovoIdToken)
            put("lenovoRealmId", lenovoRealmId)
            put("lenovoIdEmail", lenovoIdEmail)
            put("localeCode", aiSearchParams.localeCode)
            // With retry set, the engine field is always "retry" and the requested engine is
            // ignored.
            if (aiSearchParams.retry) {
                put("engine", "retry")
            } else {
                put("engine", aiSearchParams.aiSearchEngine)
            }
            put("pkb_usage", aiSearchParams.pkbUsage)
            // A null or empty value is sent as the text "{}", so the key is always present.
            if (aiSearchParams.internalMetadata.isNullOrEmpty()) {
                put("internal_metadata", "{}")
            } else {
                put("internal_metadata", aiSearchParams.internalMetadata)
            }
            // The answer types are sent as a JSON array.
            put("answer_types", JSONArray(aiSearchParams.answerTypes))
        }
        val dataContainer = DataContainer(listOf(aiSearchInput.toString()))
        val inputData = InputData(
            "gsc_ai_search", jobId, dataContainer
        )
        val message = messagePreparing.prepareGlobalSearchMessage(
            inputData, ::onResult, ::onError
        )

        if (connection.binder?.binder?.isBinderAlive == true) {
            try {
                connection.binder?.send(message)
            } catch (ex: Exception) {
                scheduleErrorResponse(
                    jobId, ::onResult, 200L, ::onError, connection.state, ex
                )
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, " + "messenger is null? = ${connection.binder == null}, connection state = ${connection.state.value}, " + "binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId, ::onResult, 200L, ::onError, connection.state, null
            )
        }
        return jobId
    }

    /**
     * Generate the jobId to send the prompt to the MotoAi
     */
    fun sendInputForMotoAiPromptFilter(prompt: String): Long {
        val jobId = dataProvider.getNewJobId()
        val dataContainer = DataContainer(listOf(prompt))
        val inputData = InputData(
            "gsc_motoai_pf", jobId, dataContainer
        )

        val message = messagePreparing.prepareGlobalSearchMessage(
            inputData, ::onResult, ::onError
        )

        if (connection.binder?.binder?.isBinderAlive == true) {
            try {
                connection.binder?.send(message)
            } catch (ex: Exception) {
                scheduleErrorResponse(
                    jobId, ::onResult, 200L, ::onError, connection.state, ex
                )
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, " + "messenger is null? = ${connection.binder == null}, connection state = ${connection.state.value}, " + "binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId, ::onResult, 200L, ::onError, connection.state, null
            )
        }

        return jobId
    }

    /**
     * Generate the jobId to send the query to Search Settings and Apps
     */
    @Throws(RemoteException::class, JSONException::class)
    fun sendInputForSettingsAndAppSearchCN(
        prompt: String, searchSettings: Boolean = true, searchApps: Boolean = false
    ): Long {
        val jobId = dataProvider.getNewJobId()

        val input = JSONObject().apply {
            put("query", prompt)
            // By default only settings are searched; apps must be requested explicitly.
            put("settings", searchSettings)
            put("apps", searchApps)
        }

        val dataContainer = DataContainer(listOf(input.toString()))
        val inputData = InputData(
            "gsc_settings_and_app", jobId, dataContainer
        )

        val message = messagePreparing.prepareGlobalSearchMessage(
            inputData, ::onResult, ::onError
        )
        // As for the other requests, a missing or dead binder, or a failed send, schedules an error
        // for the returned job id.
        safeMessengerCall(connection.binder, jobId, ::onResult, ::onError, connection.state) { connection.binder?.send(message) }
        return jobId
    }

    /**
     * Get the status of the Global Search UseCase.
     * @return [AiStatus] the [status][AiStatus] of the use case.
     */
    fun getStatus(): AiStatus = dataProvider.getModelStatus(UseCase.GLOBAL_SEARCH).status

    /**
     * Get the version of the Global Search UseCase.
     * @return [String] - the version number of the use case.
     */
    fun getVersion(): String = dataProvider.getUseCaseInfo(UseCase.GLOBAL_SEARCH).version

    /**
     * Obtains the set of available AI search engines in the underlying service.
     * @return [Long] the ID number of the request.
     */
    fun obtainAvailableAISearchEngines(): Long {
        val jobId = dataProvider.getNewJobId()
        // This request carries no data container, only the job id.
        val inputData = InputData(
            "gsc_ai_available_search_engines", jobId
        )
        val message = messagePreparing.prepareGlobalSearchMessage(
            inputData, ::onResult, ::onError
        )

        if (connection.binder?.binder?.isBinderAlive == true) {
            try {
                connection.binder?.send(message)
            } catch (ex: Exception) {
                scheduleErrorResponse(
                    jobId, ::onResult, 200L, ::onError, connection.state, ex
                )
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, " + "messenger is null? = ${connection.binder == null}, connection state = ${connection.state.value}, " + "binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId, ::onResult, 200L, ::onError, connection.state, null
            )
        }
        return jobId
    }

    /**
     * Set the Lenovo ID token values that are sent along with AI search and usage requests.
     * @param token [String] the ID token.
     * @param realmId [String] the realm identifier.
     * @param email [String] the ID email address.
     */
    fun setLenovoIdToken(token: String, realmId: String, email: String) {
        lenovoIdToken = token
        lenovoRealmId = realmId
        lenovoIdEmail = email
    }

    /**
     * Indicates if the use case requires the user to login first or not.
     * @return [Boolean] true if login is required, false otherwise.
     */
    fun isLoginRequired(): Boolean = dataProvider.getUseCaseInfo(UseCase.GLOBAL_SEARCH).loginRequired

    /**
     * Request usage information for a specified AI search engine.
     * @param aiSearchEngine [String] specifies the desired AI search engine.
     * If not specified, "auto" is used.
     * @return [Long] the ID number that identifies the request.
     */
    @Throws(JSONException::class)
    fun getUsageInformation(aiSearchEngine: String = "auto"): Long {
        val jobId = dataProvider.getNewJobId()
        // Unlike the AI search request, this carries no query or locale, only the ID values and
        // the engine.
        val inData = JSONObject()
        inData.put("version", "1")
        inData.put("lenovoIdToken", lenovoIdToken)
        inData.put("lenovoRealmId", lenovoRealmId)
        inData.put("lenovoIdEmail", lenovoIdEmail)
        inData.put("engine", aiSearchEngine)

        val dataContainer = DataContainer(listOf(inData.toString()))
        val inputData = InputData(
            "GET_USECASE_USAGE", jobId, dataContainer
        )

        val message = messagePreparing.prepareGlobalSearchMessage(
            inputData, ::onResult, ::onError
        )
        if (connection.binder?.binder?.isBinderAlive == true) {
            try {
                connection.binder?.send(message)
            } catch (ex: Exception) {
                scheduleErrorResponse(
                    jobId, ::onResult, 200L, ::onError, connection.state, ex
                )
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, " + "messenger is null? = ${connection.binder == null}, connection state = ${connection.state.value}, " + "binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId, ::onResult, 200L, ::onError, connection.state, null
            )
        }
        return jobId
    }

    /**
     * Obtains the available language locales for the Global Search use case.
     * @return [Long] the ID number that identifies the request.
     */
    fun getAvailableLanguageCodes(): Long {
        val jobId = dataProvider.getNewJobId()
        // This request carries no data container, only the job id.
        val inputData = InputData(
            "GET_AVAILABLE_LANGUAGES", jobId
        )
        val message = messagePreparing.prepareGlobalSearchMessage(
            inputData, ::onResult, ::onError
        )

        if (connection.binder?.binder?.isBinderAlive == true) {
            try {
                connection.binder?.send(message)
            } catch (ex: Exception) {
                scheduleErrorResponse(
                    jobId, ::onResult, 200L, ::onError, connection.state, ex
                )
            }
        } else {
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, " + "messenger is null? = ${connection.binder == null}, connection state = ${connection.state.value}, " + "binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId, ::onResult, 200L, ::onError, connection.state, null
            )
        }
        return jobId
    }

    @Throws(JSONException::class)
    private fun obtainPermissionIntent(permissionStr: String): Intent {
        // The payload must be a JSON object whose "aicoreInternal" object holds an "intent"
        // string. That string becomes the intent action, and the whole inner object is passed back
        // as an extra. Missing keys throw JSONException.
        val aicoreInternal = JSONObject(permissionStr).getJSONObject("aicoreInternal")
        val intent = Intent(aicoreInternal.getString("intent"))
        intent.putExtra("aicoreInternal", aicoreInternal.toString())
        return intent
    }

    /**
     * Obtain the onResult from the Global Search
     * @param result [OutputData] the [OutputData] from the Global Search.
     */
    private fun onResult(result: OutputData?) {
        // A null result is not a permission request, so it reaches onGlobalSearchResult as null.
        if (result?.status == PERMISSION_REQUEST) {
            // A null result, data or text list ends here without any callback.
            val permissionStr = result.data?.text?.first() ?: return
            try {
                val intent = obtainPermissionIntent(permissionStr)
                globalSearchBrokerCallback?.onPermissionRequest(permissionStr, intent)
            } catch (e: Exception) {
                // A malformed permission payload is only logged; the callback receives neither a
                // permission request nor a result.
                Log.e(Logger.tag, "Unable to parse result $e")
            }
            return
        }
        globalSearchBrokerCallback?.onGlobalSearchResult(result)
    }

    /**
     * Obtain the onError from the Global Search usecase.
     */
    private fun onError(exception: Exception) {
        globalSearchBrokerCallback?.onGlobalSearchError(exception)
    }
    private companion object {
        /**
         * The result status is compared against this exact string to separate permission requests
         * from ordinary results.
         */
        const val PERMISSION_REQUEST = "permission_request"
    }
}
