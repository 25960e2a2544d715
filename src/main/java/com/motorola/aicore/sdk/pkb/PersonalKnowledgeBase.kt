/*
 * Wraps a bound connection to a remote service for the PKB use case, sending save, delete, get and
 * debug requests as messages and delivering their results asynchronously to a PkbCallback.
 * bindToService stores the callback and relays connection state changes to it, and each request
 * method draws a fresh job id, builds a message whose reply handlers are onPkbDataResult and
 * onError, and sends it only if the binder is alive; otherwise it passes the job to
 * scheduleErrorResponse. save, delete and get wrap the caller's JSON text in an envelope carrying
 * the token, realm id and email stored by setLenovoIdToken, so that setter must run before those
 * requests for the envelope to hold real credentials. Every request method returns its job id
 * whether or not the send succeeded.
 */
package com.motorola.aicore.sdk.pkb

import android.content.Context
import android.util.Log

import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.core.safety.scheduleErrorResponse
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.pkb.callback.PkbCallback
import com.motorola.aicore.sdk.pkb.message.PkbMessagePreparing
import com.motorola.aicore.sdk.provider.AiServiceDataProvider

import io.reactivex.disposables.Disposable

import org.json.JSONException
import org.json.JSONObject

class PersonalKnowledgeBase (context: Context) {
    /**
     * Subscription to the connection state stream; held so a rebind or unbind can dispose it.
     */
    private var connectObservable: Disposable? = null
    private val connection: AiCoreConnectionMessengerImpl
    private val messagePreparing: PkbMessagePreparing
    private val dataProvider: AiServiceDataProvider
    /**
     * Target of all results, errors and bind states; set by bindToService and never cleared, so it
     * keeps receiving replies after unbindFromService.
     */
    private var pkbCallback: PkbCallback? = null
    /**
     * Identity values copied into every envelope built by prepareDataFromContainer; they change
     * only through setLenovoIdToken.
     */
    private var lenovoIdToken = ""
    private var lenovoRealmId = ""
    private var lenovoIdEmail = ""

    init {
        // All three collaborators share the caller's Context.
        connection = AiCoreConnectionMessengerImpl(context)
        messagePreparing = PkbMessagePreparing()
        dataProvider = AiServiceDataProvider(context)
    }

    /**
     * Access model status information
     *
     * Fetches the model status registered for the Personal Knowledge Base use case
     */
    fun getStatus(): AiStatus = dataProvider.getModelStatus(UseCase.PKB).status

    /**
     * Fetches [UseCase.PKB] service version
     */
    fun getVersion(): String = dataProvider.getUseCaseInfo(UseCase.PKB).version

    /**
     * Fetches whether the [UseCase.PKB] registered information requires a login
     *
     * @return true when login is required
     */
    fun isLoginRequired(): Boolean = dataProvider.getUseCaseInfo(UseCase.PKB).loginRequired

    /**
     * Binds to PKB use case
     *
     * @see[PkbCallback]
     * @param callback callback object [PkbCallback] to handle connection status
     * @param instantLoad toggle the use case to be pre-loaded in the service side or let it be loaded at connection.
     * @param timeout accepted time this use case has in the service side.
     *
     */
    fun bindToService(callback: PkbCallback, instantLoad : Boolean = false, timeout : Int? = null) {
        pkbCallback = callback
        connection.bindToService(UseCase.PKB.intent, instantLoad, timeout)
        // Disposes any earlier subscription first, so calling bindToService twice does not leave
        // two subscribers reporting states to possibly different callbacks.
        connectObservable?.dispose()
        connectObservable = connection.state.subscribe(
            { state ->
                callback.onBindResult(state!!)
            },
            { exception ->
                Log.w(
                    Logger.tag,
                    "SDK Exception on subscribe: " + exception.message
                )
                // An error in the state stream is logged and reported to the callback as ERROR
                // rather than being thrown to the caller.
                callback.onBindResult(AIConnectionState.ERROR)
            }
        )
    }

    /**
     * Unbind service
     *
     * Closes active connection to AICore Service [UseCase.PKB]
     */
    fun unbindFromService() {
        if (pkbCallback != null) {
            // The DISCONNECTED notice is sent before the connection is actually torn down, and
            // only when bindToService has supplied a callback.
            pkbCallback!!.onBindResult(AIConnectionState.DISCONNECTED)
        }
        connection.unbindFromService()
        connectObservable?.dispose()
    }

