/*
 * Part of the stand-in of the device platform's screen helper: what is on screen in this run,
 * read from the windows of the activities shown.
 */
package motorola.core_services.screenhelper

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import android.view.WindowManagerGlobal

internal object ScreenWindows {
    /** The window on top and its activity, if an activity is shown. */
    fun top(): Pair<View, Activity>? = WindowManagerGlobal.getInstance().windowViews
        .filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }
        .mapNotNull { root -> activityOf(root)?.let { root to it } }
        .lastOrNull { !it.second.isFinishing }

    private fun activityOf(root: View): Activity? {
        var context = root.findViewById<View>(android.R.id.content)?.context ?: root.context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }

    fun screenBounds(view: View): android.graphics.Rect {
        val location = IntArray(2).also { view.getLocationOnScreen(it) }
        return android.graphics.Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }
}
