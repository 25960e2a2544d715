/*
 * Follows notification reply actions from ActionNotificationListenerService into
 * ActionCoreManager. A posted notification whose action carries a RemoteInput becomes a type 3 app
 * action. Invoking that action sends its PendingIntent with the reply text attached. Further tests
 * cover a failed send, package data being cleared or the package removed, service re-creation, and
 * expiry on reposting. @Before connects the manager, and the listener service is created on first
 * use.
 */
package com.motorola.actioncore.server

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import com.motorola.actioncore.StandIns
import com.motorola.actioncore.api.ActionCoreManager
import com.motorola.actioncore.api.AppActionDataV1
import com.motorola.actioncore.api.IActionCoreManager
import com.motorola.actioncore.api.IInvokeCallback
import com.motorola.actioncore.api.InvokeParameterDataV1
import com.motorola.actioncore.api.InvokeResult
import com.motorola.actioncore.controller.notification.ActionNotificationListenerService
import com.motorola.actioncore.controller.notification.NotificationActionController
import com.motorola.actioncore.controller.notification.bean.NotificationAppAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NotificationActionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private lateinit var manager: ActionCoreManager
    /**
     * Lazy, so the listener is set up only after connect() has registered the app and connected
     * the manager.
     */
    private val listener by lazy { Robolectric.setupService(ActionNotificationListenerService::class.java) }

    private fun waitFor(done: () -> Boolean) = StandIns.waitFor(done = done)

    @Before
    fun connect() {
        StandIns.register(app)
        manager = StandIns.connectActionCore(app)
    }

    private fun notificationActions() = manager.appActions.filter { it.type == 3 }.map { it as AppActionDataV1 }

    /**
     * Builds a notification with one action labelled title, carrying RemoteInput key "reply_text"
     * and a broadcast PendingIntent with action "test.REPLY.<id>" and request code id. Each id
     * therefore gets its own intent, which tests can find or cancel. The notification is posted
     * straight to the listener with no ranking map.
     */
    private fun post(pkg: String, uid: Int, id: Int, title: String = "Reply", postTime: Long = System.currentTimeMillis()): StatusBarNotification {
        val reply = PendingIntent.getBroadcast(app, id, Intent("test.REPLY.$id"), PendingIntent.FLAG_MUTABLE)
        val notification = Notification.Builder(app, "chat")
            .setContentTitle("Ana")
            .setContentText("Lunch today?")
            .addAction(Notification.Action.Builder(Icon.createWithBitmap(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)), title, reply)
                .addRemoteInput(RemoteInput.Builder("reply_text").setLabel("Message").build()).build())
            .build()
        val sbn = StatusBarNotification(pkg, pkg, id, null, uid, 0, notification, Process.myUserHandle(), null, postTime)
        listener.onNotificationPosted(sbn, null)
        return sbn
    }

    @Test
    fun postedNotificationBecomesAnAction() {
        ShadowLog.clear()
        post("com.chat", 10123, 1)
        waitFor { notificationActions().isNotEmpty() }
        val action = notificationActions().single()
        assertEquals("Reply", action.name)
        // The action's only parameter is named after the RemoteInput result key.
        assertEquals("reply_text", action.parameters.single().name)
        assertEquals("com.chat", action.packageName)
        waitFor { ShadowLog.getLogsForTag("ActionCoreManagerService").any { it.msg == "action list changed, type 3" } }
    }

    @Test
    fun invokingFiresThePendingIntentWithTheText() {
        post("com.chat", 10123, 2)
        waitFor { notificationActions().isNotEmpty() }
        val results = mutableListOf<InvokeResult>()
        val callback = object : IInvokeCallback.Stub() {
            override fun onSuccess(result: InvokeResult) { results += result }
        }
        val text = InvokeParameterDataV1(listOf(InvokeParameterDataV1.Parameter("reply_text", "Sure, at one")))
        assertEquals(0, manager.invokeAppAction(notificationActions().single(), text, callback))
        // Idling delivers the broadcast sent by the PendingIntent.
        mainLooper.idle()
        val sent = shadowOf(app).broadcastIntents.single { it.action == "test.REPLY.2" }
        // The reply text comes back in the intent's RemoteInput results under the same key.
        assertEquals("Sure, at one", RemoteInput.getResultsFromIntent(sent).getCharSequence("reply_text"))
        assertTrue(results.single().resultData!!.contains("Reply done."))

        // A tag that matches no stored action returns 3.
        assertEquals(3, manager.invokeAppAction(AppActionDataV1(3, "no such key", "com.chat"), text, callback))
    }

    @Test
    fun failingActionIsRemoved() {
        val sbn = post("com.chat", 10123, 3)
        waitFor { notificationActions().isNotEmpty() }
        // Cancelling an intent with the same request code and action cancels the action's
        // PendingIntent. Sending it then fails, invokeAppAction returns CANCELED, and the action
        // is removed.
        PendingIntent.getBroadcast(app, 3, Intent("test.REPLY.3"), PendingIntent.FLAG_MUTABLE).cancel()
        assertEquals(NotificationAppAction.CANCELED, manager.invokeAppAction(notificationActions().single(), null, null))
        waitFor { notificationActions().isEmpty() }
        assertTrue(sbn.key.isNotEmpty())
    }

    @Test
    fun packageChangesDropItsActions() {
        post("com.chat", 10123, 4)
        post("com.mail", 10200, 5)
        waitFor { notificationActions().size == 2 }
        // Clearing data for uid 10123 drops only that package's action.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:com.chat")).putExtra(Intent.EXTRA_UID, 10123))
        waitFor { notificationActions().map { it.packageName } == listOf("com.mail") }
        // A removal marked as replacing is an update and must keep the action; the sleep and idle
        // give a wrong removal time to show.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.mail")).putExtra(Intent.EXTRA_UID, 10200).putExtra(Intent.EXTRA_REPLACING, true))
        mainLooper.idle()
        Thread.sleep(100)
        assertEquals(1, notificationActions().size)
        // A removal without the replacing flag drops the package's action.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.mail")).putExtra(Intent.EXTRA_UID, 10200))
        waitFor { notificationActions().isEmpty() }
    }

    @Test
    fun actionsAreLoadedAgainAfterTheServiceIsRecreated() {
        post("com.chat", 10123, 6)
        waitFor { notificationActions().isNotEmpty() }
        val before = notificationActions().single().tag
        // A newly created service instance must load the stored action again with the same tag.
        val recreated = Robolectric.buildService(ActionCoreManagerService::class.java).create().get()
        val binder = IActionCoreManager.Stub.asInterface(recreated.onBind(Intent()))
        waitFor { binder.appActions.any { it.type == 3 } }
        assertEquals(before, (binder.appActions.single { it.type == 3 } as AppActionDataV1).tag)
    }

    @Test
    fun aRepostingReplacesOnlyAnExpiredAction() {
        // postTime is one second past EXPIRY_MS, so the first action is already expired when it is
        // posted.
        val old = System.currentTimeMillis() - NotificationAppAction.EXPIRY_MS - 1000
        post("com.chat", 10123, 7, title = "Reply", postTime = old)
        waitFor { notificationActions().isNotEmpty() }
        // Same id, so the repost replaces the expired action.
        post("com.chat", 10123, 7, title = "Answer")
        waitFor { notificationActions().single().name == "Answer" }
        // The action is now fresh, so this repost is ignored; the sleep and idle give it time to
        // be processed before the check.
        post("com.chat", 10123, 7, title = "Respond")
        Thread.sleep(200)
        mainLooper.idle()
        assertEquals("Answer", notificationActions().single().name)
    }

    @Test
    fun actionDataKeepsItsActionsByUid() {
        // Entries are keyed by key and also grouped by uid. Putting "a" again does not duplicate
        // it, and removing "b" also drops it from its uid group. removeByUid returns the removed
        // actions, or null when none remain for that uid.
        val data = NotificationActionController.NotificationAppActionData()
        fun action(key: String, uid: Int) = NotificationAppAction(key, uid, 0, AppActionDataV1(3, key, "p"))
        data["a"] = action("a", 1)
        data["b"] = action("b", 1)
        data["c"] = action("c", 2)
        data["a"] = action("a", 1)
        data.remove("b")
        assertEquals(listOf("a"), data.removeByUid(1)!!.map { it.key })
        assertEquals(null, data["a"])
        assertEquals(null, data.removeByUid(1))
        assertEquals(listOf("c"), data.getAllNotificationAppActions().map { it.key })
    }
}
