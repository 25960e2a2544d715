/*
 * Reports a document query's result to its callback on the given dispatcher, then releases the
 * client.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal suspend fun deliverDocuments(
    dispatcher: CoroutineDispatcher,
    code: Int,
    callback: GKBApi.Callback<List<Doc>>,
    documents: Array<Doc>?,
    errorMessage: String?
) {
    withContext(dispatcher) {
        if (code == GKBApi.SUCCESS) {
            // A success with null documents delivers an empty list rather than null.
            callback.onSuccess(documents?.toList().orEmpty())
        } else {
            callback.onFailure(code, errorMessage)
        }
        GKBApiImpl.releaseClient()
    }
}
