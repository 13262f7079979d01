/*
 * Stand-in for the device's WebView, which Robolectric does not have: FileChooserParams.parseResult
 * asks the WebView provider to read a picker's answer. It answers as a device does, with the data
 * URI of a successful pick.
 */
package com.lt.app.testing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    /**
     * Cancelled, no data or no data URI all give null. ClipData is not read, so only a single pick
     * comes back.
     */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[]{data.getData()};
    }
}
