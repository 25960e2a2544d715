package com.motorola.actioncore.screenhelper.entity

import android.content.Intent
import android.graphics.Rect

/**
 * A recording of the user's operations, to replay: its name, when it was made, the apps it
 * started from, and its steps in order.
 */
data class ReplayEntity(
    val name: String,
    val time: Long,
    val rootIntents: List<Intent>,
    val steps: List<Step>,
) {
    /** One operation: a click on the view of [packageName] with [text] or [viewIdResourceName], at [bounds]. */
    data class Step(
        val packageName: String,
        val className: String?,
        val text: String?,
        val viewIdResourceName: String?,
        val bounds: Rect?,
    )
}
