/*
 * Stand-in of the device platform's Intent wrapper: an intent as text, with its extras, for logs.
 */
package motorola.wrap.android.content

import android.content.Intent

object Intent_wrap {
    @JvmStatic
    fun toStringIgnoreException(intent: Intent?): String = try {
        "$intent extras=${intent?.extras?.keySet()?.associateWith { intent.extras?.get(it) }}"
    } catch (e: Exception) {
        intent.toString()
    }
}
