/*
 * Turns a variable list of objects into one log line at a chosen level. The logv to loge methods
 * log plainly, while the logvm to logem variants add the calling method's name. All of them route
 * into the private varargs log, which may prefix caller info, joins the objects with " | " through
 * getLog, and forwards to a level switch with or without a Throwable. Each tag is prefixed with
 * LogConfig.TAG, so tag "Foo" is logged as "MAC/Foo".
 */
package com.motorola.actioncore.helper.log;

import android.os.SystemProperties;
import android.util.Log;

/**
 * The wrapper for {@link Log}. Could add formatted info to make the log more useful
 */
public class LoggerHelper {
    private static final String TAG_LOGGER = "LoggerHelper";
    /**
     * True unless the ro.adb.secure system property is exactly "1"; an unset property reads as the
     * default empty string and so counts as debug.
     */
    private static final boolean DEBUG = !"1".equals(SystemProperties.get("ro.adb.secure", ""));
    /**
     * Each of these three flags is combined with a literal false, so it is false whatever DEBUG
     * is. As a result, the bracketed caller prefix appears only when showMethodName is true and
     * never includes the class name.
     */
    private static final boolean DEBUG_LOGGER = false && DEBUG;
    private static final boolean DEBUG_WITH_CLASS_NAME = false && DEBUG;
    private static final boolean DEBUG_WITH_METHOD_NAME = false && DEBUG;

    private static void log(LogType logType, String tag, boolean showMethodName, Object... objs) {
        // With no objects nothing is logged, not even the caller prefix.
        if (objs == null || objs.length == 0) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        if (showMethodName || DEBUG_WITH_CLASS_NAME || DEBUG_WITH_METHOD_NAME) {
            builder.append("[");
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String[] classAndMethod = getCallerInfo(stackTrace);
            if (DEBUG_WITH_CLASS_NAME) {
                builder.append(classAndMethod[0]);
                if (showMethodName || DEBUG_WITH_METHOD_NAME) {
                    builder.append("#");
                }
            }
            if (showMethodName || DEBUG_WITH_METHOD_NAME) {
                builder.append(classAndMethod[1]);
            }
            builder.append("] ");
        }

        // A trailing Throwable is split off and logged as the exception only when at least one
        // other object precedes it; a lone Throwable is logged through its toString. Example:
        // ("failed", e) logs the message "failed" with e's stack trace.
        if (objs.length > 1 && (objs[objs.length - 1] instanceof Throwable)) {
            log(logType, LogConfig.TAG + "/" + tag, builder.toString() + getLog(objs, objs.length - 1), (Throwable) objs[objs.length - 1]);
        } else {
            log(logType, LogConfig.TAG + "/" + tag, builder.toString() + getLog(objs, objs.length));
        }
    }

    private static String[] getCallerInfo(StackTraceElement[] stackTrace) {
        // Starts at a fixed offset of 4 into the captured stack, then skips any frame whose method
        // name contains '$' or equals run, so those frames are not reported as the caller.
        int index = 4;
        while (stackTrace[index].getMethodName().contains("$") || stackTrace[index].getMethodName().equals("run")) {
            index++;
        }
        StackTraceElement stackTraceElement = stackTrace[index];
        String className = stackTraceElement.getClassName();
        String methodName = stackTraceElement.getMethodName();

        if (DEBUG_LOGGER) {
            Log.d(TAG_LOGGER, className + " -> " + methodName);
        }

        int lastTagIndex = className.lastIndexOf('.');
        return new String[]{lastTagIndex == -1 ? null : className.substring(lastTagIndex + 1), methodName};
    }

    private static void log(LogType logType, String tag, String msg, Throwable tr) {
        if (logType == LogType.V) {
            Log.v(tag, msg, tr);
        } else if (logType == LogType.D) {
            Log.d(tag, msg, tr);
        } else if (logType == LogType.I) {
            Log.i(tag, msg, tr);
        } else if (logType == LogType.W) {
            Log.w(tag, msg, tr);
        } else if (logType == LogType.E) {
            Log.e(tag, msg, tr);
        }
    }

    private static void log(LogType logType, String tag, String msg) {
        if (logType == LogType.V) {
            Log.v(tag, msg);
        } else if (logType == LogType.D) {
            Log.d(tag, msg);
        } else if (logType == LogType.I) {
            Log.i(tag, msg);
        } else if (logType == LogType.W) {
            Log.w(tag, msg);
        } else if (logType == LogType.E) {
            Log.e(tag, msg);
        }
    }

