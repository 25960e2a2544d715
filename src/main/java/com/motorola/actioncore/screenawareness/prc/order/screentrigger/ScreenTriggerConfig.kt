package com.motorola.actioncore.screenawareness.prc.order.screentrigger

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.motorola.actioncore.helper.GsonHelper
import com.motorola.actioncore.screenawareness.prc.order.application.MonitorService
import com.motorola.actioncore.screenawareness.prc.order.database.OrderRule
import com.motorola.actioncore.screenawareness.prc.order.database.convertToScreenTriggerEntity
import com.motorola.actioncore.screenawareness.prc.order.database.screentrigger.ScreenTriggerEntity

const val ACTION_SCREEN_TRIGGER_CONFIG = "com.motorola.screentrigger.action.CONFIG_CHANGED"
const val EXTRA_TRIGGERS = "triggers"
const val EXTRA_STATES = "states"
const val EXTRA_TARGET = "target"

/** Hands the screens of [config] that start the monitor, and their [states], to the screen-trigger host. */
fun Context.sendConfigChangeIntent(config: List<OrderRule>, states: String?) =
    updateConfigIntent(config.flatMap { rule -> rule.screenTriggers.map { it.convertToScreenTriggerEntity(rule.packageName) } }, states.orEmpty())

/** Hands [triggers] and their [states] to the screen-trigger host, which starts the monitor on them. */
fun Context.updateConfigIntent(triggers: List<ScreenTriggerEntity>, states: String) {
    sendBroadcast(Intent(ACTION_SCREEN_TRIGGER_CONFIG)
        .putExtra(EXTRA_TRIGGERS, GsonHelper.toJson(triggers))
        .putExtra(EXTRA_STATES, states)
        .putExtra(EXTRA_TARGET, ComponentName(this, MonitorService::class.java)))
}
