/*
 * Formats frames of the current thread's stack trace into "Class.method:line" strings for debug
 * output. Each public method captures the stack itself and passes it, with a depth, to the private
 * getCaller. getCaller shifts that depth into the array and returns a placeholder once it runs
 * past the stack's end.
 */
package com.motorola.actioncore.helper.log;

/**
 * Useful for debugging
 */
public final class LogDebug {
    private static final String TAG = "LogDebug";

    private LogDebug() {
    }

    private static String getCaller(StackTraceElement[] elements, int depth) {
        // extra 4 element stack frames before actual getCallers()
        int pos = depth + 4;
        if (pos >= elements.length) {
            return "<bottom of call stack>";
        }
        StackTraceElement element = elements[pos];
        return element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
    }

    /**
     * Collects depths 0 to count-1, each followed by a space. For count 2 this yields text like
     * "A.run:12 B.call:40 " with a trailing space; count 0 gives an empty string.
     */
    public static String getCallers(final int count) {
        final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        final StringBuilder stringBuilder = new StringBuilder();
        for (int depth = 0; depth < count; depth++) {
            stringBuilder.append(getCaller(elements, depth)).append(" ");
        }
        return stringBuilder.toString();
    }

    public static String getCallers(final int start, final int count) {
        final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        final StringBuilder stringBuilder = new StringBuilder();
        // Covers depths start through start+count-1, so start 1 with count 2 reads depths 1 and 2.
        for (int depth = start; depth < start + count; depth++) {
            stringBuilder.append(getCaller(elements, depth)).append(" ");
        }
        return stringBuilder.toString();
    }

    public static String getCallers(final int count, final String seperator) {
        final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        final StringBuilder stringBuilder = new StringBuilder();
        for (int depth = 0; depth < count; depth++) {
            // Each caller gets its own line, led by the separator and ended by a newline.
            stringBuilder.append(seperator).append(getCaller(elements, depth)).append("\n");
        }
        return stringBuilder.toString();
    }

    public static String getCaller() {
        final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        return getCaller(elements, 0);
    }
}
