/*
 * Turns summarization, language, notification, usage and task-control requests into messages for a
 * bound remote service, and routes the replies back to one registered callback. bindToService must
 * run first: it stores the callback, starts the binding and forwards each connection state change.
 * Most request methods draw a fresh job id from the data provider and pack a JSON payload into an
 * InputData tagged with an action string. They send it through the connection's messenger when its
 * binder is alive, otherwise schedule an error response, and return the id. Replies come back
 * through onResult and onError, which branch on the reply status before calling the callback.
 */
package com.motorola.aicore.sdk.summarization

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
import com.motorola.aicore.sdk.summarization.callback.SummarizationCallback
import com.motorola.aicore.sdk.summarization.exception.EmptySummarizationLanguage
import com.motorola.aicore.sdk.summarization.message.SummarizationMessagePreparing
import io.reactivex.disposables.Disposable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one connection, one callback and one set of account fields per instance. Every request
 * from an instance shares the same binding and reports to whichever callback was registered last.
 */
class SummarizationModel(context: Context) {

    /**
     * Null until bindToService runs. Every use goes through ?., so replies that arrive before a
     * bind are dropped without error.
     */
    private var summarizationCallback: SummarizationCallback? = null
    /**
     * Supplies the messenger (binder), the binder liveness check and the state stream that every
     * request path reads.
     */
    private val connection = AiCoreConnectionMessengerImpl(context)
    /**
     * Wraps each InputData into a message, together with the onResult and onError references that
     * replies are delivered to.
     */
    private val messagePreparing = SummarizationMessagePreparing()
    /**
     * Issues the job ids returned to callers and answers the synchronous status, version and login
     * queries.
     */
    private val dataProvider = AiServiceDataProvider(context)
    /**
     * These four account fields stay empty until the setter below runs. Requests that carry them
     * then send empty strings rather than leaving the keys out.
     */
    private var lenovoIdToken = ""
    private var lenovoRealmId = ""
    private var lenovoIdEmail = ""
    private var lenovoIdUserId = ""
    /**
     * Kept so that a later bind or an unbind can dispose it and stop state callbacks to the old
     * callback.
     */
    private var connectObservable: Disposable? = null

    fun bindToService(
        callback: SummarizationCallback,
        instantLoad: Boolean = false,
        timeout: Int? = null
    ) {
        // Stored before binding, so replies and state changes raised during binding already have a
        // target.
        summarizationCallback = callback
        connection.bindToService(UseCase.SUMMARIZATION.intent, instantLoad, timeout)
        // Disposing the previous subscription first means a repeated bind does not leave two
        // subscribers reporting each state change twice.
        connectObservable?.dispose()
        connectObservable = connection.state.subscribe(
            { callback.onBindResult(it) },
            {
                // A failure in the state stream itself is logged and reported as ERROR instead of
                // being thrown to the caller. After an error, an RxJava subscription receives no
                // further states.
                Log.w(Logger.tag, "SDK Exception on subscribe: ${it.message}")
                callback.onBindResult(AIConnectionState.ERROR)
            })
    }

    fun unbindFromService() {
        // The model reports DISCONNECTED itself, before unbinding, so the callback hears it
        // without relying on what the state stream emits afterwards.
        summarizationCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        // Disposal happens after connection.unbindFromService(). The callback field is not cleared
        // here, so replies to requests still in flight can still reach it.
        connectObservable?.dispose()
    }

