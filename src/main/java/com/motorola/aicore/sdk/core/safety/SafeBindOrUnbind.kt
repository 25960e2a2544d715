/*
 * Runs a bind or unbind action and returns its value as a Result, logging and wrapping any thrown
 * exception as a failure instead of rethrowing it.
 */
package com.motorola.aicore.sdk.core.safety

import android.util.Log

import com.motorola.aicore.sdk.core.log.Logger

/**
 * Wrapper of bind/unbind in case any thing goes wrong there exceptions are handled.
 */
fun <T> safeBindOrUnbind(
    bindOrUnbind: () -> T
): Result<T> {
    return try {
        Result.success(bindOrUnbind())
    } catch (e: IllegalArgumentException) {
        Log.w(Logger.tag, "SDK - Tried to unbind/bind but state is not valid: $e")
        Result.failure(e)
    } catch (e: SecurityException) {
        Log.w(Logger.tag, "SDK - Permission denied to bind the service: $e")
        Result.failure(e)
    } catch (e: Exception) {
        Log.w(Logger.tag, "SDK - Unbind/Bind: exception: $e")
        Result.failure(e)
    }
}
