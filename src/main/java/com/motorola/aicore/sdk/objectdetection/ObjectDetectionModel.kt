package com.motorola.aicore.sdk.objectdetection

import android.content.Context
import android.graphics.Bitmap

import com.motorola.aicore.apibridge.dataV1.BlobData
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.core.safety.scheduleErrorResponse
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.objectdetection.callback.ObjectDetectionCallback
import com.motorola.aicore.sdk.objectdetection.message.ObjectDetectionMessagePreparing
import com.motorola.aicore.sdk.provider.AiServiceDataProvider

import io.reactivex.disposables.Disposable

/**
 * Model for object detection of a given image.
 *
 */
public class ObjectDetectionModel(context: Context) {

    private val connection = AiCoreConnectionMessengerImpl(context)
    private val messagePreparing = ObjectDetectionMessagePreparing()
    private val dataProvider = AiServiceDataProvider(context)
    private var objectDetectionCallback: ObjectDetectionCallback? = null
    private var connectObservable: Disposable? = null

    /**
     * This method binds the calling app to the service and reports connection state changes to the callback.
     *
     * @param callback              an ObjectDetectionCallback object to provide all callbacks to this model.
     * @param instantLoad           Boolean flag passed on to the service binding.
     * @param timeoutSeconds        Optional timeout passed on to the service binding.
     */
    public fun bindToService(
        callback: ObjectDetectionCallback,
        instantLoad: Boolean = false,
        timeoutSeconds: Int? = null
    ) {
        // The callback is stored before binding so that onResult, onError and unbindFromService
        // can reach it.
        this.objectDetectionCallback = callback
        connection.bindToService(UseCase.OBJECTDETECTION.intent, instantLoad, timeoutSeconds)
        val state = connection.state
        connectObservable?.dispose()
        connectObservable =
            state.subscribe(
                { callback.onBindResult(it) },
                { exception ->
                    android.util.Log.w(
                        Logger.tag,
                        "SDK Exception on subscribe: ${exception.message}"
                    )
                    // A failure in the state stream is reported to the callback as ERROR and not
                    // rethrown.
                    callback.onBindResult(AIConnectionState.ERROR)
                }
            )
    }

    /**
     * This method unbinds the calling app from the service, reporting a disconnected state to the callback
     * and stopping the observation of the connection state.
     */
    public fun unbindFromService() {
        // DISCONNECTED is reported before unbinding, and nothing is reported if bindToService was
        // never called.
        objectDetectionCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        connectObservable?.dispose()
    }

    /**
     * Sends the given picture to the service for object detection. The result or error is delivered
     * asynchronously through the callback given to [bindToService].
     *
     * @param inputBitmap Input bitmap that will be used for object detection
     * @return a {@link Long} representing the job id of this request.
     */
    public fun applyObjectDetection(inputBitmap: Bitmap): Long {
        // The bitmap is sent as a byte blob under the key "image".
        val imageData = ImageUtils.bitmapToByte(inputBitmap)
        val functionData = DataContainer(
            blob = listOf(BlobData("image", imageData))
        )
        // Each request gets a new job id, which lets the caller match the asynchronous result or
        // error to it.
        val jobId = dataProvider.getNewJobId()
        val inputData = InputData(
            "apply_object_detection", jobId, functionData
        )
        val message = messagePreparing.prepareObjectDetectionMessage(
            inputData, this::onResult, this::onError
        )
        val messenger = connection.binder
        // The state is captured here so a scheduled error reports the state at send time.
        val currentState = connection.state
        // The message is sent only when a messenger exists and its binder is alive. Otherwise an
        // error is scheduled instead of being thrown.
        if (messenger != null && messenger.binder?.isBinderAlive == true) {
            try {
                connection.binder?.send(message)
            } catch (e: Exception) {
                // ALWAYS return the pending job id in case of exception.
                scheduleErrorResponse(
                    jobId, this::onResult, 200L, this::onError, currentState, e
                )
                return jobId
            }
        } else {
            android.util.Log.w(
                Logger.tag,
                "SDK -  Invalid connection : jobId: $jobId, messenger is null? = " +
                    "${messenger == null}, connection state = ${currentState.value}, " +
                    "binder is alive = ${messenger?.binder?.isBinderAlive}"
            )
            scheduleErrorResponse(jobId, this::onResult, 200L, this::onError, currentState, null)
        }
        // The job id is returned on every path, and the outcome arrives later through the
        // callback.
        return jobId
    }

    /**
     * Method to check the status of the model.
     *
     * @return an {@link AiStatus} object.
     */
    public fun getStatus(): AiStatus = dataProvider.getModelStatus(UseCase.OBJECTDETECTION).status

    /**
     * Does nothing when no callback has been bound.
     */
    private fun onResult(result: OutputData?) {
        objectDetectionCallback?.onObjectDetectionResult(result)
    }

    /**
     * Does nothing when no callback has been bound.
     */
    private fun onError(exception: Exception) {
        objectDetectionCallback?.onObjectDetectionError(exception)
    }
}
