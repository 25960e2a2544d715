package com.motorola.aicore.sdk.magicplaylist

import android.content.Context
import android.os.Messenger
import android.util.Log
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.core.safety.scheduleErrorResponse
import com.motorola.aicore.sdk.magicplaylist.callback.MagicPlaylistCallback
import com.motorola.aicore.sdk.magicplaylist.message.MagicPlaylistMessagePreparing
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.provider.AiServiceDataProvider
import io.reactivex.disposables.Disposable
import org.json.JSONObject

/**
 * This is the main class of the Magic Playlist API. Use it to request connection to the service and to send
 * requests to it.
 *
 * @constructor creates an instance of MagicPlaylistModel
 * @param context used for instantiating other components of the SDK
 */
class MagicPlaylistModel(context: Context) {

    // used for establishing connection with the AI Service
    private val connection: AiCoreConnectionMessengerImpl = AiCoreConnectionMessengerImpl(context)

    // used to prepare requests to the AI Service
    private val messagePreparing = MagicPlaylistMessagePreparing()

    private val dataProvider = AiServiceDataProvider(context)

    // lenovoID data
    private var lenovoIdToken: String = ""
    private var lenovoRealmId: String = ""
    private var lenovoIdEmail: String = ""
    private var lenovoIdUsername: String = ""
    private var lenovoUserId: String = ""

    // this observable will notify us whenever there's any update about the status of the connection
    private var connectObservable: Disposable? = null

    // this callback will be notified whenever there's updates about the connection or whenever a response is ready
    private var magicPlaylistCallback: MagicPlaylistCallback? = null

    /**
     * This is a handshake with the service and must be called before sending any requests.
     * Implement the MagicPlaylistCallback to receive updates.
     *
     * @param callback the listener to these updates
     */
    fun bindToService(callback: MagicPlaylistCallback, instantLoad: Boolean = false, timeout: Int? = null) {
        // Stored before binding so that replies and errors have a listener.
        this.magicPlaylistCallback = callback
        connection.bindToService(UseCase.MAGIC_PLAYLIST.intent, instantLoad, timeout)

        connectObservable?.dispose()
        // Every connection state is forwarded; an error in the state stream is reported as ERROR
        // instead of being lost.
        connectObservable = connection.state.subscribe(
            { callback.onBindResult(it) },
            { error ->
                run {
                    Log.w(
                        Logger.tag,
                        "SDK Exception on subscribe: ${error.message}"
                    )
                    callback.onBindResult(AIConnectionState.ERROR)
                }
            }
        )
    }

    /**
     * This informs the service that no further requests will be sent, and must be called when the
     * application is closing. Keeping resource leaks is never desired.
     */
    fun unbindFromService() {
        // The callback hears DISCONNECTED from here directly; disposing afterwards stops any later
        // state updates from reaching it.
        magicPlaylistCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        connectObservable?.dispose()
    }

    fun generateMagicPlaylistFromText(inputText: String,
                                      minimumNumberOfTracks: Int = 20,
                                      languageCode: String = "und"): Long {
        val jobId = dataProvider.newJobId
        // The stored identity fields are sent on every request and stay empty until
        // setLenovoIdToken is called.
        val jsonBody = JSONObject().apply {
            put("version", 1)
            put("inputText", inputText)
            put("minimumNumberOfTracks", minimumNumberOfTracks)
            put("languageCode", languageCode)
            put("lenovoIdToken", lenovoIdToken)
            put("lenovoRealmId", lenovoRealmId)
            put("lenovoIdEmail", lenovoIdEmail)
            put("lenovoIdUserName", lenovoIdUsername)
            put("lenovoUserId", lenovoUserId)
        }
        val magicPlaylistInputData = InputData(
            "text_to_magic_playlist",
            jobId,
            DataContainer(listOf(jsonBody.toString()))
        )
        // The message carries onResult and onError, so replies go to whichever callback is stored
        // when they arrive.
        val message = messagePreparing.prepareMagicPlaylistMessage(magicPlaylistInputData, ::onResult, ::onError)
        val localConnectionState = connection.state
        val connectionMessenger: Messenger? = connection.binder
        //Check if connection is still valid before sending the message.
        if (connectionMessenger==null || connectionMessenger.binder?.isBinderAlive != true) {
            Log.w(Logger.tag,"SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${connectionMessenger==null}, connection state = ${connection.state.value}, binder is alive = ${connectionMessenger?.binder?.isBinderAlive}")
            // The failure reaches the caller through onError via scheduleErrorResponse rather than
            // as a throw, so the jobId below is still returned.
            scheduleErrorResponse(
                jobId,
                ::onResult,
                200L,
                ::onError,
                localConnectionState,
                exception = null
            )
        } else {
            try {
                // Any exception from send is reported the same way, with the exception attached.
                connection.binder?.send(message)
            } catch (e: Exception) {
                //Async error back to the caller on the next call stack.
                scheduleErrorResponse(
                    jobId,
                    ::onResult,
                    200L,
                    ::onError,
                    localConnectionState,
                    exception = e
                )
            }
        }
        // Returned on every path, including failed sends, so the caller can match later results or
        // errors to this request.
        return jobId
    }

    /**
     * These values are stored and sent on future calls without the need to provide all of them
     * on each call
     *
     * @param token String with user token
     * @param realmId String with user realm id
     * @param email String with user's lenovo email
     * @param userName String with user's lenovo user name (optional)
     * @param lenovoUserId String with user's lenovo user id (optional)
     */
    fun setLenovoIdToken(token: String,
                         realmId: String,
                         email: String,
                         userName: String? = null,
                         lenovoUserId: String? = null) {
        lenovoIdToken = token
        lenovoRealmId = realmId
        lenovoIdEmail = email
        // Null optional values become empty strings, so the request always contains every key.
        lenovoIdUsername = userName ?: ""
        this.lenovoUserId = lenovoUserId ?: ""
    }

    fun isLoginRequired(): Boolean {
        return dataProvider.getUseCaseInfo(UseCase.MAGIC_PLAYLIST).loginRequired
    }

    fun getStatus(): AiStatus {
        return dataProvider.getModelStatus(UseCase.MAGIC_PLAYLIST).status
    }

    /**
     * Before bindToService sets a callback, results are dropped.
     */
    internal fun onResult(result: OutputData?) {
        magicPlaylistCallback?.onMagicPlaylistResult(result)
    }

    internal fun onError(exception: Exception) {
        magicPlaylistCallback?.onMagicPlaylistError(exception)
    }
}
