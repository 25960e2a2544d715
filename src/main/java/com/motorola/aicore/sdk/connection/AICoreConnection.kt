package com.motorola.aicore.sdk.connection

import android.content.ServiceConnection
import io.reactivex.subjects.BehaviorSubject

/**
 * A connection to a service of the AI service app, reporting its state as a stream.
 */
interface AICoreConnection<T> : ServiceConnection {
    var state: BehaviorSubject<AIConnectionState>
    var binder: T?

    fun bindToService(serviceIntent: String, instantLoad: Boolean = false, timeout: Int? = null): Boolean

    fun unbindFromService()

    fun onBindError()
}
