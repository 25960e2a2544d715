/*
 * Delivers an insert-document result to the caller on the main thread, then releases the service
 * client; with a null callback only the release happens.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InsertDocumentCallback(private val callback: GKBApi.Callback<Array<String>>?): IGKBIdCallback.Stub() {
    override fun onResult(code: Int, result: Array<String>) {
        Log.i("GKBApiImpl", "insertDocument onResult, code: $code")
        GKBApiImpl.scope.launch {
            withContext(Dispatchers.Main) {
                if (code == GKBApi.SUCCESS) {
                    callback?.onSuccess(result)
                } else {
                    // A failure passes just the code, with a null message.
                    callback?.onFailure(code, null)
                }
                GKBApiImpl.releaseClient()
            }
        }
    }
}
