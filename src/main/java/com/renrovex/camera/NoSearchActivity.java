package com.renrovex.camera;

import android.app.Activity;

/**
 * Activity that doesn't support a search invocation.
 */
public class NoSearchActivity extends Activity {
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
