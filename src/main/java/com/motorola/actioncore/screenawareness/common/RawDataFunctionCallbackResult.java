package com.motorola.actioncore.screenawareness.common;

import com.motorola.actioncore.screenhelper.entity.ReplayEntity;

/**
 * The answer of a screen-helper function, as its JSON reads: a code (0 for success) with its
 * message, for the screen info the package shown, its texts one per line and a screenshot uri,
 * and for the end of teach-me the recording.
 */
public class RawDataFunctionCallbackResult {
    public int code;
    public String msg;
    public String funcName;
    public String packageName;
    public String originNode;
    public String bitmap;
    public ReplayEntity replay;
}