    /**
     * Returns the job id at once; the summary arrives later through the callback. The caller keeps
     * the id to match the reply or to pass to cancelTask and queryTaskStatus.
     */
    fun applySummarizationOnText(
        text: String,
        summaryType: SummarizationType,
        languageCode: String? = "und",
        imageCaption: String? = null,
    ): Long {

        // A new id is drawn on every call, including calls that end in the error path. Each
        // returned id therefore corresponds to one outcome: either a sent message or a scheduled
        // error.
        val jobId = dataProvider.getNewJobId()

        // The enum constant's name becomes the InputData action string, so renaming a
        // SummarizationType constant changes what the service receives.
        var version = summaryType.name
        val dataJSON = JSONObject()
        // With org.json, putting a null value removes the key. So languageCode = null sends no
        // languageCode key at all, whereas the default sends "und".
        dataJSON.put("languageCode", languageCode)
        dataJSON.put("text", text)
        dataJSON.put("lenovoIdToken", lenovoIdToken)
        dataJSON.put("lenovoRealmId", lenovoRealmId)
        dataJSON.put("lenovoIdEmail", lenovoIdEmail)
        dataJSON.put("lenovoIdUserId", lenovoIdUserId)
        // A caption counts only when it is non-null and non-empty. A caption of "" keeps the
        // action at summaryType.name with no image_caption key. A caption of "a cat" adds the key
        // and switches the action to USER_TEXT_PLUS_IMAGE_CAPTION, replacing the chosen summary
        // type.
        imageCaption?.let {
            if(imageCaption.isNotEmpty()) {
                dataJSON.put("image_caption", imageCaption)
                version = "USER_TEXT_PLUS_IMAGE_CAPTION"
            }
        }
        // The whole payload travels as one JSON string, the only element of the container's list.
        val dataContainer = DataContainer(listOf(dataJSON.toString()))
        val inputData = InputData(
            version,
            jobId,
            dataContainer
        )

        // This send path is shared by the request methods. It sends only when a messenger exists
        // and its underlying binder reports alive. A send that throws becomes a scheduled error
        // response for this job id, and the method still returns the id.
        connection.let { connection ->
            connection.binder?.let {
                // The binder is re-read through the property chain rather than taken from the let
                // argument. A null at any step makes the comparison false and falls through to the
                // invalid-connection branch.
                if (connection.binder?.binder?.isBinderAlive == true) {
                    try {
                        connection.binder?.send(
                            messagePreparing.prepareMessage(inputData, ::onResult, ::onError)
                        )
                    } catch (e: Exception) {
                        // Instead of throwing to the caller, the failure is handed to
                        // scheduleErrorResponse along with both reply handlers,
                        // ERROR_RESULT_DELAY, the state stream and the caught exception.
                        scheduleErrorResponse(
                            jobId,
                            ::onResult,
                            ERROR_RESULT_DELAY,
                            ::onError,
                            connection.state,
                            e
                        )
                    }
                    // Returning here skips the log and the second scheduling below, so a throwing
                    // send produces one error response, not two.
                    return jobId
                }
            }
            // Reached when the messenger is null or its binder is not alive. The log records which
            // case it was and the current connection state.
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${connection.binder == null}, " +
                        "connection state = ${connection.state.value}, binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            // Uses the same scheduling as the catch above, but with a null exception, since
            // nothing was thrown. The caller still gets a job id whose only outcome is this error.
            scheduleErrorResponse(
                jobId,
                ::onResult,
                ERROR_RESULT_DELAY,
                ::onError,
                connection.state,
                null
            )
        }

        return jobId
    }

    /**
     * A reply with status GET_AVAILABLE_LANGUAGES_SUCCESS is routed by onResult to
     * onAvailableLanguagesResult rather than to the generic result callback.
     */
    fun getAvailableLanguageCodes(): Long {
        val textSummarizationGetAvailableLanguages = "GET_AVAILABLE_LANGUAGES"

        val jobId = dataProvider.getNewJobId()

        // No data container is attached; the action string alone identifies the request.
        val inputData = InputData(
            textSummarizationGetAvailableLanguages,
            jobId
        )
        // Uses the same guarded send and error scheduling as applySummarizationOnText.
        connection.let { connection ->
            connection.binder?.let {
                if (connection.binder?.binder?.isBinderAlive == true) {
                    try {
                        connection.binder?.send(
                            messagePreparing.prepareMessage(inputData, ::onResult, ::onError)
                        )
                    } catch (e: Exception) {
                        scheduleErrorResponse(
                            jobId,
                            ::onResult,
                            ERROR_RESULT_DELAY,
                            ::onError,
                            connection.state,
                            e
                        )
                    }
                    return jobId
                }
            }
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${connection.binder == null}, " +
                        "connection state = ${connection.state.value}, binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                ::onResult,
                ERROR_RESULT_DELAY,
                ::onError,
                connection.state,
                null
            )
        }

