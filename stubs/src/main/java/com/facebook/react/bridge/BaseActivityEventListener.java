// Stand-in for React Native's BaseActivityEventListener: an ActivityEventListener that ignores what it is not given.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public class BaseActivityEventListener implements ActivityEventListener {

    /** @deprecated the form without the activity; the other form hands on to it unless overridden. */
    @Deprecated
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}
