package com.motorola.cn.pkbservice.pkbsdk.gkb

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

/**
 * The work of a getDocuments reply: delivers the documents on [dispatcher] and releases the
 * client; with no callback, only releases it.
 */
internal fun getDocumentsDispatchBlock(
    dispatcher: CoroutineDispatcher,
    code: Int,
    callback: GKBApi.Callback<List<Doc>>?,
    documents: Array<Doc>?,
    errorMessage: String?
): suspend CoroutineScope.() -> Unit = {
    if (callback != null) {
        deliverDocuments(dispatcher, code, callback, documents, errorMessage)
    } else {
        GKBApiImpl.releaseClient()
    }
}
