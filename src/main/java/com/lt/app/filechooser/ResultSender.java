package com.lt.app.filechooser;

import com.lt.plugin.PluginActivity;

import g.f.a.e_2;

final class ResultSender {
    private ResultSender() {
    }

    /**
     * Hands the result to the page's callback context on the UI thread.
     *
     * @param keepCallback true while more results follow (progress), false for the last one
     */
    static void send(PluginActivity host, int status, String json, e_2 callbackContext, boolean keepCallback) {
        // Callable from any thread: on the UI thread the result is sent at once, from elsewhere it
        // is posted.
        host.runOnUiThread(() -> callbackContext.sendResult(status, json, keepCallback));
    }
}
