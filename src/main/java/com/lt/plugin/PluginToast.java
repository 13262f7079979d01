/*
 * Shows long toasts, one of them a fixed message, and turns a file into a URI for plugins.
 */
package com.lt.plugin;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

public final class PluginToast {
    private PluginToast() {
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showPluginMissing(Context context) {
        showToast(context, "没有安装此插件");
    }

    /**
     * The context is unused; the result is always a file: URI of the path.
     */
    public static Uri fileToUri(Context context, File file) {
        return Uri.fromFile(file);
    }
}
