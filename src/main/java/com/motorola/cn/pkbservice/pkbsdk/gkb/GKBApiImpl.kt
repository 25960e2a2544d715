/*
 * Gives callers a coroutine-based client for a bound service reached through IGKBService. Each
 * public call takes the lock, makes sure a live scope exists with a collector on the client count,
 * raises that count, and then, in a coroutine, waits up to the connect timeout for the service
 * flow to hold a binder before passing the request over with a callback. The ServiceConnection
 * writes into the service flow, so waiting calls wake when the service connects, and later calls
 * wait again after it drops. The failure paths and the query success path shown here run the
 * caller's callback on the main thread and then lower the count.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.motorola.cn.pkbservice.pkbsdk.gkb.GKBApi.Callback
import com.motorola.cn.pkbservice.pkbsdk.gkb.GKBApi.SummaryStrategy
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object GKBApiImpl : GKBApi {
    private const val TAG = "GKBApiImpl"
    /**
     * Fifteen seconds, in milliseconds, that acquireService waits for a connected binder before
     * handing the call null.
     */
    private const val CONNECT_TIMEOUT = 15 * 1000L

    /**
     * Replaced by ensureScopeAndService whenever it is uninitialized or cancelled, so after
     * clean() the next call starts a fresh scope and a fresh collector.
     */
    internal lateinit var scope: CoroutineScope
    /**
     * Null until onServiceConnected delivers a binder, and null again after a disconnect or a dead
     * binding; acquireService suspends on it.
     */
    internal val service = MutableStateFlow<IGKBService?>(null)

    // 记录服务连接时候的客户端数量，为0时候如果断开连接，则释放核心数据，减少内存占用
    internal val clientCount = MutableStateFlow(0)

    /**
     * `+=` on a StateFlow value reads and then writes, so the lock stops two threads from losing
     * an update. A call's set-up and the release of the service also take it, so that they
     * exclude each other.
     */
    internal val lock = Any()

    /** Whether a bind succeeded and is not yet released; it outlives a service that died. */
    @Volatile
    internal var bound = false

    internal val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            Log.i(TAG, "onServiceConnected")
            // asInterface turns the raw binder into the IGKBService proxy that the calls below
            // use.
            service.value = IGKBService.Stub.asInterface(binder)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.i(TAG, "onServiceDisconnected")
            // Cleared so that calls started after the loss wait for a reconnect instead of using a
            // dead proxy.
            service.value = null
        }

        override fun onBindingDied(name: ComponentName?) {
            Log.i(TAG, "onBindingDied")
            service.value = null
        }

        override fun onNullBinding(name: ComponentName?) {
            // The service stays null here, so pending calls wait out the timeout and then fail
            // with CONNECT_TIME_OUT.
            Log.i(TAG, "onNullBinding")
        }
    }

    override fun insertText(context: Context, texts: List<TextInfo>, callback: Callback<Array<String>>) {
        Log.i(TAG, "insertText, texts size: ${texts.size}")
        // An empty list fails at once, before the count is raised or a bind is triggered, so there
        // is nothing to release.
        if (texts.isEmpty()) {
            callback.onFailure(GKBApi.FAILED, "texts is empty")
            return
        }
        acquireServiceAndLaunch(context) { service ->
            if (service != null) {
                service.insertText(texts.toTypedArray(), InsertTextCallback(callback))
            } else {
                // Timeout path: the caller gets CONNECT_TIME_OUT on the main thread, and the count
                // raised in acquireServiceAndLaunch is taken back.
                callback.failedAndReleaseClient(GKBApi.CONNECT_TIME_OUT, "service connect timeout")
            }
        }
    }

    override fun insertDocument(context: Context, docs: List<DocInfo>, callback: Callback<Array<String>>) {
        Log.i(TAG, "insertDocument, docs size: ${docs.size}")
        if (docs.isEmpty()) {
            callback.onFailure(GKBApi.FAILED, "docs is empty")
            return
        }
        acquireServiceAndLaunch(context) { service ->
            if (service != null) {
                service.insertDocument(docs.toTypedArray(), InsertDocumentCallback(callback))
            } else {
                callback.failedAndReleaseClient(GKBApi.CONNECT_TIME_OUT, "service connect timeout")
            }
        }
    }

    override fun delete(context: Context, ids: List<String>, callback: Callback<Boolean>) {
        Log.i(TAG, "delete, ids size: ${ids.size}")
        // Unlike the inserts, an empty ids list is not rejected here and goes to the service as an
        // empty array.
        acquireServiceAndLaunch(context) { service ->
            if (service != null) {
                service.delete(ids.toTypedArray(), GKBApiImplDeleteCallback(callback))
            } else {
                callback.failedAndReleaseClient(GKBApi.CONNECT_TIME_OUT, "service connect timeout")
            }
        }
    }

    override fun getDocuments(context: Context, ids: List<String>?, callback: Callback<List<Doc>>) {
        Log.i(TAG, "getDocuments, ids size: ${ids?.size}")
        acquireServiceAndLaunch(context) { service ->
            if (service != null) {
                // A null ids list reaches the service as a null array rather than an empty one.
                service.getDocuments(ids?.toTypedArray(), GetDocumentsCallback(callback))
            } else {
                callback.failedAndReleaseClient(GKBApi.CONNECT_TIME_OUT, "service connect timeout")
            }
        }
    }

    override fun query(context: Context, text: String, strategy: SummaryStrategy, callback: Callback<GKBApi.QueryResult>) {
        Log.i(TAG, "query: text=$text, strategy=$strategy")
        acquireServiceAndLaunch(context) { service ->
            if (service != null) {
                service.query(text, strategy.value, object : IGKBQueryCallback.Stub() {
                    override fun onSuccess(result: GKBApi.QueryResult) {
                        // The caller sees the result on the main thread, and the client count
                        // drops only after that callback returns.
                        launchThenReleaseService { callback.onSuccess(result) }
                    }

                    override fun onFailure(code: Int, message: String) {
                        callback.failedAndReleaseClient(code, message)
                    }
                })
            } else {
                callback.failedAndReleaseClient(GKBApi.CONNECT_TIME_OUT, "service connect timeout")
            }
        }
    }

    // 在指定线程执行完成后释放客户端计数
    private inline fun launchThenReleaseService(
        dispatcher: CoroutineDispatcher = Dispatchers.Main,
        crossinline block: suspend CoroutineScope.() -> Unit
    ) {
        // The release sits in finally, so a block that throws still lowers the count; the outer
        // coroutine runs on the scope's Default dispatcher, and only the block switches to the
        // given dispatcher.
        scope.launch {
            try {
                withContext(dispatcher) {
                    block()
                }
            } finally {
                releaseClient()
            }
        }
    }

    /**
     * 方便使用时内部完成服务处理
     */
    private fun acquireServiceAndLaunch(context: Context, block: (IGKBService?) -> Unit) {
        synchronized(lock) {
            ensureScopeAndService(context)
            acquireClient()
            // The count has already risen before this launch, so while this call waits for the
            // binder its own increment keeps the count above 0.
            scope.launch {
                // block receives null when no binder arrived within CONNECT_TIMEOUT, and each
                // caller shown turns that into a timeout failure.
                block(acquireService())
            }
        }
    }

    private fun ensureScopeAndService(context: Context) {
        // isInitialized covers the first call and isActive covers a scope cancelled by clean();
        // since this runs under the lock, each new scope gets a single collector.
        if (!::scope.isInitialized || !scope.isActive) {
            scope = CoroutineScope(Dispatchers.Default)
            // The collector sees every change of the client count, and StateFlow delivers the
            // current value first. It binds while callers wait and no service is held, and
            // unbinds once the count is back to 0.
            clientCount.onEach { count ->
                ensureScopeAndService(context, count)
            }.launchIn(scope)
        }
    }

    private suspend fun acquireService(): IGKBService? {
        val result = withTimeoutOrNull(CONNECT_TIMEOUT) {
            // filterNotNull().first() returns at once if a binder is already held; otherwise it
            // suspends until onServiceConnected sets one.
            service.filterNotNull().first()
        }
        if (result == null) {
            Log.e(TAG, "acquireService timeout")
        }
        return result
    }

    private fun acquireClient() {
        synchronized(lock) {
            clientCount.value += 1
        }
    }

    internal fun releaseClient() {
        synchronized(lock) {
            clientCount.value -= 1
        }
    }

    internal fun clean() {
        // runCatching absorbs the exception thrown when scope was never initialized.
        runCatching {
            scope.cancel()
        }
        service.value = null
        bound = false
        synchronized(lock) {
            // Because the scope was cancelled first, its collector is already stopped and does not
            // react to this reset.
            clientCount.value = 0
        }
    }

    /**
     * 重试绑定服务
     */
    internal suspend fun bindServiceWithRetries(
        context: Context,
        intent: Intent,
        connection: ServiceConnection,
        maxRetries: Int = 4
    ) {
        var retryCount = 0
        var success = false
        // If all 4 default attempts fail, the waits are 500, 1000, 2000 and 4000 ms, about 7.5 s
        // in all, since a delay follows even the last failure.
        var delayTime = 500L
        while (retryCount < maxRetries) {
            // Retries stop once the scope is cancelled, and bound stays false.
            if (!scope.isActive) break // 提前退出
            success = suspendCoroutine {
                // The coroutine resumes at once with bindService's boolean; the connection itself
                // arrives later through the ServiceConnection.
                it.resume(context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            }
            if (success) break
            retryCount++
            Log.w(TAG, "bindService attempt $retryCount failed, retrying in $delayTime ms")
            delay(delayTime)
            delayTime *= 2 // 指数退避
        }
        if (success) {
            // bound only records that the bind call was accepted; service stays null until
            // onServiceConnected runs.
            bound = true
        } else {
            Log.e(TAG, "Failed to bind service after $maxRetries attempts")
        }
    }

    /**
     * Shared failure path for a call that raised the count: onFailure runs on the main thread, and
     * then the count drops by one.
     */
    private fun Callback<*>.failedAndReleaseClient(code: Int, message: String) {
        launchThenReleaseService {
            onFailure(code, message)
        }
    }
}
