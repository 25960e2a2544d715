package com.motorola.actioncore.screenawareness.common;

import android.content.res.Resources;
import android.graphics.Rect;

/**
 * One view of the screen, as the screen helper reports it: its bounds on screen, its text and its
 * view id.
 */
public class ScreenHelperNodeInfo {
    public final Rect mBounds;
    public final String mText;
    public final String mViewIdResourceName;

    public ScreenHelperNodeInfo(Rect bounds, String text, String viewIdResourceName) {
        mBounds = bounds;
        mText = text;
        mViewIdResourceName = viewIdResourceName;
    }

    /** Whether the node has an area and lies on the screen. */
    public boolean isValidRect() {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        return !mBounds.isEmpty() && Rect.intersects(mBounds, new Rect(0, 0, width, height));
    }

    @Override
    public String toString() {
        return "Node{" + mBounds.toShortString() + ", text=" + mText + ", id=" + mViewIdResourceName + "}";
    }
}
