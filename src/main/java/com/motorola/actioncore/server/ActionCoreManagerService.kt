/*
 * Runs a bound service whose binder lets clients read readiness, list actions, invoke them and
 * register for state changes. onCreate builds the three controllers and binds the knowledge-base
 * helper. Each connection change is posted to the main thread, passed to every controller, stored
 * in actionsReady and then sent to each registered callback. actionsReady is written on the main
 * thread and read on binder threads. stateCallbacks is changed by binder calls and by the notify
 * loop, which drops callbacks that fail.
 */
package com.motorola.actioncore.server

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import com.motorola.actioncore.api.AppActionData
import com.motorola.actioncore.api.IActionCoreManager
import com.motorola.actioncore.api.IInvokeCallback
import com.motorola.actioncore.api.InvokeParameterData
import com.motorola.actioncore.api.StateCallback
import com.motorola.actioncore.controller.BaseActionController
import com.motorola.actioncore.controller.notification.NotificationActionController
import com.motorola.actioncore.controller.setting.SettingActionController
import com.motorola.actioncore.controller.weather.WeatherActionController
import com.motorola.actioncore.server.aicore.ActionKbServiceHelper
import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hosts the action controllers: tells them when the action knowledge base comes and goes, lists
 * their actions, routes each invoke to the controller of the action's type, and tells the
 * registered state callbacks when the actions are ready.
 */
class ActionCoreManagerService : Service() {

    /** Told by a controller when its list of actions of [type] changed. */
    fun interface ServiceCallback {
        /**
         * Controllers call this with the type whose list changed; this service only logs it.
         */
        fun onActionListChanged(type: Int)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write: binder threads can register while the main thread iterates, and a dead
     * callback can be removed inside forEach without disturbing the loop.
     */
    private val stateCallbacks = CopyOnWriteArrayList<IBinder>()
    private lateinit var controllers: List<BaseActionController>
    private lateinit var actionKbHelper: ActionKbServiceHelper

    /**
     * Volatile because onAkbConnectionChanged writes it on the main thread while binder threads
     * read it.
     */
    @Volatile
    private var actionsReady = false

    private val serviceCallback = ServiceCallback { type -> Log.d(TAG, "action list changed, type $type") }

    private val binder = object : IActionCoreManager.Stub() {
        override fun isActionsReady() = actionsReady

        // Concatenates the actions of the controllers in creation order: setting, then weather,
        // then notification.
        override fun getAppActions(): List<AppActionData> = controllers.flatMap { it.actionsData }

        override fun invokeAppAction(action: AppActionData, parameter: InvokeParameterData?, callback: IInvokeCallback?): Int {
            // Routes to the first controller whose type equals action.type. If none matches, it
            // returns INVOKE_UNKNOWN_TYPE (9) and nothing is invoked.
            val controller = controllers.firstOrNull { it.getType() == action.type } ?: return INVOKE_UNKNOWN_TYPE
            return controller.invokeAppAction(action, parameter, callback)
        }

        override fun registerStateCallback(callback: IBinder) {
            // Registering the same binder twice keeps one entry, so each callback is notified once
            // per change.
            stateCallbacks.addIfAbsent(callback)
        }

        override fun unregisterStateCallback(callback: IBinder) {
            stateCallbacks.remove(callback)
        }
    }

    override fun onCreate() {
        super.onCreate()
        controllers = listOf(
            SettingActionController(this, serviceCallback),
            WeatherActionController(this, serviceCallback),
            NotificationActionController(this, serviceCallback),
        )
        actionKbHelper = ActionKbServiceHelper.getInstance(this)
        // Posting makes every connection change run in order on the main thread, whatever thread
        // reports it.
        actionKbHelper.bind { connected -> mainHandler.post { onAkbConnectionChanged(connected) } }
    }

    private fun onAkbConnectionChanged(connected: Boolean) {
        // A repeated state is ignored. Two "connected" reports in a row act once, and a
        // "disconnected" before any connection does nothing.
        if (connected == actionsReady) return
        // Controllers are told before the flag changes, so isActionsReady turns true only after
        // each controller has seen onAkbConnected.
        controllers.forEach { if (connected) it.onAkbConnected() else it.onAkbDisconnected() }
        actionsReady = connected
        val state = if (connected) StateCallback.STATE_READY else STATE_NOT_READY
        stateCallbacks.forEach {
            try {
                StateCallback.notify(it, state)
            } catch (e: RemoteException) {
                // A callback whose process is gone throws RemoteException and is removed, so later
                // changes skip it.
                stateCallbacks.remove(it)
            }
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        // The knowledge-base link is dropped before the controllers are destroyed.
        actionKbHelper.unbind()
        controllers.forEach { it.onDestroy() }
        super.onDestroy()
    }

    override fun dump(fd: FileDescriptor?, writer: PrintWriter, args: Array<out String>?) {
        // Prints the readiness line, then each controller's dump indented by two spaces.
        writer.println("$TAG ready=$actionsReady")
        controllers.forEach { it.dump("  ", writer) }
    }

    companion object {
        private const val TAG = "ActionCoreManagerService"
        private const val STATE_NOT_READY = 0
        private const val INVOKE_UNKNOWN_TYPE = 9
    }
}
