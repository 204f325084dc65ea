package com.telvitro.client;

/**
 * The login scene's menu, shown over the engine's login cinematic. The cinematic and the logo are
 * read from the APK, which is why ParisGameAssets never extracts them.
 */
final class ParisLoginCinematic {

    /**
     * Visible opens the login dialog on the last cached server list; otherwise it is closed. The
     * engine may call this from its own thread, so closing is posted to the UI thread.
     */
    static void showMenu(MuMainNativeActivity activity, boolean visible) {
        if (visible) {
            ParisLoginDialog.show(activity, "");
        } else {
            activity.runOnUiThread(() -> ParisLoginDialog.release(activity));
        }
    }
}
