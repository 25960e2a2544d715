/*
 * Wraps a bound service connection for natural-language image search and turns each request into a
 * message sent over that connection's binder. Callers first call bindToService, which stores the
 * callback and reports each connection state to it; the request methods then each get a fresh job
 * id from the data provider and build InputData with an operation name and a DataContainer
 * payload. The callback is the only route for results and errors. Each request returns its job id
 * at once, so callers can match it to the OutputData that arrives later.
 */
package com.motorola.aicore.sdk.nlimagesearch

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import com.motorola.aicore.sdk.nlimagesearch.callback.NLImageSearchCallback
import com.motorola.aicore.sdk.nlimagesearch.message.NLImageSearchMessagePreparing
import com.motorola.aicore.sdk.provider.AiServiceDataProvider
import io.reactivex.disposables.Disposable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one connection, one subscription to its state and one callback at a time; calling
 * bindToService again replaces both the callback and the subscription.
 */
class NLImageSearchModel(private val context: Context) {

    /**
     * Subscription to connection.state; it is kept so a later bind or unbind can dispose it and
     * stop state events from reaching a stale callback.
     */
    private var connectObservable: Disposable? = null
    private val connection = AiCoreConnectionMessengerImpl(context)
    private val messagePreparing = NLImageSearchMessagePreparing()
    private val dataProvider = AiServiceDataProvider(context)
    /**
     * Set only by bindToService and never cleared; until it is set, results and errors from any
     * request are dropped without notice.
     */
    private var nLImageSearchCallback: NLImageSearchCallback? = null

    /**
     * The callback is stored before binding, so job results can reach it; it then receives every
     * state from connection.state, and receives ERROR if that stream fails.
     */
    fun bindToService(
        callback: NLImageSearchCallback,
        instantLoad: Boolean = false,
        timeout: Int? = null
    ) {
        nLImageSearchCallback = callback
        connection.bindToService(UseCase.NL_IMAGE_SEARCH.intent, instantLoad, timeout)
        // Disposes any earlier subscription so repeated binds do not stack listeners that would
        // each call onBindResult.
        connectObservable?.dispose()
        val connectObservable = connection.state
        this.connectObservable = connectObservable.subscribe(
            { connectionState: AIConnectionState ->
                callback.onBindResult(connectionState)
            },
            { throwable: Throwable ->
                Log.w(Logger.tag, "SDK Exception on subscribe: " + throwable.message)
                callback.onBindResult(AIConnectionState.ERROR)
            }
        )
    }

    /**
     * Reports DISCONNECTED to the stored callback first, then unbinds and drops the state
     * subscription; the callback itself stays set, so jobs still pending can report to it.
     */
    fun unbindFromService() {
        nLImageSearchCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        connectObservable?.dispose()
    }

    /**
     * Sends a text query with the three thresholds from the given AccuracyMode and returns the new
     * job id; the outcome arrives later through onResult or onError.
     */
    fun applyNLImageSearch(queryText: String, searchModel: AccuracyMode): Long {
        val jobId = dataProvider.getNewJobId()

        // The query and thresholds travel as one JSON string, for example
        // {"query":"dogs","invalidThresh":…,"cateThresh":…,"simThresh":…}, placed as the only
        // entry of the container.
        val valueJson = JSONObject()
        valueJson.put("query", queryText)
        valueJson.put("invalidThresh", searchModel.invalidThreshold)
        valueJson.put("cateThresh", searchModel.cateThreshold)
        valueJson.put("simThresh", searchModel.simThreshold)

        val inputContentValue = DataContainer(listOf(valueJson.toString()))
        val inputData = InputData("textToImage", jobId, inputContentValue)
        // The prepared message carries references to onResult and onError, which is how the reply
        // for this job is routed back to the stored callback.
        val message = messagePreparing.prepareNLImageSearchMessage(inputData, ::onResult, ::onError)
        val messenger = connection.binder
        val currentState = connection.state
        // A missing messenger, a missing binder or a dead binder all count as no connection; the
        // error is then scheduled instead of sent, so the caller still hears about this job id
        // through the callbacks.
        if (messenger?.binder == null || !messenger.binder!!.isBinderAlive) {
            Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${messenger == null}, connection state = ${currentState.value}, binder is alive = ${messenger?.binder?.isBinderAlive}")
            scheduleErrorResponse(jobId, ::onResult, 200, ::onError, currentState, null)
            return jobId
        }
        // A failed send is not thrown to the caller; the exception is passed to
        // scheduleErrorResponse together with the state read before sending.
        try {
            connection.binder?.send(message)
        } catch (e: Exception) {
            scheduleErrorResponse(jobId, ::onResult, 200, ::onError, currentState, e)
            return jobId
        }
        return jobId
    }

