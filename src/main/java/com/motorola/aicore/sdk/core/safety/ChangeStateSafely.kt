/*
 * Runs changeState and wraps its value or thrown Exception in a Result, logging failures at
 * warning level; Errors and other non-Exception Throwables still propagate.
 */
package com.motorola.aicore.sdk.core.safety

import android.util.Log

import com.motorola.aicore.sdk.core.log.Logger

/**
 * Changes state safely, catches any exception
 */
fun <T> changeStateSafely(
    changeState: () -> T
): Result<T> {
    return try {
        Result.success(changeState())
    } catch (exception: Exception) {
        Log.w(Logger.tag, "messengerCall: unknown exception: $exception")
        Result.failure(exception)
    }
}