    @Throws(JSONException::class)
    fun savePkbData(data: DataContainer): Long {
        // A new id per request; it is the value returned on every path below, including failure
        // paths.
        val jobId = dataProvider.newJobId
        // The incoming text list is replaced by a one-element list holding the JSON envelope, so
        // any text entries after the first are dropped.
        val container = data.copy(text =  listOf(prepareDataFromContainer(data).toString()))
        val input = InputData(
            "savePkbData",
            jobId,
            container
        )
        val msg = messagePreparing.preparePkbDataMessage(
            this::onPkbDataResult,
            input,
            this::onError
        )
        // Binder and state are read once so the liveness check, the log and the error response all
        // describe the same snapshot.
        val messenger = connection.binder
        val connectState = connection.state
        try {
            if ((messenger != null) && (messenger.binder != null) && messenger.binder!!.isBinderAlive) {
                connection.binder?.send(msg)
                // Success only means the message was sent; the reply arrives later through
                // onPkbDataResult or onError.
                return jobId
            } else {
                // After logging, control falls through to the error response after the try block
                // instead of returning here.
                Log.w(
                    Logger.tag,
                    "SDK -  Invalid connection : jobId: " + jobId +
                            ", messenger is null? = " + (messenger == null) +
                            ", connection state = " + connectState.value +
                            ", binder is alive = " + messenger?.binder?.isBinderAlive
                )
            }
        } catch (exception: Exception) {
            // A failure while sending is routed through the same callbacks a real reply would use,
            // with the exception attached.
            scheduleErrorResponse(
                jobId,
                this::onPkbDataResult,
                200L,
                this::onError,
                connectState,
                exception
            )
            return jobId
        }
        // Reached only when the binder was missing or dead; the error response carries no
        // exception.
        scheduleErrorResponse(
            jobId,
            this::onPkbDataResult,
            200L,
            this::onError,
            connectState,
            null
        )
        return jobId
    }

    @Throws(JSONException::class)
    fun deletePkbData(data: DataContainer): Long {
        // Same send path as savePkbData; only the command name differs.
        val jobId = dataProvider.newJobId
        val container = data.copy(text =  listOf(prepareDataFromContainer(data).toString()))
        val input = InputData(
            "deletePkbData",
            jobId,
            container
        )
        val msg = messagePreparing.preparePkbDataMessage(
            this::onPkbDataResult,
            input,
            this::onError
        )
        val messenger = connection.binder
        val connectState = connection.state
        try {
            if ((messenger != null) && (messenger.binder != null) && messenger.binder!!.isBinderAlive) {
                connection.binder?.send(msg)
                return jobId
            } else {
                Log.w(
                    Logger.tag,
                    "SDK -  Invalid connection : jobId: " + jobId +
                            ", messenger is null? = " + (messenger == null) +
                            ", connection state = " + connectState.value +
                            ", binder is alive = " + messenger?.binder?.isBinderAlive
                )
            }
        } catch (exception: Exception) {
            scheduleErrorResponse(
                jobId,
                this::onPkbDataResult,
                200L,
                this::onError,
                connectState,
                exception
            )
            return jobId
        }
        scheduleErrorResponse(
            jobId,
            this::onPkbDataResult,
            200L,
            this::onError,
            connectState,
            null
        )
        return jobId
    }

    /**
     * Unlike save, delete and get, no container is sent, so the request carries no identity
     * envelope and cannot raise JSONException.
     */
    fun deleteAllPkbData(): Long {
        val jobId = dataProvider.newJobId
        val input = InputData(
            "deleteAllPkbData",
            jobId
        )
        val msg = messagePreparing.preparePkbDataMessage(
            this::onPkbDataResult,
            input,
            this::onError
        )
        val messenger = connection.binder
        val connectState = connection.state
        try {
            if ((messenger != null) && (messenger.binder != null) && messenger.binder!!.isBinderAlive) {
                connection.binder?.send(msg)
                return jobId
            } else {
                Log.w(
                    Logger.tag,
                    "SDK -  Invalid connection : jobId: " + jobId +
                            ", messenger is null? = " + (messenger == null) +
                            ", connection state = " + connectState.value +
                            ", binder is alive = " + messenger?.binder?.isBinderAlive
                )
            }
        } catch (exception: Exception) {
            scheduleErrorResponse(
                jobId,
                this::onPkbDataResult,
                200L,
                this::onError,
                connectState,
                exception
            )
            return jobId
        }
        scheduleErrorResponse(
            jobId,
            this::onPkbDataResult,
            200L,
            this::onError,
            connectState,
            null
        )
        return jobId
    }

