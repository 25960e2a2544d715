/*
 * Sends face-search commands to an external AI service and relays the service's answers to one
 * caller-supplied callback. bindToService must run first: it stores the callback, opens the
 * connection and forwards each connection state to the callback. Each request method builds an
 * InputData with a command string, a new job id and a text or URI payload. It wraps that with
 * onResult and onError into a message, sends it over the binder and returns the job id at once.
 * Results and errors come back later through onResult and onError.
 */
package com.motorola.aicore.sdk.facesearch

import android.content.Context
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.net.Uri
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.InputData
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.facesearch.callback.FaceSearchCallback
import com.motorola.aicore.sdk.facesearch.message.FaceSearchMessagePreparing
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.provider.AiServiceDataProvider
import io.reactivex.disposables.Disposable
import org.json.JSONArray
import org.json.JSONObject

class FaceSearchModel(private val context: Context) {

    /**
     * Holds the binder that every request is sent over; it stays null until bindToService
     * connects.
     */
    private val connection = AiCoreConnectionMessengerImpl(context)
    private val messagePreparing = FaceSearchMessagePreparing()
    private val dataProvider = AiServiceDataProvider(context)
    /**
     * Set only by bindToService; until then, results, errors and the DISCONNECTED notice have no
     * receiver.
     */
    private var faceSearchCallback: FaceSearchCallback? = null

    /**
     * Subscription to connection states, kept so a rebind or unbind can end it.
     */
    private var connectObservable: Disposable? = null

    fun bindToService(
        callback: FaceSearchCallback,
        instantLoad: Boolean = false,
        timeout: Int? = null
    ) {
        this.faceSearchCallback = callback
        // Binding begins before the state subscription, so the stream must still deliver the
        // states that follow.
        connection.bindToService(UseCase.FACE_SEARCH.intent, instantLoad, timeout)
        // Ends any earlier subscription so repeated binds do not report each state twice to old
        // callbacks.
        connectObservable?.dispose()
        connectObservable = connection.state.subscribe { it ->
            callback.onBindResult(it!!)
        }
    }

    fun unbindFromService() {
        // Reports DISCONNECTED to the callback directly, before unbinding, so the caller hears
        // about the disconnect even if the stream emits nothing more.
        faceSearchCallback?.onBindResult(AIConnectionState.DISCONNECTED)
        connection.unbindFromService()
        connectObservable?.dispose()
    }

    fun getAllCategories(): Long {
        val inputData = InputData(
            cmd = "face_all_categories",
            jobId = dataProvider.getNewJobId(),
            data = DataContainer(
                text = listOf("")
            )
        )

        val msg = messagePreparing.prepareFaceSearchMessage(inputData, ::onResult, ::onError)
        // If the service is not bound, the binder is null and the message is not sent. The job id
        // is still returned, and no result or error follows for it.
        connection.binder?.send(msg)

        return inputData.jobId
    }

    fun applyFaceEmbedding(uri: Uri): Long {
        val jobId = dataProvider.getNewJobId()

        // Grants the service package read access to the URI before sending, so the service can
        // open a file that belongs to this app.
        context.grantUriPermission("com.motorola.aicore", uri, FLAG_GRANT_READ_URI_PERMISSION)

        val inputData = InputData(
            cmd = "face_embedding",
            jobId = jobId,
            data = DataContainer(
                uris = listOf(uri)
            )
        )

        val msg = messagePreparing.prepareFaceSearchMessage(inputData, ::onResult, ::onError)
        connection.binder?.send(msg)

        return inputData.jobId
    }

    fun applyCluster(): Long {
        val inputData = InputData(
            cmd = "face_cluster",
            jobId = dataProvider.getNewJobId(),
            data = DataContainer(
                text = listOf("")
            )
        )

        val msg = messagePreparing.prepareFaceSearchMessage(inputData, ::onResult, ::onError)
        connection.binder?.send(msg)

        return inputData.jobId
    }

    fun getPeopleImage(peopleId: Long): Long {
        val faceElement = JSONObject()
        // Payload is a JSON object, for example peopleId 12 becomes {"peopleId":12}, sent as the
        // single text entry.
        faceElement.put("peopleId", peopleId)

        val inputData = InputData(
            cmd = "face_people_images",
            jobId = dataProvider.getNewJobId(),
            data = DataContainer(
                text = listOf(faceElement.toString())
            )
        )

        val msg = messagePreparing.prepareFaceSearchMessage(inputData, ::onResult, ::onError)
        connection.binder?.send(msg)

        return inputData.jobId
    }

