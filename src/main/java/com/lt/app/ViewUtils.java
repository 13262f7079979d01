package com.lt.app;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * @return a shown popup with a spinning progress bar in the middle of anchor
     */
    public static PopupWindow showLoading(View anchor) {
        // The caller must dismiss the returned popup. anchor must already be in a window, because
        // showAtLocation uses its token.
        PopupWindow popup = new PopupWindow(new ProgressBar(anchor.getContext()),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        return popup;
    }
}
