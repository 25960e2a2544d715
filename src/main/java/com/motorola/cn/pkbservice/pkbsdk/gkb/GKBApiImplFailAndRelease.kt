/*
 * Fails a callback on the main thread in a launched coroutine, so the caller returns at once, then
 * releases the client.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun GKBApi.Callback<*>.failedAndReleaseClient(
    code: Int,
    message: String?
) {
    GKBApiImpl.scope.launch {
        withContext(Dispatchers.Main) {
            onFailure(code, message)
            GKBApiImpl.releaseClient()
        }
    }
}
