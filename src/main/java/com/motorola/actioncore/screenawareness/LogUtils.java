package com.motorola.actioncore.screenawareness;

import android.util.Log;

/**
 * Log util for actioncore and screen aware related log print.
 * Includes the private info if it is enabled in adb shell.
 */
public class LogUtils {

    /**
     * To check if it's available to print the private info
     *
     * @return true if the "debugScreenHelper" log tag is loggable at debug level
     */
    public static boolean debugScreenHelper() {
        // True only when this tag's log level has been set to DEBUG or more verbose on the device.
        return Log.isLoggable("debugScreenHelper", Log.DEBUG);
    }
}
