package com.motorola.actioncore.screenawareness.prc.order.database.apprule

/** An order rule of [packageName], as stored. */
data class AppRule(
    val keyword: String,
    val asStart: String,
    val asEnd: String,
    val type: String,
    val ocrStart: String,
    val ocrEnd: String,
    val packageName: String,
)