    @Throws(JSONException::class)
    fun getPkbData(data: DataContainer): Long {
        val jobId = dataProvider.newJobId
        // Reads go through the same envelope as writes, so the identity fields must already be
        // set.
        val container = data.copy(text =  listOf(prepareDataFromContainer(data).toString()))
        val input = InputData(
            "getPkbData",
            jobId,
            container
        )
        val msg = messagePreparing.preparePkbDataMessage(
            this::onPkbDataResult,
            input,
            this::onError
        )
        val messenger = connection.binder
        val connectState = connection.state
        try {
            if ((messenger != null) && (messenger.binder != null) && messenger.binder!!.isBinderAlive) {
                connection.binder?.send(msg)
                return jobId
            } else {
                Log.w(
                    Logger.tag,
                    "SDK -  Invalid connection : jobId: " + jobId +
                            ", messenger is null? = " + (messenger == null) +
                            ", connection state = " + connectState.value +
                            ", binder is alive = " + messenger?.binder?.isBinderAlive
                )
            }
        } catch (exception: Exception) {
            scheduleErrorResponse(
                jobId,
                this::onPkbDataResult,
                200L,
                this::onError,
                connectState,
                exception
            )
            return jobId
        }
        scheduleErrorResponse(
            jobId,
            this::onPkbDataResult,
            200L,
            this::onError,
            connectState,
            null
        )
        return jobId
    }

    /**
     * Sends a raw debug command with its data to the PKB use case
     */
    fun sendDebugCommand(command: String, data: DataContainer): Long {
        // The command string and data go out unchanged: no envelope is built, so no identity
        // fields are added and no JSON parsing happens here.
        val jobId = dataProvider.newJobId
        val input = InputData(
            command,
            jobId,
            data
        )
        val msg = messagePreparing.preparePkbDataMessage(
            this::onPkbDataResult,
            input,
            this::onError
        )
        val messenger = connection.binder
        val connectState = connection.state
        try {
            if ((messenger != null) && (messenger.binder != null) && messenger.binder!!.isBinderAlive) {
                connection.binder?.send(msg)
                return jobId
            } else {
                Log.w(
                    Logger.tag,
                    "SDK -  Invalid connection : jobId: " + jobId +
                            ", messenger is null? = " + (messenger == null) +
                            ", connection state = " + connectState.value +
                            ", binder is alive = " + messenger?.binder?.isBinderAlive
                )
            }
        } catch (exception: Exception) {
            scheduleErrorResponse(
                jobId,
                this::onPkbDataResult,
                200L,
                this::onError,
                connectState,
                exception
            )
            return jobId
        }
        scheduleErrorResponse(
            jobId,
            this::onPkbDataResult,
            200L,
            this::onError,
            connectState,
            null
        )
        return jobId
    }

    @Throws(JSONException::class)
    private fun prepareDataFromContainer(data: DataContainer): JSONObject {
        // Only the first text entry is used as the client payload and must parse as a JSON object;
        // a null list or null first entry raises IllegalArgumentException.
        if (data.text != null && data.text!!.first() != null) {
            // For text = ["{\"a\":1}"] the result is an object with "version":"1", the three
            // identity keys from the stored fields, and "clientData":{"a":1}.
            val jsonData = JSONObject().apply {
                put("version", "1")
                put("lenovoIdToken", lenovoIdToken)
                put("lenovoRealmId", lenovoRealmId)
                put("lenovoIdEmail", lenovoIdEmail)
                // JSONObject parsing throws JSONException when the first entry is not a JSON
                // object, which is why the callers declare that exception.
                put("clientData", JSONObject(data.text!!.first()))
            }
            return jsonData
        } else {
            throw IllegalArgumentException("not valid json")
        }
    }

    private fun onPkbDataResult(outputData: OutputData?) {
        // A null reply is reported as an error instead of being forwarded as a result.
        if (outputData == null) {
            //handle error message
            val exception = Exception("failed to get output data on result")
            onError(exception)
            return
        } else if (pkbCallback != null) {
            // With no callback registered, a non-null result is dropped silently.
            pkbCallback!!.onResult(outputData)
        }
    }



    private fun onError(exception: Exception) {
        // Shared by the send path, the scheduled error responses and onPkbDataResult; errors are
        // dropped if no callback is set.
        pkbCallback?.onError(exception)
    }

    /**
     * Values are read each time a save, delete or get request is built, so a change affects only
     * requests made after this call.
     */
    fun setLenovoIdToken(token: String, realmId: String, email: String) {
        lenovoIdToken = token
        lenovoRealmId = realmId
        lenovoIdEmail = email
    }
}
