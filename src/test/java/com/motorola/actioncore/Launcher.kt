/*
 * Boots the application inside a Robolectric test, registers the services it depends on through
 * StandIns, then starts the notification listener, the accessibility service, the action core
 * client and the main activity in that order, printing what each reports. StandIns.register has to
 * run before anything binds. The activity is built only after the action core client holds actions
 * of type 6, so its views are read once those exist.
 */
package com.motorola.actioncore

import android.os.Looper
import android.widget.TextView
import com.motorola.actioncore.controller.notification.ActionNotificationListenerService
import com.motorola.actioncore.controller.notification.NotificationActionController
import com.motorola.actioncore.screenhelper.GlobalHelper
import com.motorola.actioncore.screenhelper.TalkBackService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app under Robolectric, the host: registers the stand-ins of the outside apps,
 * creates the application from the manifest, starts what the system starts, and prints it.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        StandIns.register(app)
        // The context check uses ===, so it prints true only when the application's static context
        // is this very instance.
        println("Started ${app.javaClass.name} (${app.packageName}), context ready: ${ActionCoreApplication.context === app}")

        Robolectric.setupService(ActionNotificationListenerService::class.java)
        println("Started the notification listener ${ActionNotificationListenerService::class.java.simpleName}")
        StandIns.enableAccessibilityService(app)
        println("Started the accessibility service ${TalkBackService::class.java.simpleName}, connected: ${GlobalHelper.sAccessibilityService != null}")

        val manager = StandIns.connectActionCore(app)
        // Polls for at most the five-second default of StandIns.waitFor until at least one type 6
        // action is present; its assertion fails the run otherwise.
        StandIns.waitFor { manager.appActions.any { it.type == 6 } }
        println("Action core service: connected, actions ready ${manager.isActionsReady}, " +
            "app actions by type ${manager.appActions.groupingBy { it.type }.eachCount()}")
        // Takes the latest log line from the controller's tag that starts with
        // isPermissionGranted; last throws NoSuchElementException if no such line was logged.
        val check = ShadowLog.getLogsForTag(NotificationActionController.TAG).last { it.msg.startsWith("isPermissionGranted") }.msg
        // Any occurrence of the text false anywhere in that line counts as off.
        println("Notification actions: ${if ("false" in check) "off" else "on"}, the controller's check: $check")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains the main looper so work posted during the activity's setup runs before the three
        // texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        val shown = listOf(R.id.title, R.id.subTitle, R.id.data).joinToString("\n") { main.requireViewById<TextView>(it).text }
        println("Started ${MainActivity::class.java.simpleName}, showing:\n$shown")
    }
}
