package com.renrovex.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renrovex.util.LogUtil;

/**
 * Delivers the launch intent and any later intent to notifyMainActivity, so an already-running
 * instance receives new intents too.
 */
public class PushActivity extends Activity {

    private static final String TAG = LogUtil.makeLogTag(PushActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notifyMainActivity(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        notifyMainActivity(intent);
    }

    private void notifyMainActivity(Intent intent) {
    }
}
