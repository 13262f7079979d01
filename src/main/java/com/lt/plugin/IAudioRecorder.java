package com.lt.plugin;

import java.io.File;

/**
 * A plugin that records audio.
 */
public interface IAudioRecorder {
    interface Callback {
        /**
         * @param file the recording, or null when nothing was recorded
         */
        void onRecorded(File file);
    }

    /**
     * Recording goes through the given host.
     */
    void record(PluginActivity host, Callback callback);
}
