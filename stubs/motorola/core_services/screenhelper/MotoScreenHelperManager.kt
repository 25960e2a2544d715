/*
 * Stand-in of the device platform's screen-helper manager. The platform service reads and drives
 * the screen for the app's accessibility service; this stand-in does it on what is really on
 * screen in the run: the views of the activity shown, clicks delivered to them, back delivered to
 * that activity, a screenshot drawn from its views, and the run's clipboard.
 */
package motorola.core_services.screenhelper

import android.app.Activity
import android.app.Instrumentation
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteCallback
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

class MotoScreenHelperManager private constructor(private val context: Context) {

    /** The content of the window on top: its token, the package shown, and its views. */
    class ScreenContent(val token: Int, val packageName: String, val root: ScreenNode)

    private val tokens = AtomicInteger()
    private val clipboard = context.getSystemService(ClipboardManager::class.java)!!
    private var clipboardListener: ClipboardManager.OnPrimaryClipChangedListener? = null
    private val intentStartListeners = CopyOnWriteArraySet<IntentStartListener>()
    private var intentMonitor: RemoteCallback? = null
    private var startMonitor: Instrumentation.ActivityMonitor? = null

    /** Who asked for activity animations to be off, and for new tasks to be forced. */
    val noAnimationTokens = mutableSetOf<IBinder>()
    val forceNewTaskTokens = mutableSetOf<IBinder>()

    /** Reports the content of the window on top to [callback]; -1 when no activity is shown. */
    fun requestScreenContent(callback: (ScreenContent) -> Unit): Int {
        val (root, activity) = ScreenWindows.top() ?: return -1
        val token = tokens.incrementAndGet()
        callback(ScreenContent(token, activity.packageName, node(root)))
        return token
    }

    private fun node(view: View): ScreenNode = ScreenNode(
        text = (view as? TextView)?.text?.toString() ?: view.contentDescription?.toString(),
        boundsInScreen = ScreenWindows.screenBounds(view),
        viewIdResourceName = if (view.id != View.NO_ID) runCatching { view.resources.getResourceName(view.id) }.getOrNull() else null,
        className = view.javaClass.name,
        children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).map { group.getChildAt(it) }.filter { it.visibility == View.VISIBLE }.map { node(it) } }.orEmpty(),
    )

    /** Clicks the innermost clickable view at the point; false when there is none. */
    fun click(x: Int, y: Int): Boolean {
        val (root, _) = ScreenWindows.top() ?: return false
        val target = clickableAt(root, x, y) ?: return false
        return target.performClick()
    }

    private fun clickableAt(view: View, x: Int, y: Int): View? {
        if (view.visibility != View.VISIBLE || !ScreenWindows.screenBounds(view).contains(x, y)) return null
        if (view is ViewGroup) {
            for (index in view.childCount - 1 downTo 0) {
                clickableAt(view.getChildAt(index), x, y)?.let { return it }
            }
        }
        return view.takeIf { it.isClickable }
    }

    /** Back, delivered to the activity shown; false when none is. */
    fun back(): Boolean {
        val (_, activity) = ScreenWindows.top() ?: return false
        val now = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
        return true
    }

    /** The window on top, drawn; null when no activity is shown. */
    fun takeScreenshot(displayId: Int): Bitmap? {
        val (root, _) = ScreenWindows.top() ?: return null
        if (root.width <= 0 || root.height <= 0) return null
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    /** The component of the activity shown. */
    fun topActivity(): Activity? = ScreenWindows.top()?.second

    fun setNoActivityAnimationEnabled(enabled: Boolean, token: IBinder) {
        if (enabled) noAnimationTokens += token else noAnimationTokens -= token
    }

    fun setForceNewTask(enabled: Boolean, token: IBinder) {
        if (enabled) forceNewTaskTokens += token else forceNewTaskTokens -= token
    }

    /** Reports each new clip of the clipboard to [callback], under moto_screen_helper_clipboard. */
    fun listenClipboard(callback: RemoteCallback) {
        unlistenClipboard()
        clipboardListener = ClipboardManager.OnPrimaryClipChangedListener {
            callback.sendResult(Bundle().apply { putParcelable(KEY_CLIPBOARD, clipboard.primaryClip) })
        }.also { clipboard.addPrimaryClipChangedListener(it) }
    }

    fun unlistenClipboard() {
        clipboardListener?.let { clipboard.removePrimaryClipChangedListener(it) }
        clipboardListener = null
    }

    fun registerIntentStartListener(listener: IntentStartListener) {
        intentStartListeners += listener
        watchStarts()
    }

    fun unregisterIntentStartListener(listener: IntentStartListener) {
        intentStartListeners -= listener
    }

    /** Reports the intent of each activity started as the root of a new task, under moto_screen_helper_root_intent. */
    fun setIntentMonitorEnabled(enabled: Boolean, callback: RemoteCallback) {
        intentMonitor = if (enabled) callback else null
        watchStarts()
    }

    fun isIntentMonitorEnabled() = intentMonitor != null

    /** Watches the activity starts of the run, as the platform watches those of the device. */
    private fun watchStarts() {
        if (startMonitor != null) return
        val instrumentation = android.app.ActivityThread.currentActivityThread()?.instrumentation ?: return
        startMonitor = object : Instrumentation.ActivityMonitor() {
            override fun onStartActivity(intent: Intent): Instrumentation.ActivityResult? {
                intentStartListeners.forEach { it.onIntentStart(intent) }
                if (intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0) {
                    intentMonitor?.sendResult(Bundle().apply { putParcelable(KEY_ROOT_INTENT, intent) })
                }
                return null
            }
        }.also { instrumentation.addMonitor(it) }
    }

    companion object {
        const val KEY_CLIPBOARD = "moto_screen_helper_clipboard"
        const val KEY_ROOT_INTENT = "moto_screen_helper_root_intent"

        @Volatile
        private var instance: MotoScreenHelperManager? = null

        @JvmStatic
        fun getInstance(context: Context): MotoScreenHelperManager = synchronized(this) {
            instance?.takeIf { it.context === context.applicationContext }
                ?: MotoScreenHelperManager(context.applicationContext).also { instance = it }
        }

    }
}
