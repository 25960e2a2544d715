package com.motorola.actioncore.controller.notification

import android.content.Context
import android.service.notification.StatusBarNotification
import com.motorola.actioncore.api.AppActionData
import com.motorola.actioncore.api.AppActionDataV1
import com.motorola.actioncore.controller.notification.bean.NotificationAppAction
import motorola.core_services.app.StorablePendingIntentWrap

/** The type of the app actions that notifications offer. */
const val NOTIFICATION_ACTION_TYPE = 3

/**
 * One app action for each action button of the notification; its PendingIntent is kept by the
 * platform under the action's key. Null when the notification has no buttons.
 */
fun parseNotificationAppAction(sbn: StatusBarNotification, context: Context): List<NotificationAppAction>? {
    val notification = sbn.notification
    val buttons = notification.actions?.takeIf { it.isNotEmpty() } ?: return null
    val title = notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)?.toString().orEmpty()
    val text = notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString().orEmpty()
    val appName = runCatching {
        context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
    }.getOrDefault(sbn.packageName)
    return buttons.mapIndexedNotNull { index, button ->
        val intent = button.actionIntent ?: return@mapIndexedNotNull null
        val key = "${sbn.key}|$index"
        StorablePendingIntentWrap.store(key, intent)
        val data = AppActionDataV1(NOTIFICATION_ACTION_TYPE, key, sbn.packageName).apply {
            name = button.title?.toString().orEmpty()
            description = "\"$name\" on the notification of $appName: $title $text".trim()
            example = "$name $title".trim()
            parameters = button.remoteInputs.orEmpty().map { input ->
                AppActionDataV1.Parameter().apply {
                    name = input.resultKey
                    desc = input.label?.toString().orEmpty()
                    type = "string"
                    required = true
                }
            }
        }
        NotificationAppAction(key, sbn.uid, sbn.postTime, data)
    }
}

/** The key of the notification action behind [data]: its tag. */
fun getNotificationKey(data: AppActionData): String = (data as? AppActionDataV1)?.tag.orEmpty()

fun isClassAvailable(className: String): Boolean = try {
    Class.forName(className)
    true
} catch (e: ClassNotFoundException) {
    false
}
