package com.motorola.actioncore.screenhelper

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import com.motorola.actioncore.ActionCoreApplication
import com.motorola.actioncore.helper.log.LoggerHelper
import com.motorola.actioncore.screenawareness.common.ScreenHelperNodeInfo
import motorola.core_services.screenhelper.MotoScreenHelperManager
import java.io.File

/**
 * What the screen helper's parts share: logs (through LoggerHelper), resources, the accessibility
 * service once connected, and the actions on the screen in front of the user.
 */
object GlobalHelper {
    private const val TRY_GET_URI_DEBUG_DIR = "trygeturi"

    @Volatile
    @JvmStatic
    var sAccessibilityService: AccessibilityService? = null

    /** Logs [items] through LoggerHelper; a trailing Throwable is logged as the exception. */
    @JvmStatic
    fun logD(tag: String, vararg items: Any) = LoggerHelper.logd(tag, *items)

    @JvmStatic
    fun logI(tag: String, vararg items: Any) = LoggerHelper.logi(tag, *items)

    @JvmStatic
    fun logW(tag: String, vararg items: Any) = LoggerHelper.logw(tag, *items)

    @JvmStatic
    fun logE(tag: String, vararg items: Any) = LoggerHelper.loge(tag, *items)

    @JvmStatic
    fun IS_SYSTEM_USERDEBUG(): Boolean = Build.TYPE == "userdebug"

    fun getDimen(id: Int): Int = ActionCoreApplication.context.resources.getDimensionPixelSize(id)

    fun getStringArray(id: Int): Array<String> = ActionCoreApplication.context.resources.getStringArray(id)

    /** Clicks the centre of [bounds] on the screen; false when nothing there takes the click. */
    fun clickCenter(bounds: Rect): Boolean = manager().click(bounds.centerX(), bounds.centerY())

    fun sendBackKeyEvent(): Boolean = manager().back()

    /** A screenshot of [displayId], or null when nothing can be taken. */
    fun takeScreenshot(displayId: Int, callback: (Bitmap?) -> Unit) = callback(manager().takeScreenshot(displayId))

    fun getTryGetImageUrlDebugFullLogFileName(name: String): String = File(debugDir(), "$name.txt").path

    fun deleteTryGetUriDebugFile() {
        debugDir().listFiles()?.forEach { it.delete() }
    }

    fun getDisplayed(nodes: List<ScreenHelperNodeInfo>): String = nodes.joinToString("\n")

    fun saveTextToFile(text: String, fileName: String) {
        File(fileName).apply { parentFile?.mkdirs() }.writeText(text)
    }

    private fun debugDir() = File(ActionCoreApplication.context.filesDir, TRY_GET_URI_DEBUG_DIR)

    private fun manager() = MotoScreenHelperManager.getInstance(ActionCoreApplication.context)
}
