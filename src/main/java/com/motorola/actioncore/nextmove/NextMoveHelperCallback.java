/*
 * Adapts a client's string handler to an INextMoveCallback binder. Strings from the service pass
 * through DeflaterUtils.unzipString before the subclass sees them.
 */
package com.motorola.actioncore.nextmove;

import com.motorola.actioncore.screenawareness.DeflaterUtils;

public abstract class NextMoveHelperCallback {

    /**
     * There is one stub per instance, so every request made with this object hands out the same
     * binder.
     */
    private INextMoveCallback mCallback = new INextMoveCallback.Stub() {
        @Override
        public void callbackRequestFunction(String jsonString) {
            String unzipString = DeflaterUtils.unzipString(jsonString);
            NextMoveHelperCallback.this.callbackRequestFunction(unzipString);
        }
    };

    public abstract void callbackRequestFunction(String jsonString);

    INextMoveCallback getNextMoveCallback() {
        return mCallback;
    }
}