    private static String getLog(Object... objs) {
        return getLog(objs, 0);
    }

    private static String getLog(Object[] objs, int length) {
        StringBuilder builder = new StringBuilder();
        // A length outside 1 to objs.length-1 becomes -1, which means all objects are joined.
        // Passing objs.length, as log does when there is no Throwable, therefore joins everything.
        if (length <= 0 || length >= objs.length) {
            length = -1;
        }
        final int lastIndex = (length == -1) ? objs.length - 1 : length - 1;

        for (int i = 0; i < objs.length; i++) {
            if (length != -1 && i >= length) {
                break;
            }

            Object obj = objs[i];
            // A null first object is dropped instead of being printed as @null.
            if (i == 0 && obj == null) {
                continue;
            }

            final String beforeSpace = getString(obj);
            builder.append(beforeSpace);
            // The separator is skipped if this piece ends with, or the next piece starts with, one
            // of the characters listed in skipSeparator. Example: ("count", 5) gives "count | 5",
            // while ("count:", 5) gives "count:5".
            if (i != lastIndex && !skipSeparator(beforeSpace, beforeSpace.length() - 1)) {
                final String afterSpace = (i + 1 > lastIndex ? null : getString(objs[i + 1]));
                if (!skipSeparator(afterSpace, 0)) {
                    builder.append(" | ");
                }
            }
        }
        return builder.toString();
    }

    private static boolean skipSeparator(String data, int index) {
        if (data == null) {
            return false;
        }
        // Pieces from getString are never empty, because empty text becomes @empty, so reading the
        // first or last character is always valid.
        final char chr = data.charAt(index);
        return chr == ' ' /* BLANK */
                || chr == '|' /* LINE */
                || chr == ':'
                || chr == '/'
                || chr == ','
                || chr == '.'
                || chr == '$'
                || chr == '%'
                || chr == '!' /* EXCLAMATION MARK */
                || chr == '?' /* QUESTION MARK */
                || chr == '~' /* tilde */
                ;
    }

    private static String getString(Object object) {
        final String NULL = "@null";
        final String EMPTY = "@empty";
        final String BLANK = "@blank";
        final String ERROR = "@error";
        // The text is always visible and non-empty. Null and a null toString result become @null,
        // a throwing toString becomes @error, empty text becomes @empty, and whitespace-only text
        // becomes @blank.
        String ret = NULL;

        // null check
        if (object == null) {
            return ret;
        }

        // getString
        ret = ERROR;
        try {
            ret = object.toString();
        } catch (Exception e) {
        }

        // post check
        if (ret != null) {
            if (ret.length() == 0) {
                ret = EMPTY;
            } else if (isBlank(ret)) {
                ret = BLANK;
            }
        } else {
            ret = NULL;
        }
        return ret;
    }

    private static boolean isBlank(final CharSequence cs) {
        int strLen;
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int index = 0; index < strLen; index++) {
            if (!Character.isSpace(cs.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    private enum LogType {V, D, I, W, E}

    public static void logv(String tag, Object... objs) {
        log(LogType.V, tag, false, objs);
    }

    public static void logd(String tag, Object... objs) {
        log(LogType.D, tag, false, objs);
    }

    public static void logi(String tag, Object... objs) {
        log(LogType.I, tag, false, objs);
    }

    public static void logw(String tag, Object... objs) {
        log(LogType.W, tag, false, objs);
    }

    public static void loge(String tag, Object... objs) {
        log(LogType.E, tag, false, objs);
    }

    public static void logvm(String tag, Object... objs) {
        // The m variants force a bracketed method-name prefix, such as "[onCreate] ", before the
        // joined message.
        log(LogType.V, tag, true, objs);
    }

    public static void logdm(String tag, Object... objs) {
        log(LogType.D, tag, true, objs);
    }

    public static void logim(String tag, Object... objs) {
        log(LogType.I, tag, true, objs);
    }

    public static void logwm(String tag, Object... objs) {
        log(LogType.W, tag, true, objs);
    }

    public static void logem(String tag, Object... objs) {
        log(LogType.E, tag, true, objs);
    }
}
