/*
 * Turns actions found in posted notifications into invokable app actions and keeps them in memory
 * and in a persistent store. Each posted notification is parsed on one background thread, and new
 * or expired entries go into NotificationAppActionData; store writes and list-change callbacks run
 * in lifecycle coroutines. At start-up the stored actions are loaded, but only into keys that live
 * notifications have not filled yet. Package removal, replacement or data clearing for the current
 * user drops that uid's actions. An action whose execution returns a non-zero code is deleted.
 */
package com.motorola.actioncore.controller.notification

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.os.UserHandle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import com.motorola.actioncore.api.AppActionData
import com.motorola.actioncore.api.IInvokeCallback
import com.motorola.actioncore.api.InvokeParameterData
import com.motorola.actioncore.controller.BaseActionController
import com.motorola.actioncore.controller.notification.bean.NotificationAppAction
import com.motorola.actioncore.server.ActionCoreManagerService
import com.motorola.actioncore.utils.PackageChange
import com.motorola.actioncore.utils.packageChangeFlow
import java.io.PrintWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NotificationActionController(
    val context: Context,
    private val serviceCallback: ActionCoreManagerService.ServiceCallback) : BaseActionController(
    context, serviceCallback), LifecycleOwner {

    companion object {
        const val TAG = "NotificationActionController"
        /**
         * True on every build type except "user". It gates the per-item logging in
         * parseNotification.
         */
        private val DEBUG = "user" != Build.TYPE

        fun getDEBUG(): Boolean {
            return DEBUG
        }

        private const val NEEDED_PERMISSION = "com.motorola.permission.ACCESS_MOTO_PENDING_INTENT"
    }

    private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    /**
     * Only posted notifications are acted on. Ranking updates and removals are ignored, so an
     * action outlives its notification until it expires, fails, or its package changes.
     */
    private val notificationHandler: NotificationHandler = object: NotificationHandler {
        override fun onNotificationPosted(
            sbn: StatusBarNotification,
            rankingMap: NotificationListenerService.RankingMap?
        ) {
            // Moves parsing off the listener's callback thread. All parsing then runs one item at
            // a time on the single background thread.
            executeInBg {
                parseNotification(sbn)
            }
        }

        override fun onNotificationRankingUpdate(rankingMap: NotificationListenerService.RankingMap?) {
        }

        override fun onNotificationRemoved(
            sbn: StatusBarNotification,
            rankingMap: NotificationListenerService.RankingMap?,
            reason: Int
        ) {
        }
    }
    private val bgHandlerThread = HandlerThread(TAG)
    private val notificationAppActionData = NotificationAppActionData()
    private val actionStore = NotificationAppActionStore(context)
    init {
        Log.d(TAG, "running")
        // Marks the lifecycle STARTED before any lifecycleScope coroutine is launched in the later
        // init block.
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        // Must run before bgHandler is initialised below, since Kotlin runs initialisers in
        // declaration order and the looper only exists once the thread is running.
        bgHandlerThread.start()
    }

    private val bgHandler = Handler(bgHandlerThread.looper)
    /**
     * Handler.post returns false once the looper is quitting. After onDestroy, work handed to this
     * executor is dropped with a warning instead of running.
     */
    private val bgExecutor: Executor = Executor {
        if ( bgHandler.post(it) ) {
        } else {
            Log.w(TAG, "$bgHandler is shutting down")
        }
    }

    init {
        // Without the permission and the framework class, no handler is registered and nothing is
        // loaded. The map stays empty, and every invokeAppAction returns 3.
        if ( isFeatureReady() ) {
            addNotificationHandler(notificationHandler)
            lifecycleScope.launch(Dispatchers.Default) {
                // Loads on a worker dispatcher while notifications may already be arriving.
                // initNewNotificationAppActions resolves the overlap in favour of live entries.
                val prevActions = actionStore.loadNotificationAppActions()
                prevActions?.let {
                    initNewNotificationAppActions(prevActions)
                }
            }
            lifecycleScope.launch(Dispatchers.Default) {
                // Collects until the lifecycle reaches DESTROYED, which cancels lifecycleScope.
                packageChangeFlow.collect { packageChange ->
                    Log.d(TAG, "package changed $packageChange")
                    // Only package changes of the current user are handled
                    if ( Process.myUserHandle() != UserHandle.getUserHandleForUid(packageChange.uid) ) {
                        return@collect
                    }
                    // Replaced and data-cleared packages lose their actions just as removed ones
                    // do. Other change types leave them untouched.
                    when(packageChange.type) {
                        PackageChange.Type.REMOVE_NOT_REPLACING,
                        PackageChange.Type.REPLACED,
                        PackageChange.Type.DATA_CLEARED -> {
                            deletePackageActions(packageChange.uid)
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Setting DESTROYED cancels the loading, the package collector and any pending store
        // coroutines.
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        removeNotificationHandler(notificationHandler)
        // Pending parse tasks are dropped before the thread quits, so no queued notification is
        // parsed after teardown.
        bgHandler.removeCallbacksAndMessages(null)
        bgHandlerThread.quitSafely()
        Log.w(TAG, "onDestroy")
    }

    private fun isFeatureReady(): Boolean {
        val isPermissionGranted =
            ContextCompat.checkSelfPermission(context, NEEDED_PERMISSION) == PackageManager.PERMISSION_GRANTED
        val hasApi = isClassAvailable("motorola.core_services.app.StorablePendingIntentWrap")
        Log.w(TAG, "isPermissionGranted: $isPermissionGranted; fwApiReady $hasApi")
        return isPermissionGranted && hasApi
    }

    override val tag: String
        get() = TAG

    override fun onAkbConnected() {
        Log.d(TAG, "onAkbConnected")
    }

    override fun onAkbDisconnected() {
        Log.d(TAG, "onAkbDisconnected")
    }

    override fun invokeAppAction(
        actionData: AppActionData,
        parameter: InvokeParameterData?,
        callback: IInvokeCallback?
    ): Int {
        // Lookup is by the key derived from the caller's AppActionData, the same key space the map
        // is filled with.
        val notificationAppAction = notificationAppActionData[getNotificationKey(actionData)]
        if (notificationAppAction != null) {
            return notificationAppAction.execute(context, parameter, callback).also {
                // Any non-zero result counts as a failure. The action is removed from both the map
                // and the store, so the next lookup returns 3.
                if (it != 0) {
                    Log.w(TAG, "invokeAppAction failed: $it")
                    // Remove the action from db
                    lifecycleScope.launch(Dispatchers.Default) {
                        deleteNotificationAppAction(notificationAppAction)
                    }
                }
            }
        } else {
            Log.w(TAG, "invokeAppAction action not found: $actionData")
            // Same code a failed lookup gets when the feature is not ready.
            return 3
        }
    }

    private fun executeInBg(block: () -> Unit) {
        bgExecutor.execute(block)
    }

    internal fun parseNotification(sbn: StatusBarNotification) {
        // A null result means nothing to store, so no update and no callback.
        parseNotificationAppAction(sbn, context)?.let {
            if ( DEBUG ) {
                for ( item in it ) {
                    Log.d(TAG, "parseNotification $item")
                }
            }
            addOrUpdateNotificationAppAction(it)
        }
    }

    private fun notifyAppActionChange() {
        serviceCallback.onActionListChanged(NOTIFICATION_ACTION_TYPE)
    }

    /**
     * Loaded actions are not written back to the store, since they came from it. The change
     * callback fires once, even if every key was already taken.
     */
    private fun initNewNotificationAppActions(actions: List<NotificationAppAction>) {
        for (action in actions) {
            val key = action.key
            // Only fills keys still absent, so actions parsed from live notifications before the
            // stored list finished loading take precedence over the stored copies. The check and
            // the fill hold the data's lock, so a live action set meanwhile is not overwritten.
            synchronized(notificationAppActionData) {
                if (notificationAppActionData[key] == null) {
                    notificationAppActionData[key] = action
                }
            }
        }
        notifyAppActionChange()
    }

    /**
     * Given keys A (absent), B (stored but expired) and C (stored, not expired), A is added and B
     * is replaced. C's new copy is discarded. The store then deletes the old B and inserts A and
     * the new B.
     */
    private fun addOrUpdateNotificationAppAction(actions: List<NotificationAppAction>) {
        val newActions = mutableListOf<NotificationAppAction>()
        val deletingActions = mutableListOf<NotificationAppAction>()
        for (action in actions) {
            val key = action.key
            // The lookup and the set below are separate locked calls. Calls that come from the
            // background thread are still serialised with each other.
            val existingAction = notificationAppActionData[key]
            if (existingAction == null) {
                notificationAppActionData[key] = action
                newActions.add(action)
            } else if (existingAction.isExpired) {
                deletingActions.add(existingAction)
                notificationAppActionData[key] = action
                newActions.add(action)
            }
        }

        // Store writes and the callback are skipped when every parsed action already had a live
        // entry.
        if ( deletingActions.isNotEmpty() || newActions.isNotEmpty() ) {
            lifecycleScope.launch(Dispatchers.Default) {
                // Deletes run before inserts in one coroutine. A replaced key's old row is removed
                // before its successor is written.
                actionStore.deleteActions(deletingActions)
                actionStore.insertActions(newActions)
                notifyAppActionChange()
            }
        }
    }

    private fun deleteNotificationAppAction(action: NotificationAppAction): Boolean {
        // The map entry goes at once, so lookups stop finding it before the store delete finishes.
        notificationAppActionData.remove(action.key)
        lifecycleScope.launch(Dispatchers.Default) {
            actionStore.deleteAction(action)
            notifyAppActionChange()
        }
        return true
    }

    internal fun deletePackageActions(uid: Int) {
        // A null result means the uid had no actions, so neither the store nor the callback is
        // touched.
        notificationAppActionData.removeByUid(uid)?.let { actions ->
            lifecycleScope.launch(Dispatchers.Default) {
                actionStore.deleteActions(actions)
                notifyAppActionChange()
            }
        }
    }

    override val actionsData: List<AppActionData>
        get() = notificationAppActionData.getAllNotificationAppActions().map { it.appActionData }

    override fun dump(prefix: String, writer: PrintWriter) {
        writer.println("$prefix$tag: ")
        writer.println("$prefix Actions: $notificationAppActionData")
    }

    override fun getType(): Int {
        return NOTIFICATION_ACTION_TYPE
    }

    class NotificationAppActionData {
        private val notificationAppActionMap = ConcurrentHashMap<String, NotificationAppAction>()
        private val uidAppActionsMap = ConcurrentHashMap<Int, MutableList<NotificationAppAction>>()
        @Synchronized
        operator fun get(key: String): NotificationAppAction? {
            return notificationAppActionMap[key]
        }
        @Synchronized
        operator fun set(key: String, value: NotificationAppAction) {
            val old = notificationAppActionMap[key]
            if (old == null) {
                notificationAppActionMap[key] = value
                if (uidAppActionsMap[value.uid] == null) {
                    uidAppActionsMap[value.uid] = mutableListOf()
                }
                uidAppActionsMap[value.uid]?.add(value)
            } else {
                notificationAppActionMap[key] = value
                uidAppActionsMap[value.uid]?.remove(old)
                uidAppActionsMap[value.uid]?.add(value)
            }

        }
        @Synchronized
        fun remove(key: String): NotificationAppAction? {
            val deleted = notificationAppActionMap.remove(key)
            deleted?.let {
                val actions = uidAppActionsMap[deleted.uid]
                if ( actions != null ) {
                    actions.remove(deleted)
                    if ( actions.size == 0 ) {
                        uidAppActionsMap.remove(deleted.uid)
                    }
                }
            }
            return deleted
        }
        @Synchronized
        fun removeByUid(appUid: Int): MutableList<NotificationAppAction>? {
            val deleted = uidAppActionsMap.remove(appUid)
            deleted?.let {
                for ( item in deleted ) {
                    notificationAppActionMap.remove(item.key)
                }
            }
            return deleted
        }
        @Synchronized
        fun getAllNotificationAppActions(): List<NotificationAppAction> {
            return notificationAppActionMap.values.toList()
        }

        @Synchronized
        override fun toString(): String {
            // Lists every key entry, then each uid followed by its actions, for dump output.
            val builder = StringBuilder(this::class.java.simpleName)
                .append("[\r\n")
            builder.append("notificationAppActionMap=(\r\n")
            for (entry in notificationAppActionMap.entries) {
                builder.append("    $entry\r\n")
            }
            builder.append(")\r\n")
            builder.append("uidAppActionsMap=(\r\n")
            for (entry in uidAppActionsMap.entries) {
                builder.append("    ${entry.key}\r\n")
                for (item in entry.value) {
                    builder.append("        $item\r\n")
                }
            }
            builder.append(")]")
            return builder.toString()
        }
    }

}
