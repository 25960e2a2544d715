/*
 * Holds shared log tag strings; LoggerHelper prefixes every tag it logs with TAG.
 */
package com.motorola.actioncore.helper.log;

public class LogConfig {
    public static final String TAG = "MAC";
    public static final String TAG_INVOKE = "Invoke";
}
