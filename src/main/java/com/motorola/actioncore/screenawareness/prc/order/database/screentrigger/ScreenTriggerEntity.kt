package com.motorola.actioncore.screenawareness.prc.order.database.screentrigger

/** A screen of [packageName], by activity, whose showing starts the monitor. */
data class ScreenTriggerEntity(val packageName: String, val activity: String)
