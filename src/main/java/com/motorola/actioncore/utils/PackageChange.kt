/*
 * Turns system package broadcasts into a cold Flow of PackageChange. Each collector registers its
 * own receiver on the application context when collection starts and unregisters it when
 * collection ends. The receiver maps the broadcast action, together with the replacing extra, to a
 * Type. Broadcasts with no uid or no matching type are dropped.
 */
package com.motorola.actioncore.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.motorola.actioncore.ActionCoreApplication
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** A change of the package of [uid]. */
data class PackageChange(val uid: Int, val type: Type) {
    /**
     * An app update also sends REMOVED and ADDED with EXTRA_REPLACING true; those are dropped, so
     * an update emits only REPLACED.
     */
    enum class Type {
        ADDED,
        REMOVE_NOT_REPLACING,
        REPLACED,
        DATA_CLEARED,
    }
}

/** The package broadcasts of the system, while collected. */
val packageChangeFlow: Flow<PackageChange> = callbackFlow {
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // -1 when the broadcast carries no uid; such broadcasts are filtered out before
            // sending.
            val uid = intent.getIntExtra(Intent.EXTRA_UID, -1)
            val replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
            val type = when (intent.action) {
                Intent.ACTION_PACKAGE_ADDED -> if (replacing) null else PackageChange.Type.ADDED
                Intent.ACTION_PACKAGE_REMOVED -> if (replacing) null else PackageChange.Type.REMOVE_NOT_REPLACING
                Intent.ACTION_PACKAGE_REPLACED -> PackageChange.Type.REPLACED
                Intent.ACTION_PACKAGE_DATA_CLEARED -> PackageChange.Type.DATA_CLEARED
                else -> null
            }
            // trySend does not suspend, as onReceive cannot. When the channel is closed or full,
            // the change is lost instead of blocking the receiver.
            if (uid >= 0 && type != null) trySend(PackageChange(uid, type))
        }
    }
    val filter = IntentFilter().apply {
        addAction(Intent.ACTION_PACKAGE_ADDED)
        addAction(Intent.ACTION_PACKAGE_REMOVED)
        addAction(Intent.ACTION_PACKAGE_REPLACED)
        addAction(Intent.ACTION_PACKAGE_DATA_CLEARED)
        // Package broadcasts carry a package: data URI; without this scheme the filter would not
        // match them.
        addDataScheme("package")
    }
    val context = ActionCoreApplication.context
    // Exported, so that broadcasts sent by the system reach the receiver.
    context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    // Suspends until the collector cancels, then unregisters the receiver.
    awaitClose { context.unregisterReceiver(receiver) }
}
