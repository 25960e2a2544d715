/*
 * Stand-in of the device platform's listener of activity starts: told of each intent an activity
 * is started with while it is registered with the screen-helper manager.
 */
package motorola.core_services.screenhelper

import android.content.Intent

abstract class IntentStartListener {
    abstract fun onIntentStart(intent: Intent)
}