    /**
     * Sends one image for embedding, together with its time and location as a JSON extra, and
     * returns the job id.
     */
    fun applyImageEmbedding(uri: Uri, imageTime: Long, latitude: Double, longitude: Double): Long {
        // Grants read access to the URI to the named package before the message is built, so the
        // receiving side can open the image.
        context.grantUriPermission("com.motorola.aicore", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val jobId = dataProvider.getNewJobId()
        val extraJson = JSONObject()
        extraJson.put("imageTime", imageTime)
        extraJson.put("latitude", latitude)
        extraJson.put("longitude", longitude)
        val uris = listOf(uri)
        val extras = listOf(extraJson.toString())
        // The JSON extra and the URI go in separate lists of the same container, each holding one
        // entry for this single image.
        val inputContentValue = DataContainer(extras, uris = uris)
        val inputData = InputData("imageEmbedding", jobId, inputContentValue)
        val message = messagePreparing.prepareNLImageSearchMessage(inputData, ::onResult, ::onError)
        val messenger = connection.binder
        val currentState = connection.state
        if (messenger?.binder == null || !messenger.binder!!.isBinderAlive) {
            Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${messenger == null}, connection state = ${currentState.value}, binder is alive = ${messenger?.binder?.isBinderAlive}")
            scheduleErrorResponse(jobId, ::onResult, 200, ::onError, currentState, null)
            return jobId
        }
        try {
            connection.binder?.send(message)
        } catch (e: Exception) {
            scheduleErrorResponse(jobId, ::onResult, 200, ::onError, currentState, e)
            return jobId
        }
        return jobId
    }

    /**
     * Reads the model status for this use case from the data provider; it does not go through the
     * binder connection.
     */
    fun getStatus(): AiStatus = dataProvider.getModelStatus(UseCase.NL_IMAGE_SEARCH).status

    /**
     * Called with the result for any job; callers tell jobs apart by the id in the OutputData.
     */
    private fun onResult(result: OutputData?) {
        nLImageSearchCallback?.onNLImageSearchResult(result)
    }

    private fun onError(exception: Exception) {
        nLImageSearchCallback?.onNLImageSearchError(exception)
    }

    /**
     * Sends a list of image ids as one JSON array string, for example listOf(3, 7) becomes
     * "[3,7]", and returns the job id.
     */
    fun sendSyncDataRequest(imageIds: List<Int>) : Long {
        if (Logger.DEBUG) Log.d(Logger.tag, "sendSyncDataRequest package: ${context.packageName}")
        val jobId = dataProvider.getNewJobId()
        val jArray = JSONArray(imageIds)
        val inputContentValue = DataContainer(listOf(jArray.toString()))
        val inputData = InputData("syncData", jobId, inputContentValue)
        val message = messagePreparing.prepareNLImageSearchMessage(inputData, ::onResult, ::onError)
        val messenger = connection.binder
        val currentState = connection.state
        if (messenger?.binder == null || !messenger.binder!!.isBinderAlive) {
            Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${messenger == null}, connection state = ${currentState.value}, binder is alive = ${messenger?.binder?.isBinderAlive}")
            scheduleErrorResponse(jobId, ::onResult, 200, ::onError, currentState, null)
            return jobId
        }
        try {
            connection.binder?.send(message)
        } catch (e: Exception) {
            scheduleErrorResponse(jobId, ::onResult, 200, ::onError, currentState, e)
            return jobId
        }
        return jobId
    }

    /**
     * Asks for the ids of images already parsed; unlike the methods above, the connection check
     * and error handling are left to safeMessengerCall, which is given the binder, job id,
     * callbacks, state and the send action.
     */
    fun getParsedImageIds(): Long {
        val jobId = dataProvider.getNewJobId()
        val extras = listOf("")
        val inputContentValue = DataContainer(extras)
        val inputData = InputData("parsedImageIds", jobId, inputContentValue)
        val message = messagePreparing.prepareNLImageSearchMessage(inputData, ::onResult, ::onError)
        safeMessengerCall(connection.binder, jobId, ::onResult, ::onError, connection.state) { connection.binder?.send(message) }
        return jobId
    }

    /**
     * Asks for the ids of images that lack a location, using the same safeMessengerCall path as
     * getParsedImageIds.
     */
    fun getImageWithoutLocationIds(): Long {
        val jobId = dataProvider.getNewJobId()
        val extras = listOf("")
        val inputContentValue = DataContainer(extras)
        val inputData = InputData("imageWithoutLocationIds", jobId, inputContentValue)
        val message = messagePreparing.prepareNLImageSearchMessage(inputData, ::onResult, ::onError)
        safeMessengerCall(connection.binder, jobId, ::onResult, ::onError, connection.state) { connection.binder?.send(message) }
        return jobId
    }

    /**
     * Sends new coordinates for one image id as a single JSON string and returns the job id.
     */
    fun updateImageLocation(imageId: Int, latitude: Double, longitude: Double): Long {
        val jobId = dataProvider.getNewJobId()
        val valueJson = JSONObject()
        valueJson.put("imageId", imageId)
        valueJson.put("latitude", latitude)
        valueJson.put("longitude", longitude)

        val inputContentValue = DataContainer(listOf(valueJson.toString()))
        val inputData = InputData("updateImageLocation", jobId, inputContentValue)
        val message = messagePreparing.prepareNLImageSearchMessage(inputData, ::onResult, ::onError)
        val messenger = connection.binder
        val currentState = connection.state
        if (messenger?.binder == null || !messenger.binder!!.isBinderAlive) {
            Log.w(Logger.tag, "SDK -  Invalid connection : jobId: $jobId, messenger is null? = ${messenger == null}, connection state = ${currentState.value}, binder is alive = ${messenger?.binder?.isBinderAlive}")
            scheduleErrorResponse(jobId, ::onResult, 200, ::onError, currentState, null)
            return jobId
        }
        try {
            connection.binder?.send(message)
        } catch (e: Exception) {
            scheduleErrorResponse(jobId, ::onResult, 200, ::onError, currentState, e)
            return jobId
        }
        return jobId
    }

    /**
     * Sends a rebuild request with no parameters through safeMessengerCall; its completion or
     * failure comes back through the callbacks under the returned job id.
     */
    fun rebuild(): Long {
        val jobId = dataProvider.getNewJobId()
        val extras = listOf("")
        val inputContentValue = DataContainer(extras)
        val inputData = InputData("rebuild", jobId, inputContentValue)
        val message = messagePreparing.prepareNLImageSearchMessage(inputData, ::onResult, ::onError)
        safeMessengerCall(connection.binder, jobId, ::onResult, ::onError, connection.state) { connection.binder?.send(message) }
        return jobId
    }
}
