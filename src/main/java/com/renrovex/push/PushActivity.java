package com.renrovex.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renrovex.fatboy.MainActivity;
import com.renrovex.util.LogUtil;

/**
 * The screen a push notification click opens. Delivers the launch intent and any later intent to
 * notifyMainActivity, so an already-running instance receives new intents too; notifyMainActivity
 * hands each one on to MainActivity (whose onNewIntent passes the click to JS) and closes this screen.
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
        Intent mainIntent = new Intent(intent);
        mainIntent.setClass(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainIntent);
        finish();
    }
}
