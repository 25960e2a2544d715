/*
 * Relays a document-list result from the service to a coroutine on GKBApiImpl.scope, which hands
 * it to getDocumentsDispatchBlock with the main dispatcher.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GetDocumentsCallback(private val callback: GKBApi.Callback<List<Doc>>?): IGKBListCallback.Stub() {
    override fun onResult(code: Int, errorMessage: String?, documents: Array<Doc>?) {
        // Documents may be null, and then the size logs as null.
        Log.i("GKBApiImpl", "getDocuments onResult, code: $code, errorMessage: $errorMessage, documents size: ${documents?.size}")
        
        GKBApiImpl.scope.launch(block = getDocumentsDispatchBlock(Dispatchers.Main, code, callback, documents, errorMessage))
    }
}
