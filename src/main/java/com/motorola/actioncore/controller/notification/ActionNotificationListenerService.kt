/*
 * The system delivers notification events to this service, which passes them to handlers
 * registered at file level. Code that never sees the service instance can still follow
 * notifications this way.
 */
package com.motorola.actioncore.controller.notification

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Iteration runs over a snapshot, so handlers added or removed during a dispatch do not disturb
 * it; adding the same handler twice keeps one entry.
 */
private val handlers = CopyOnWriteArraySet<NotificationHandler>()

fun addNotificationHandler(handler: NotificationHandler) {
    handlers += handler
}

fun removeNotificationHandler(handler: NotificationHandler) {
    handlers -= handler
}

/**
 * The app's notification listener: hands each notification the system posts, updates or removes
 * to the registered [NotificationHandler]s.
 */
class ActionNotificationListenerService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification, rankingMap: RankingMap?) {
        handlers.forEach { it.onNotificationPosted(sbn, rankingMap) }
    }

    override fun onNotificationRankingUpdate(rankingMap: RankingMap?) {
        handlers.forEach { it.onNotificationRankingUpdate(rankingMap) }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification, rankingMap: RankingMap?, reason: Int) {
        handlers.forEach { it.onNotificationRemoved(sbn, rankingMap, reason) }
    }
}
