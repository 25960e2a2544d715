/*
 * Requests an AI model download from a bound service and relays progress to a caller.
 * downloadModel binds a messenger connection and subscribes to its state. Each CONNECTED state
 * sends a download message whose reply handler routes responses through onDownloadResponse to the
 * stored callback. The callback, connection and subscription are shared mutable state. An
 * INSTALLED or FAILED status unbinds the connection and disposes the subscription.
 */
package com.motorola.aicore.sdk.download

import android.content.Context
import android.os.Message
import android.os.Messenger
import android.util.Log
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AICoreConnection
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.download.callback.AiDownloadCallback
import com.motorola.aicore.sdk.download.connection.DownloadResponseHandler
import com.motorola.aicore.sdk.download.message.DownloadMessagePreparing
import com.motorola.aicore.sdk.download.model.AiDownloadResponse
import com.motorola.aicore.sdk.download.model.AiDownloadStatus
import com.motorola.aicore.sdk.model.UseCase
import io.reactivex.disposables.Disposable

class AiDownloadProvider(
    private val context: Context
) {
    private val messagePreparing = DownloadMessagePreparing()
    /**
     * Assigned only in downloadModel, so cancelDownload and the response path need downloadModel
     * to have run first; otherwise reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var serviceConnection: AICoreConnection<Messenger>
    private var downloadCallback: AiDownloadCallback? = null
    /**
     * Disposing this subscription stops later CONNECTED events from sending further download
     * requests.
     */
    private var connectionObservable: Disposable? = null

    /**
     * Each call replaces the callback and builds a new connection, so only the latest caller hears
     * responses; the previous connection and its subscription are released first. A download is
     * requested whenever the connection reports CONNECTED.
     */
    fun downloadModel(callback: AiDownloadCallback, useCase: UseCase) {
        connectionObservable?.dispose()
        if (this::serviceConnection.isInitialized) serviceConnection.unbindFromService()
        this.downloadCallback = callback
        this.serviceConnection = AiCoreConnectionMessengerImpl(context = context)
        this.serviceConnection.bindToService(serviceIntent = useCase.intent)

        connectionObservable = serviceConnection.state.subscribe {
            requestDownload(it)
        }
    }

    /**
     * Builds a fresh reply handler, so replies to the cancel also go through onDownloadResponse
     * and can end the binding.
     */
    fun cancelDownload() {
        val responseHandler =
            DownloadResponseHandler {
                onDownloadResponse(it)
            }
        val msgOrNull = messagePreparing.prepareCancelDownloadMessage(responseHandler)
        sendMessage(msgOrNull, serviceConnection.binder)
    }

    private fun sendMessage(
        msgOrNull: Message?,
        messengerOrNull: Messenger?,
    ) {
        // A null messenger makes this comparison false, which skips straight to the warning below.
        if (messengerOrNull?.binder?.isBinderAlive == true) {
            try {
                serviceConnection.binder?.send(msgOrNull)
                // Returning here skips the failure warning that follows.
                return
            } catch (e: Exception) {
                Log.w(Logger.tag, "Exception on AiDownloadProvider binder: $e")
            }
        }
        // Reached when the binder is unavailable or sending threw
        Log.w(
            Logger.tag,
            "SDK -  failed sending message on AiDownloadProvider :  messenger is null? = ${messengerOrNull == null}" +
                    ", binder is alive = ${messengerOrNull?.binder?.isBinderAlive}"
        )
    }

    /**
     * Any other state sends nothing. A later CONNECTED event on the same subscription issues
     * another download request.
     */
    private fun requestDownload(connectionState: AIConnectionState) {
        if (connectionState == AIConnectionState.CONNECTED) {
            val responseHandler =
                DownloadResponseHandler {
                    onDownloadResponse(it)
                }
            val msgOrNull = messagePreparing.prepareDownloadMessage(responseHandler)
            sendMessage(msgOrNull, serviceConnection.binder)
        }
    }

    /**
     * The callback is notified before any unbinding, so the caller still receives the final
     * response.
     */
    internal fun onDownloadResponse(downloadResponse: AiDownloadResponse) {
        downloadCallback?.onDownloadResponse(response = downloadResponse)
        unbindWhenFinished(downloadResponse.status)
    }

    /**
     * Only these two statuses count as finished; others, such as PENDING or INSTALLING, keep the
     * connection bound for further updates.
     */
    private fun unbindWhenFinished(status: AiDownloadStatus) {
        if (status == AiDownloadStatus.INSTALLED || status == AiDownloadStatus.FAILED) {
            serviceConnection.unbindFromService()
            connectionObservable?.dispose()
        }
    }
}
