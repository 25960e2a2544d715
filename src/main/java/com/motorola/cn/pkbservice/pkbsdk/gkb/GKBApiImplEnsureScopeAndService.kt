package com.motorola.cn.pkbservice.pkbsdk.gkb

import android.content.Context
import android.util.Log

/**
 * Binds only while clients remain and no service is held, and unbinds once the count reaches zero.
 */
internal suspend fun ensureScopeAndService(context: Context, clients: Int) {
    if (clients > 0 && GKBApiImpl.service.value == null) {
        Log.i("GKBApiImpl", "try to bindService")
        val intent = GKBApi.createIntent()
        GKBApiImpl.bindServiceWithRetries(context, intent, GKBApiImpl.connection)
    } else if (clients == 0 && GKBApiImpl.service.value != null) {
        // no clients now
        Log.i("GKBApiImpl", "try to unbindService")
        context.unbindService(GKBApiImpl.connection)
        GKBApiImpl.clean()
    }
}
