/*
 * Logging helpers that take the message as an inline lambda, so the text is built only when it is
 * written; debug and verbose output depend on Logger.DEBUG, while error, warning and info always
 * log.
 */
package com.motorola.aicore.sdk.core.extensions

import android.util.Log
import com.motorola.aicore.sdk.core.log.Logger

inline fun logD(
    tag: String = Logger.tag,
    desc: () -> String
) {
    if (Logger.DEBUG) Log.d(tag, desc())
}

inline fun logV(
    tag: String = Logger.tag,
    desc: () -> String
) {
    if (Logger.DEBUG) Log.v(tag, desc())
}

inline fun logE(
    tag: String = Logger.tag,
    desc: () -> String
) {
    Log.e(tag, desc())
}

inline fun logW(
    tag: String = Logger.tag,
    desc: () -> String
) {
    Log.w(tag, desc())
}

inline fun logI(
    tag: String = Logger.tag,
    desc: () -> String
) {
    Log.i(tag, desc())
}
