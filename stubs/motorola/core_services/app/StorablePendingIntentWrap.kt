/*
 * Stand-in of the device platform's StorablePendingIntentWrap: the platform keeps a PendingIntent
 * under a key for an app, across a restart of that app. Here it keeps them for the run.
 */
package motorola.core_services.app

import android.app.PendingIntent
import java.util.concurrent.ConcurrentHashMap

object StorablePendingIntentWrap {
    private val stored = ConcurrentHashMap<String, PendingIntent>()

    @JvmStatic
    fun store(key: String, pendingIntent: PendingIntent) {
        stored[key] = pendingIntent
    }

    @JvmStatic
    fun get(key: String): PendingIntent? = stored[key]

    @JvmStatic
    fun remove(key: String) {
        stored.remove(key)
    }
}
