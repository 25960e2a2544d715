/*
 * Turns bind events into shared state: on connect the binder is wrapped as IGKBService and stored
 * in GKBApiImpl.service for calls to use.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

internal class GKBApiImplConnection : ServiceConnection {

    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        Log.i("GKBApiImpl", "onServiceConnected: $className")
        GKBApiImpl.service.value = IGKBService.Stub.asInterface(service)
    }

    override fun onServiceDisconnected(className: ComponentName) {
        Log.w("GKBApiImpl", "onServiceDisconnected: $className")
        // Runs GKBApiImpl.clean(), the same clean-up ensureScopeAndService runs after unbinding.
        GKBApiImpl.clean()
    }
}
