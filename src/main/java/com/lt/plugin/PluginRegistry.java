package com.lt.plugin;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the plugins packaged with the app, each listed under META-INF/services by its interface.
 */
public final class PluginRegistry {
    private PluginRegistry() {
    }

    /**
     * @return the packaged chooser, or null when none is packaged
     */
    public static MultiFileChooser getMultiFileChooser() {
        return find(MultiFileChooser.class);
    }

    /**
     * @return the packaged recorder, or null when none is packaged
     */
    public static IAudioRecorder getAudioRecorder() {
        return find(IAudioRecorder.class);
    }

    /**
     * A new loader per call, so each call creates a new instance. Only the first provider listed
     * is used and any others are ignored.
     */
    private static <T> T find(Class<T> type) {
        Iterator<T> it = ServiceLoader.load(type).iterator();
        return it.hasNext() ? it.next() : null;
    }
}
