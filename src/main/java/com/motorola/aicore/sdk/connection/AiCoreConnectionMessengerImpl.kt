/*
 * Binds to a service in the AI_CORE_PACKAGE package and tracks the link as an AIConnectionState in
 * a BehaviorSubject, keeping a Messenger over the bound binder. bindToService builds an
 * explicit-package intent with load, optional timeout and SDK version extras, then passes itself
 * as the ServiceConnection to Context.bindService. If binding throws or is refused, onBindError
 * sets ERROR. After that the system drives the state through the callbacks: CONNECTED on connect,
 * and DISCONNECTED, DIED or ERROR on loss, death or a null binding. unbindFromService always
 * resets to UNKNOWN, while each callback skips re-emitting a state that is already current.
 */
package com.motorola.aicore.sdk.connection

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Messenger
import com.motorola.aicore.sdk.core.extensions.logD
import com.motorola.aicore.sdk.core.extensions.logW
import io.reactivex.subjects.BehaviorSubject
import kotlin.Result

/**
 * Messenger implementation of [AICoreConnection]
 */
class AiCoreConnectionMessengerImpl(private val context: Context) : AICoreConnection<Messenger> {
    companion object {
        const val AI_CORE_PACKAGE = "com.motorola.aicore"
        private const val INSTANT_LOAD_KEY = "should_load"
        private const val TIMEOUT_KEY = "timeout"
        private const val SDK_VERSION_KEY = "sdk_version"
    }

    /**
     * Starts at UNKNOWN; BehaviorSubject replays the latest state to new subscribers and exposes
     * it through value for the guards below.
     */
    override var state: BehaviorSubject<AIConnectionState> = BehaviorSubject.createDefault(AIConnectionState.UNKNOWN)
    /**
     * Set only in onServiceConnected; cleared by unbindFromService, onServiceDisconnected,
     * onBindError and onBindingDied.
     */
    override var binder: Messenger? = null

    override fun bindToService(action: String, instantLoad: Boolean, timeout: Int?): Boolean {
        logD { "SDK - bindToService - $action" }

        if (state.value != AIConnectionState.CONNECTED) {
            // if service is already connected, no need to try to reconnect
            val intent = Intent(action)
                .apply {
                    setPackage(AI_CORE_PACKAGE)
                    putExtra(INSTANT_LOAD_KEY, instantLoad)
                    // The timeout extra is added only when a value is given, so the service sees
                    // no key rather than a default.
                    timeout?.run {
                        putExtra(TIMEOUT_KEY, timeout)
                    }
                    putExtra(SDK_VERSION_KEY, "1.1.31.0")
                }

            // Result records whether an exception was thrown, and holds bindService's answer. A
            // failure, or a bind the system refused, moves the state to ERROR.
            return bindService(intent).apply {
                if (isFailure || getOrNull() == false) {
                    onBindError()
                }
            }.getOrDefault(false)
        }
        return true
    }

    /**
     * Wraps the platform call in Result so that any exception becomes a failure value instead of
     * propagating to the caller of bindToService.
     */
    private fun bindService(intent: Intent) = try {
        // BIND_AUTO_CREATE creates the service if it is not running; the flags are combined with a
        // bitwise or.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE or Context.BIND_ALLOW_ACTIVITY_STARTS).run {
            Result.success(this)
        }
    } catch (e: IllegalArgumentException) {
        logW { "SDK - Tried to unbind/bind but state is not valid: $e" }
        Result.failure(e)
    } catch (e: SecurityException) {
        logW { "SDK - Permission denied to bind the service: $e" }
        Result.failure(e)
    } catch (e: Exception) {
        logW { "SDK - Unbind/Bind: exception: $e" }
        Result.failure(e)
    }

    override fun unbindFromService() {
        logD { "SDK - unbindFromService - ${state.value}" }

        // Unbinding a connection that was never bound throws IllegalArgumentException, which is
        // logged and swallowed so the state reset below still runs.
        try {
            context.unbindService(this)
        } catch (e: IllegalArgumentException) {
            logW { "SDK - Tried to unbind/bind but state is not valid: $e" }
        } catch (e: SecurityException) {
            logW { "SDK - Permission denied to bind the service: $e" }
        } catch (e: Exception) {
            logW { "SDK - Unbind/Bind: exception: $e" }
        }

        try {
            state.onNext(AIConnectionState.UNKNOWN)
        } catch (e: Exception) {
            logW { "messengerCall: unknown exception: $e" }
        }
        binder = null
    }

    override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
        logD { "SDK - onServiceConnected" }
        // A fresh Messenger wraps each new binder, replacing any earlier one.
        binder = Messenger(service)
        if (state.value != AIConnectionState.CONNECTED) {
            try {
                state.onNext(AIConnectionState.CONNECTED)
            } catch (e: Exception) {
                logW { "messengerCall: unknown exception: $e" }
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        logW { "SDK - onServiceDisconnected" }
        if (state.value != AIConnectionState.DISCONNECTED) {
            try {
                state.onNext(AIConnectionState.DISCONNECTED)
            } catch (e: Exception) {
                logW { "messengerCall: unknown exception: $e" }
            }
        }
        binder = null
    }

    override fun onBindError() {
        logW { "SDK - onBindError" }
        if (state.value != AIConnectionState.ERROR) {
            try {
                state.onNext(AIConnectionState.ERROR)
            } catch (e: Exception) {
                logW { "messengerCall: unknown exception: $e" }
            }
        }
        binder = null
    }

    override fun onBindingDied(name: ComponentName?) {
        logW { "SDK - onBindingDied" }
        // The platform does not reconnect a dead binding by itself, so leaving DIED takes
        // unbindFromService and then another bindToService.
        if (state.value != AIConnectionState.DIED) {
            try {
                state.onNext(AIConnectionState.DIED)
            } catch (e: Exception) {
                logW { "messengerCall: unknown exception: $e" }
            }
        }
        binder = null
    }

    override fun onNullBinding(name: ComponentName?) {
        logW { "SDK - onNullBinding" }
        // A null binding is reported as the same ERROR state as a refused or failed bind.
        if (state.value != AIConnectionState.ERROR) {
            try {
                state.onNext(AIConnectionState.ERROR)
            } catch (e: Exception) {
                logW { "messengerCall: unknown exception: $e" }
            }
        }
    }
}
