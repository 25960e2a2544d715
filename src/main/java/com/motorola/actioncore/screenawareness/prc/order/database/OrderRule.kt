package com.motorola.actioncore.screenawareness.prc.order.database

import com.motorola.actioncore.screenawareness.prc.order.database.apprule.AppRule
import com.motorola.actioncore.screenawareness.prc.order.database.screentrigger.ScreenTriggerEntity

/**
 * The order rules of an app, as the rule sender and the asset give them: how to find an order in
 * its screens' texts, and which of its screens should start the monitor.
 */
data class OrderRule(
    val packageName: String,
    val content: List<Content>,
    val screenTriggers: List<ScreenTrigger>,
) {
    /** An order of [type] is on a screen that shows [keyword]; its details lie from [asStart] to [asEnd]. */
    data class Content(
        val keyword: String,
        val asStart: String,
        val asEnd: String,
        val type: String,
        val ocrStart: String,
        val ocrEnd: String,
    )

    /** A screen of the app, by activity, whose showing starts the monitor. */
    data class ScreenTrigger(val activity: String)
}

fun OrderRule.Content.convertToAppRule(packageName: String) = AppRule(keyword, asStart, asEnd, type, ocrStart, ocrEnd, packageName)

fun OrderRule.ScreenTrigger.convertToScreenTriggerEntity(packageName: String) = ScreenTriggerEntity(packageName, activity)

/** The words between which the text of a screenshot is read. */
data class OcrRule(val keywords: List<String>)
