/*
 * Runs a block on the chosen dispatcher, main by default, inside GKBApiImpl.scope, then releases
 * the client.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

//切换调用线程及释放client
internal inline fun launchThenReleaseService(
    coroutineContext: CoroutineDispatcher = Dispatchers.Main,
    crossinline block: suspend CoroutineScope.() -> Unit
) {
    GKBApiImpl.scope.launch {
        withContext(coroutineContext) {
            block()
            // Runs only after block, including its suspensions, completes normally; an exception
            // from block skips the release.
            GKBApiImpl.releaseClient()
        }
    }
}