    fun getPeopleImageIds(peopleId: Long): Long {
        val faceElement = JSONObject()
        faceElement.put("peopleId", peopleId)

        val inputData = InputData(
            cmd = "face_people_image_ids",
            jobId = dataProvider.getNewJobId(),
            data = DataContainer(
                text = listOf(faceElement.toString())
            )
        )

        val msg = messagePreparing.prepareFaceSearchMessage(inputData, ::onResult, ::onError)
        connection.binder?.send(msg)

        return inputData.jobId
    }

    fun mergePeopleCategory(peopleIds: List<Long>): Long {
        // A list such as [3, 7] becomes the JSON text "[3,7]".
        val faceElement = JSONArray(peopleIds)

        val inputData = InputData(
            cmd = "merge_people_category",
            jobId = dataProvider.getNewJobId(),
            data = DataContainer(
                text = listOf(faceElement.toString())
            )
        )

        val msg = messagePreparing.prepareFaceSearchMessage(inputData, ::onResult, ::onError)
        connection.binder?.send(msg)

        return inputData.jobId
    }

    fun removePeopleFromCategory(peopleId: Long, removeIds: List<Int>): Long {
        val faceElement = JSONObject()
        faceElement.put("peopleId", peopleId)
        // For peopleId 4 and removeIds [1, 2], the text sent is {"peopleId":4,"removeIds":[1,2]}.
        faceElement.put("removeIds", JSONArray(removeIds))

        val inputData = InputData(
            cmd = "remove_from_category",
            jobId = dataProvider.getNewJobId(),
            data = DataContainer(
                text = listOf(faceElement.toString())
            )
        )

        val msg = messagePreparing.prepareFaceSearchMessage(inputData, ::onResult, ::onError)
        connection.binder?.send(msg)

        return inputData.jobId
    }

    fun updateCategory(peopleId: Long, name: String, relation: Int): Long {
        val faceElement = JSONObject()
        faceElement.put("peopleId", peopleId)
        faceElement.put("name", name)
        // For example {"peopleId":4,"name":"Ann","relation":2}. The relation integer is passed
        // through without checking.
        faceElement.put("relation", relation)

        val inputData = InputData(
            cmd = "face_update_category",
            jobId = dataProvider.getNewJobId(),
            data = DataContainer(
                text = listOf(faceElement.toString())
            )
        )

        val msg = messagePreparing.prepareFaceSearchMessage(inputData, ::onResult, ::onError)
        connection.binder?.send(msg)

        return inputData.jobId
    }

    fun search(name: String): Long {
        val jsonObject = JSONObject()
        // The search term goes in as a name field, so "Ann" is sent as {"name":"Ann"}.
        jsonObject.put("name", name)

        val inputData = InputData(
            cmd = "face_search",
            jobId = dataProvider.getNewJobId(),
            data = DataContainer(
                text = listOf(jsonObject.toString())
            )
        )

        val msg = messagePreparing.prepareFaceSearchMessage(inputData, ::onResult, ::onError)
        connection.binder?.send(msg)

        return inputData.jobId
    }

    fun deleteImages(imageIds: List<Int>): Long {
        // Image ids are sent as a bare JSON array, for example [10,11], with no wrapping object.
        val element = JSONArray(imageIds)

        val inputData = InputData(
            cmd = "delete_images",
            jobId = dataProvider.getNewJobId(),
            data = DataContainer(
                text = listOf(element.toString())
            )
        )

        val msg = messagePreparing.prepareFaceSearchMessage(inputData, ::onResult, ::onError)
        connection.binder?.send(msg)

        return inputData.jobId
    }

    fun getParsedImageIds(): Long {
        val inputData = InputData(
            cmd = "parsed_image_ids",
            jobId = dataProvider.getNewJobId(),
            data = DataContainer(
                text = listOf("")
            )
        )

        val msg = messagePreparing.prepareFaceSearchMessage(inputData, ::onResult, ::onError)
        connection.binder?.send(msg)

        return inputData.jobId
    }

    /**
     * Reads the status from the data provider on the calling thread instead of sending a message,
     * so it works without a binding.
     */
    fun getStatus(): AiStatus = dataProvider.getModelStatus(UseCase.FACE_SEARCH).status

    /**
     * Bound as a function reference into each request message. The service's output, which may be
     * null, reaches whichever callback is stored when the reply arrives.
     */
    private fun onResult(outputData: OutputData?) {
        faceSearchCallback?.onFaceSearchResult(outputData)
    }

    /**
     * Errors for any job go to the same callback. The exception is not tied to a job id here.
     */
    private fun onError(exception: Exception) {
        faceSearchCallback?.onFaceSearchError(exception)
    }
}
