package com.motorola.actioncore.screenawareness.common;

/**
 * The answer of a screen-helper function, as its JSON reads: a code (0 for success) with its
 * message, and for the screen info the package shown, its texts one per line and a screenshot uri.
 */
public class RawDataFunctionCallbackResult {
    public int code;
    public String msg;
    public String funcName;
    public String packageName;
    public String originNode;
    public String bitmap;
}
