/*
 * Delivers an insert-text result to the caller on the main thread, then releases the service
 * client after either outcome.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InsertTextCallback(private val callback: GKBApi.Callback<Array<String>>?): IGKBIdCallback.Stub() {
    override fun onResult(code: Int, result: Array<String>) {
        Log.i("GKBApiImpl", "insertText onResult, code: $code")
        GKBApiImpl.scope.launch {
            withContext(Dispatchers.Main) {
                if (code == GKBApi.SUCCESS) {
                    callback?.onSuccess(result)
                } else {
                    // Any code other than GKBApi.SUCCESS lands here, with the fixed message
                    // "failed" where insert-document sends null.
                    callback?.onFailure(code, "failed")
                }
                // If the caller's callback throws, this release is skipped.
                GKBApiImpl.releaseClient()
            }
        }
    }
}
