/*
 * Forwards Android activity results to a single ImagePickerActivityResultInterface. The
 * constructor registers the listener with the React context, and both overloads pass the request
 * code, result code and intent to the same callback.
 */
package com.renrovex.tools;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;

public class ImagePickerActivityEventListener extends BaseActivityEventListener
{
    private ImagePickerActivityResultInterface mCallback;

    public ImagePickerActivityEventListener(ReactApplicationContext context, ImagePickerActivityResultInterface mCallback) {
        context.addActivityEventListener(this);
        this.mCallback = mCallback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.mCallback.callback(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        this.mCallback.callback(requestCode, resultCode, data);
    }
}
