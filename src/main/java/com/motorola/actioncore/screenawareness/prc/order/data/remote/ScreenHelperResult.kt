package com.motorola.actioncore.screenawareness.prc.order.data.remote

/** The screen as the screen helper reads it: its texts one per line, its package, and a screenshot uri. */
data class ScreenHelperResult(
    val originNode: String,
    val packageName: String,
    val bitmap: String,
)

/** Told the screen helper's answer: a code (0 for success), its message, and the screen when read. */
fun interface ScreenHelperCallback {
    fun onResult(code: Int, msg: String?, result: ScreenHelperResult?)
}