        return jobId
    }

    /**
     * Sends no payload. Its reply goes through the else branch of onResult unless its status is
     * one of the three handled there.
     */
    fun getMetaInfo(): Long {
        val textSummarizationGetMetaInfo = "GET_META_INFO"

        val jobId = dataProvider.getNewJobId()

        val inputData = InputData(
            textSummarizationGetMetaInfo,
            jobId
        )
        connection.let { connection ->
            connection.binder?.let {
                if (connection.binder?.binder?.isBinderAlive == true) {
                    try {
                        connection.binder?.send(
                            messagePreparing.prepareMessage(inputData, ::onResult, ::onError)
                        )
                    } catch (e: Exception) {
                        scheduleErrorResponse(
                            jobId,
                            ::onResult,
                            ERROR_RESULT_DELAY,
                            ::onError,
                            connection.state,
                            e
                        )
                    }
                    return jobId
                }
            }
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${connection.binder == null}, " +
                        "connection state = ${connection.state.value}, binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                ::onResult,
                ERROR_RESULT_DELAY,
                ::onError,
                connection.state,
                null
            )
        }

        return jobId
    }

    /**
     * The answer arrives as a Boolean through onIsLanguageCodeSupportedResult when the reply
     * status is IS_LANGUAGE_SUPPORTED_SUCCESS.
     */
    fun isLanguageCodeSupported(languageCode: String): Long {
        val textSummarizationIsLanguageSupported = "IS_LANGUAGE_SUPPORTED"

        val jobId = dataProvider.getNewJobId()

        val data = JSONObject()
        // Only the language code is sent; this query carries no account fields.
        data.put("languageCode", languageCode)
        val dataContainer = DataContainer(listOf(data.toString()))
        val inputData = InputData(
            textSummarizationIsLanguageSupported,
            jobId,
            dataContainer
        )
        connection.let { connection ->
            connection.binder?.let {
                if (connection.binder?.binder?.isBinderAlive == true) {
                    try {
                        connection.binder?.send(
                            messagePreparing.prepareMessage(inputData, ::onResult, ::onError)
                        )
                    } catch (e: Exception) {
                        scheduleErrorResponse(
                            jobId,
                            ::onResult,
                            ERROR_RESULT_DELAY,
                            ::onError,
                            connection.state,
                            e
                        )
                    }
                    return jobId
                }
            }
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${connection.binder == null}, " +
                        "connection state = ${connection.state.value}, binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                ::onResult,
                ERROR_RESULT_DELAY,
                ::onError,
                connection.state,
                null
            )
        }

        return jobId
    }

    /**
     * The caller's JSONArray is embedded as-is under notification_list. This method neither
     * inspects nor validates its elements.
     */
    fun applySummaryOnNotifications(
        notificationJSONArray: JSONArray,
        languageCode: String? = "und",
    ): Long {

        val jobId = dataProvider.getNewJobId()

        val dataJSON = JSONObject()
        // This version key sits inside the JSON payload and is separate from the InputData action
        // string NOTIFICATIONS.
        dataJSON.put("version", "2")
        dataJSON.put("languageCode", languageCode)
        dataJSON.put("notification_list", notificationJSONArray)
        // Three of the four account fields go into this payload; the user id field does not.
        dataJSON.put("lenovoIdToken", lenovoIdToken)
        dataJSON.put("lenovoRealmId", lenovoRealmId)
        dataJSON.put("lenovoIdEmail", lenovoIdEmail)

        val dataContainer =
            DataContainer(listOf(dataJSON.toString()))
        val inputData = InputData(
            "NOTIFICATIONS",
            jobId,
            dataContainer
        )
        // This lambda does not shadow the connection name, so connection below is the property
        // itself; the checks behave the same as in the other methods.
        connection.let {
            connection.binder?.let {
                if (connection.binder?.binder?.isBinderAlive == true) {
                    try {
                        connection.binder?.send(
                            messagePreparing.prepareMessage(inputData, ::onResult, ::onError)
                        )
                    } catch (e: Exception) {
                        scheduleErrorResponse(
                            jobId,
                            ::onResult,
                            ERROR_RESULT_DELAY,
                            ::onError,
                            connection.state,
                            e
                        )
                    }
                    return jobId
                }
            }
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${connection.binder == null}, " +
                        "connection state = ${connection.state.value}, binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                ::onResult,
                ERROR_RESULT_DELAY,
                ::onError,
                connection.state,
                null
            )
        }

        return jobId
    }

    /**
     * Synchronous: reads the status from the data provider without using the messenger or checking
     * the binder.
     */
    fun getStatus(): AiStatus {
        val modelStatusResult = dataProvider.getModelStatus(UseCase.SUMMARIZATION)

        if (Logger.DEBUG) Log.d(Logger.tag, "Status: ${modelStatusResult.status}")

        return modelStatusResult.status
    }

    /**
     * Builds the Intent handed to onPermissionRequest from the raw JSON string of a
     * USER_APPROVAL_NEEDED reply. getString and getJSONObject throw JSONException when a required
     * key is missing, and nothing here catches it.
     */
    private fun obtainPermissionIntent(permissionInfo: String): Intent {
        val jsonObject = JSONObject(permissionInfo)
        // msgSubType selects one of three layouts that say where the intent action and flags live.
        val permissionStrStatus = jsonObject.getString("msgSubType")

        val intent =
            if (permissionStrStatus == UseCaseResponseImpl.ApprovalType().ACTION_APPROVAL_REQUEST) {
                val intentString = jsonObject.getString("intent")
                Intent(intentString).apply {
                    // Absent flags mean 0: {"msgSubType": ..., "intent": "x"} yields an Intent
                    // with action x and no flags set.
                    flags = if (jsonObject.has("flags")) jsonObject.getInt("flags") else 0
                }.putExtra("aicoreInternal", permissionInfo)
            } else if (permissionStrStatus == UseCaseResponseImpl.ApprovalType().PERMISSION_REQUEST
            ) {
                // PERMISSION_REQUEST reads the action and flags from the nested JSON object. Only
                // that nested object, re-serialized, is attached as the extra.
                val permissionJSON = jsonObject.getJSONObject("aicoreInternal")
                val intentString = permissionJSON.getString("intent")
                Intent(intentString).apply {
                    flags = if (permissionJSON.has("flags")) permissionJSON.getInt("flags") else 0
                }.putExtra("aicoreInternal", permissionJSON.toString())
            } else {
                // Any other subtype also reads from the nested object, but attaches the full
                // original string, as the first branch does.
                val aicoreJSON = jsonObject.getJSONObject("aicoreInternal")
                val intentString = aicoreJSON.getString("intent")
                Intent(intentString).apply {
                    flags = if (aicoreJSON.has("flags")) aicoreJSON.getInt("flags") else 0
                }.putExtra("aicoreInternal", permissionInfo)
            }

        return intent
    }

    /**
     * This method and isLoginRequired re-read the use-case info from the data provider on every
     * call; nothing is cached in this class.
     */
    fun getVersion(): String {
        return dataProvider.getUseCaseInfo(UseCase.SUMMARIZATION).version
    }

    fun isLoginRequired(): Boolean {
        return dataProvider.getUseCaseInfo(UseCase.SUMMARIZATION).loginRequired
    }

    /**
     * Overwrites all four account fields at once. email and userId fall back to empty strings when
     * omitted, so a later call without them clears earlier values.
     */
    fun setLenovoIdToken(token: String, realmId: String, email: String = "", userId: String = "") {
        lenovoIdToken = token
        lenovoRealmId = realmId
        lenovoIdEmail = email
        lenovoIdUserId = userId
    }

    /**
     * Sends three of the account fields under the GET_USECASE_USAGE action. The reply goes through
     * onResult's else branch unless its status matches one handled there.
     */
    fun getUsageInformation(): Long {
        val textSummarizationUsageInfo = "GET_USECASE_USAGE"

        val jobId = dataProvider.getNewJobId()

        val dataJSON = JSONObject()
        dataJSON.put("lenovoIdToken", lenovoIdToken)
        dataJSON.put("lenovoRealmId", lenovoRealmId)
        dataJSON.put("lenovoIdEmail", lenovoIdEmail)

        val dataContainer = DataContainer(listOf(dataJSON.toString()))

        val inputData = InputData(
            textSummarizationUsageInfo,
            jobId,
            dataContainer
        )
        connection.let { connection ->
            connection.binder?.let {
                if (connection.binder?.binder?.isBinderAlive == true) {
                    try {
                        connection.binder?.send(
                            messagePreparing.prepareMessage(inputData, ::onResult, ::onError)
                        )
                    } catch (e: Exception) {
                        scheduleErrorResponse(
                            jobId,
                            ::onResult,
                            ERROR_RESULT_DELAY,
                            ::onError,
                            connection.state,
                            e
                        )
                    }
                    return jobId
                }
            }
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${connection.binder == null}, " +
                        "connection state = ${connection.state.value}, binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                ::onResult,
                ERROR_RESULT_DELAY,
                ::onError,
                connection.state,
                null
            )
        }

        return jobId
    }

    /**
     * Reuses the caller's job id instead of drawing a new one, so the cancel request names the
     * earlier job. A failed send is reported as an error under that same id.
     */
    fun cancelTask(jobId: Long) {
        val inputData = InputData(
            "cancelTask",
            jobId
        )
        connection.let { connection ->
            connection.binder?.let {
                if (connection.binder?.binder?.isBinderAlive == true) {
                    try {
                        connection.binder?.send(
                            messagePreparing.prepareMessage(inputData, ::onResult, ::onError)
                        )
                    } catch (e: Exception) {
                        scheduleErrorResponse(
                            jobId,
                            ::onResult,
                            ERROR_RESULT_DELAY,
                            ::onError,
                            connection.state,
                            e
                        )
                    }
                    // The method returns Unit, so the only sign of a missing or failed connection
                    // is the scheduled error response.
                    return
                }
            }
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${connection.binder == null}, " +
                        "connection state = ${connection.state.value}, binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                ::onResult,
                ERROR_RESULT_DELAY,
                ::onError,
                connection.state,
                null
            )
        }
    }

    /**
     * Follows the cancelTask pattern: the message carries the caller's job id, and the reply comes
     * back through onResult.
     */
    fun queryTaskStatus(jobId: Long) {
        val queryTaskStatus = "queryTaskStatus"
        val inputData = InputData(
            queryTaskStatus,
            jobId
        )
        connection.let { connection ->
            connection.binder?.let {
                if (connection.binder?.binder?.isBinderAlive == true) {
                    try {
                        connection.binder?.send(
                            messagePreparing.prepareMessage(inputData, ::onResult, ::onError)
                        )
                    } catch (e: Exception) {
                        scheduleErrorResponse(
                            jobId,
                            ::onResult,
                            ERROR_RESULT_DELAY,
                            ::onError,
                            connection.state,
                            e
                        )
                    }
                    return
                }
            }
            Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${connection.binder == null}, " +
                        "connection state = ${connection.state.value}, binder is alive = ${connection.binder?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(
                jobId,
                ::onResult,
                ERROR_RESULT_DELAY,
                ::onError,
                connection.state,
                null
            )
        }
    }

    /**
     * Single entry point for replies to every request passed to prepareMessage. It receives no
     * action context, so it dispatches purely on result.status.
     */
    internal fun onResult(result: OutputData?) {
        // A null result has a null status, matches none of the named branches and is forwarded as
        // null to onSummarizationResult.
        when (result?.status) {
            // The first text element is the raw permission JSON. It is passed both as-is and
            // converted by obtainPermissionIntent. When data or text is null, nothing is called.
            UseCaseResponseImpl().USER_APPROVAL_NEEDED -> result.data?.text?.first()?.let {
                summarizationCallback?.onPermissionRequest(it, obtainPermissionIntent(it))
            }

            // Status strings are compared exactly; any other value falls through to the generic
            // result callback.
            GET_AVAILABLE_LANGUAGES_SUCCESS -> {
                onAvailableLanguagesResult(result)
            }

            IS_LANGUAGE_SUPPORTED_SUCCESS -> {
                onIsLanguageSupportedResult(result)
            }

            else -> summarizationCallback?.onSummarizationResult(result)
        }
    }

    /**
     *  Only for internal purposes !  WARNING
     */
    fun getLocalModelStatus(languageCode: String): Long {

        val jobId = dataProvider.getNewJobId()

        val modelCheckJSON = JSONObject()
        // The payload version differs per request and is independent of the InputData action
        // string.
        modelCheckJSON.put("version", "2")
        modelCheckJSON.put("languageCode", languageCode)

        val dataContainer =
            DataContainer(listOf(modelCheckJSON.toString()))
        val inputData = InputData(
            "IS_LOCAL_MODEL_SUPPORTED",
            jobId,
            dataContainer
        )
        // From here on, the binder, job id, reply handlers and state stream are passed to
        // safeMessengerCall, and the lambda holds only the send itself.
        safeMessengerCall(connection.binder, jobId, ::onResult, ::onError, connection.state) {
            connection.binder?.send(
                messagePreparing.prepareMessage(inputData, ::onResult, ::onError)
            )
        }

        return jobId
    }

    /**
     * Sends GET_CMU_SUPPORTED_APPS with three account fields and no language code; the reply goes
     * through onResult.
     */
    fun getCatchMeUpSupportedApps(): Long {

        val jobId = dataProvider.getNewJobId()

        val dataJSON = JSONObject()
        dataJSON.put("version", "2")
        dataJSON.put("lenovoIdToken", lenovoIdToken)
        dataJSON.put("lenovoRealmId", lenovoRealmId)
        dataJSON.put("lenovoIdEmail", lenovoIdEmail)

        val dataContainer =
            DataContainer(listOf(dataJSON.toString()))
        val inputData = InputData(
            "GET_CMU_SUPPORTED_APPS",
            jobId,
            dataContainer
        )
        safeMessengerCall(connection.binder, jobId, ::onResult, ::onError, connection.state) {
            connection.binder?.send(
                messagePreparing.prepareMessage(inputData, ::onResult, ::onError)
            )
        }

        return jobId
    }

    /**
     *  Only for internal purposes !  WARNING
     */
    fun startModelDownload(languageCode: String): Long {

        val jobId = dataProvider.getNewJobId()

        val modelCheckJSON = JSONObject()
        // A download request carries the language code plus three account fields.
        modelCheckJSON.put("version", "3")
        modelCheckJSON.put("languageCode", languageCode)
        modelCheckJSON.put("lenovoIdToken", lenovoIdToken)
        modelCheckJSON.put("lenovoRealmId", lenovoRealmId)
        modelCheckJSON.put("lenovoIdEmail", lenovoIdEmail)

        val dataContainer =
            DataContainer(listOf(modelCheckJSON.toString()))
        val inputData = InputData(
            "START_MODEL_DOWNLOAD",
            jobId,
            dataContainer
        )
        safeMessengerCall(connection.binder, jobId, ::onResult, ::onError, connection.state) {
            connection.binder?.send(
                messagePreparing.prepareMessage(inputData, ::onResult, ::onError)
            )
        }

        return jobId
    }

    /**
     *  Only for internal purposes !  WARNING
     */
    fun sendNewNotification(
        internalMetadata: JSONObject,
        notifications: JSONArray,
        languageCode: String? = "und",
    ): Long {
        // Notifications are sent under the key notifications here, not notification_list as in
        // applySummaryOnNotifications, alongside the caller's internalMetadata object.
        val jobId = dataProvider.getNewJobId()

        val notificationListJSON = JSONObject()
        notificationListJSON.put("version", "2")
        notificationListJSON.put("languageCode", languageCode)
        notificationListJSON.put("notifications", notifications)
        notificationListJSON.put("internal_metadata", internalMetadata)
        notificationListJSON.put("lenovoIdToken", lenovoIdToken)
        notificationListJSON.put("lenovoRealmId", lenovoRealmId)
        notificationListJSON.put("lenovoIdEmail", lenovoIdEmail)

        val dataContainer =
            DataContainer(listOf(notificationListJSON.toString()))
        val inputData = InputData(
            "ADD_NOTIFICATION",
            jobId,
            dataContainer
        )
        safeMessengerCall(connection.binder, jobId, ::onResult, ::onError, connection.state) {
            connection.binder?.send(
                messagePreparing.prepareMessage(inputData, ::onResult, ::onError)
            )
        }

        return jobId
    }

    /**
     *  Only for internal purposes !  WARNING
     */
    fun clearNotifications(
        notifications: List<String>,
        internalMetadata: JSONObject,
        languageCode: String? = "und"
    ): Long {
        val jobId = dataProvider.getNewJobId()

        val dataJSON = JSONObject()
        dataJSON.put("version", "2")
        dataJSON.put("languageCode", languageCode)
        dataJSON.put("lenovoIdToken", lenovoIdToken)
        dataJSON.put("lenovoRealmId", lenovoRealmId)
        // The string list is wrapped in a JSONArray so it serializes as a JSON array of strings;
        // an empty list sends [].
        dataJSON.put("notifications", JSONArray(notifications))
        dataJSON.put("internal_metadata", internalMetadata)
        dataJSON.put("lenovoIdEmail", lenovoIdEmail)

        val dataContainer =
            DataContainer(listOf(dataJSON.toString()))

        val inputData = InputData(
            "CLEAR_NOTIFICATIONS",
            jobId,
            dataContainer
        )
        safeMessengerCall(connection.binder, jobId, ::onResult, ::onError, connection.state) {
            connection.binder?.send(
                messagePreparing.prepareMessage(inputData, ::onResult, ::onError)
            )
        }
        return jobId
    }

    /**
     * An empty or missing language list counts as a failure. It goes to onError as
     * EmptySummarizationLanguage rather than to an empty onAvailableLanguageCodes call.
     */
    private fun onAvailableLanguagesResult(result: OutputData?) {
        // A null result, null data or null text all collapse to an empty list, so each reaches the
        // error branch.
        val languages = result?.data?.text ?: emptyList()

        if (Logger.DEBUG) Log.d(Logger.tag, "Available Languages: ${languages.toList()}")

        if (languages.isEmpty()) {
            onError(EmptySummarizationLanguage())
        } else {
            summarizationCallback?.onAvailableLanguageCodes(languages)
        }
    }

    private fun onIsLanguageSupportedResult(result: OutputData?) {
        val isLanguageSupported = try {
            // Only a first element equal to "true", ignoring case, gives true; null text or any
            // other value gives false. An empty list throws from first(), and the catch turns that
            // into false.
            result?.data?.text?.first().toBoolean()
        } catch (exception: Exception) {
            false
        }
        summarizationCallback?.onIsLanguageCodeSupportedResult(isLanguageSupported)
    }

    /**
     * Shared error sink, passed to prepareMessage, scheduleErrorResponse and safeMessengerCall and
     * also used by onAvailableLanguagesResult. It forwards the exception unchanged.
     */
    internal fun onError(exception: Exception) {
        summarizationCallback?.onSummarizationError(exception)
    }

    /**
     * Holds the status values matched by onResult, plus the delay given to scheduleErrorResponse.
     */
    private companion object {
        @Deprecated("use be deprecated if you try to run a V5 model")
        const val GET_AVAILABLE_LANGUAGES_SUCCESS = "get_available_language_success"

        @Deprecated("use be deprecated if you try to run a V5 model")
        const val IS_LANGUAGE_SUPPORTED_SUCCESS = "is_language_supported_success"
        /**
         * Passed on every scheduled error response; its unit is whatever scheduleErrorResponse
         * applies to it.
         */
        private const val ERROR_RESULT_DELAY = 200L
    }
}
