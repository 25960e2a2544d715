/*
 * Publishes itself as GlobalHelper.sAccessibilityService while connected and hands every
 * accessibility event to ReplayRecordHandler. It clears the shared field when destroyed.
 */
package com.motorola.actioncore.screenhelper

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import com.motorola.actioncore.screenhelper.replay.ReplayRecordHandler

/**
 * The app's accessibility service: while it is connected, the screen helper may read and drive
 * the screen.
 */
class TalkBackService : AccessibilityService() {

    public override fun onServiceConnected() {
        super.onServiceConnected()
        // Set before restore runs, so that anything restore reaches already finds the service
        // connected.
        GlobalHelper.sAccessibilityService = this
        GlobalHelper.logI(TAG, "connected")
        ScreenHelperProxyMediate.restore()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        ReplayRecordHandler.onAccessibilityEvent(event)
    }

    override fun onInterrupt() {
    }

    override fun onDestroy() {
        // Clears the field only if it still points at this instance, so a newer connected instance
        // is not unset.
        if (GlobalHelper.sAccessibilityService === this) {
            GlobalHelper.sAccessibilityService = null
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "TalkBackService"
    }
}
