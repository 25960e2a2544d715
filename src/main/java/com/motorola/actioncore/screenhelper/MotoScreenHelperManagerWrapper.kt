/*
 * Passes each call straight to the platform's MotoScreenHelperManager and returns its result
 * unchanged. The wrapper keeps no state of its own, so its calls need no particular order. The
 * RemoteException declarations let Java callers catch failures on the system side.
 */
package com.motorola.actioncore.screenhelper

import android.os.IBinder
import android.os.RemoteCallback
import android.os.RemoteException
import com.motorola.actioncore.ActionCoreApplication
import motorola.core_services.screenhelper.IntentStartListener
import motorola.core_services.screenhelper.MotoScreenHelperManager

/**
 * The app's calls into the platform's screen-helper manager. Each may throw RemoteException, as
 * the manager lives in the system.
 */
object MotoScreenHelperManagerWrapper {
    /**
     * No instance is cached here; whatever getInstance returns for the application context is used
     * on each call.
     */
    private fun manager() = MotoScreenHelperManager.getInstance(ActionCoreApplication.context)

    /**
     * The token is passed on unchanged; which activity it stands for is up to the caller.
     */
    @Throws(RemoteException::class)
    fun setNoActivityAnimationEnabled(enabled: Boolean, token: IBinder) = manager().setNoActivityAnimationEnabled(enabled, token)

    @Throws(RemoteException::class)
    fun listenClipboard(callback: RemoteCallback) = manager().listenClipboard(callback)

    @Throws(RemoteException::class)
    fun unlistenClipboard() = manager().unlistenClipboard()

    @Throws(RemoteException::class)
    fun registerIntentStartListener(listener: IntentStartListener) = manager().registerIntentStartListener(listener)

    @Throws(RemoteException::class)
    fun unregisterIntentStartListener(listener: IntentStartListener) = manager().unregisterIntentStartListener(listener)

    @Throws(RemoteException::class)
    fun setIntentMonitorEnabled(enabled: Boolean, callback: RemoteCallback) = manager().setIntentMonitorEnabled(enabled, callback)

    @Throws(RemoteException::class)
    fun setForceNewTask(forceNewTask: Boolean, token: IBinder) = manager().setForceNewTask(forceNewTask, token)
}
