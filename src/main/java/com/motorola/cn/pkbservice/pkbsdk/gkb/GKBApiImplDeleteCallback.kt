/*
 * Relays the service's answer to a delete request to the caller's optional callback on the main
 * thread, then releases the client.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GKBApiImplDeleteCallback(private val callback: GKBApi.Callback<Boolean>?) : IGKBIdCallback.Stub() {

    override fun onResult(code: Int, result: Array<String>) {
        Log.i("GKBApiImpl", "delete onResult, code: $code")
        GKBApiImpl.scope.launch {
            withContext(Dispatchers.Main) {
                if (code == GKBApi.SUCCESS) {
                    callback?.onSuccess(true)
                } else {
                    // The returned ids are not used, and a failure passes only the code, with a
                    // null message.
                    callback?.onFailure(code, null)
                }
                // Runs in both branches, even when no callback was given.
                GKBApiImpl.releaseClient()
            }
        }
    }
}
