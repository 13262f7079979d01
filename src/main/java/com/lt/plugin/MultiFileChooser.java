package com.lt.plugin;

import android.content.Intent;
import android.net.Uri;

/**
 * A plugin that picks files in place of the system picker.
 */
public interface MultiFileChooser {
    /**
     * Starts the picker; its answer reaches the host's onActivityResult under requestCode.
     *
     * @param type 1 for a single file, 36 when several may be picked
     */
    void choose(PluginActivity host, int type, int requestCode);

    /**
     * @return the picked URIs in the picker's answer, nullable
     */
    Uri[] parseResult(Intent data);
}
