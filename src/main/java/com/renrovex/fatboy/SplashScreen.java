package com.renrovex.fatboy;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

/**
 * The launch screen laid over the React Native view while its JavaScript loads. Both calls may
 * come from any thread; the dialog is only touched on the UI thread.
 */
public class SplashScreen {
    private static Dialog sSplashDialog;

    public static void show(final Activity activity) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog on a finishing activity cannot get a window, and a second show while
                // one is up is ignored, so only one dialog exists.
                if (activity.isFinishing() || (sSplashDialog != null && sSplashDialog.isShowing())) {
                    return;
                }
                sSplashDialog = new Dialog(activity, R.style.SplashScreen_SplashTheme);
                sSplashDialog.setContentView(R.layout.launch_screen);
                sSplashDialog.setCancelable(false);
                sSplashDialog.show();
            }
        });
    }

    /** Hides the launch screen that show put up, whichever activity is passed. */
    public static void hide(Activity activity) {
        // Always posted, so a hide right after a show from another thread runs after that show.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sSplashDialog != null) {
                    if (sSplashDialog.isShowing()) {
                        sSplashDialog.dismiss();
                    }
                    // The reference is cleared even when not showing, so the next show builds a
                    // fresh dialog and the old activity is not held.
                    sSplashDialog = null;
                }
            }
        });
    }
}
