package com.lt.app;

public final class App {
    /**
     * The ids of the plugins bought with this build of the app: none.
     */
    private static final int[] PURCHASED_PLUGINS = {};

    private App() {
    }

    /**
     * The purchase check: whether plugin id was bought with this build.
     *
     * @param id           the plugin, e.g. 87 for audio recording
     * @param needPurchase whether the plugin is sold separately; the check holds either way
     */
    public static boolean hasPlugin(int id, boolean needPurchase) {
        // The list is empty, so every id fails the check whatever needPurchase is.
        for (int purchased : PURCHASED_PLUGINS) {
            if (purchased == id) {
                return true;
            }
        }
        return false;
    }
}
