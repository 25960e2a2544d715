package com.motorola.cn.pkbservice.pkbsdk.gkb

import android.content.Context
import android.util.Log

/**
 * Binds only while clients remain and no service is held, and unbinds once the count reaches zero,
 * also when the bind has not connected yet or its service died.
 */
internal suspend fun ensureScopeAndService(context: Context, clients: Int) {
    if (clients > 0 && GKBApiImpl.service.value == null) {
        Log.i("GKBApiImpl", "try to bindService")
        val intent = GKBApi.createIntent()
        GKBApiImpl.bindServiceWithRetries(context, intent, GKBApiImpl.connection)
    } else if (clients == 0 && (GKBApiImpl.service.value != null || GKBApiImpl.bound)) {
        // A call may have started since the count was read: checked again under the lock that a
        // call's set-up takes, the service is kept for it, or released before it binds again.
        synchronized(GKBApiImpl.lock) {
            if (GKBApiImpl.clientCount.value == 0) {
                // no clients now
                Log.i("GKBApiImpl", "try to unbindService")
                context.unbindService(GKBApiImpl.connection)
                GKBApiImpl.clean()
            }
        }
    }
}
