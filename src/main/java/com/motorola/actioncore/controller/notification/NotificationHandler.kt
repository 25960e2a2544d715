/*
 * Declares the three notification listener events an implementer receives (a posting, a ranking
 * change and a removal), with a ranking map that may be null in each.
 */
package com.motorola.actioncore.controller.notification

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Told of the notifications the app's notification listener receives.
 */
interface NotificationHandler {
    fun onNotificationPosted(sbn: StatusBarNotification, rankingMap: NotificationListenerService.RankingMap?)

    fun onNotificationRankingUpdate(rankingMap: NotificationListenerService.RankingMap?)

    fun onNotificationRemoved(sbn: StatusBarNotification, rankingMap: NotificationListenerService.RankingMap?, reason: Int)
}
