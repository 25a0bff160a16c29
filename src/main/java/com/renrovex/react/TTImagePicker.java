/*
 * A React Native module that lets JavaScript pick one or more images with the system content
 * picker and get back file paths. pickImages stores the JS callback and starts the picker. The
 * result arrives in callback, which gathers the Uris, turns each into a path with toPath and
 * replies through answer. The constructor passes this module to an
 * ImagePickerActivityEventListener, which is how callback gets reached. Only one pick can be
 * pending at a time, because a new pickImages replaces the stored callback.
 */
package com.renrovex.react;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.renrovex.tools.ImagePickerActivityEventListener;
import com.renrovex.tools.ImagePickerActivityResultInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick images with the system picker; the result comes back through
 * ImagePickerActivityEventListener.
 */
public class TTImagePicker extends ReactContextBaseJavaModule implements ImagePickerActivityResultInterface {

    /**
     * callback compares against this code and ignores results of every other request.
     */
    private static final int REQUEST_PICK_IMAGES = 10008;

    private Activity mActivity;
    /**
     * Held between pickImages and its result. answer takes it and clears it, so each pick gets at
     * most one reply.
     */
    private Callback mPickCallback;

    public TTImagePicker(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = activity;
        new ImagePickerActivityEventListener(reactContext, this);
    }

    @Override
    public String getName() {
        return "TTImagePicker";
    }

    /**
     * 选择图片
     * @param options 选项
     * @param callback 结果回调 {errCode 0|-1 (取消)|-5, errMsg, filePaths}
     */
    @ReactMethod
    public void pickImages(ReadableMap options, Callback callback) {
        mPickCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            mActivity.startActivityForResult(intent, REQUEST_PICK_IMAGES);
        } catch (ActivityNotFoundException e) {
            // No app can handle the picker, so the reply is sent at once with -5.
            answer(-5, "没有可选择图片的应用", null);
        }
    }

    @Override
    public void callback(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_IMAGES) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // A result other than RESULT_OK, or one with no data, leaves uris empty and is reported as
        // a cancellation (-1).
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // A multiple selection arrives as ClipData. A single pick may come only through
            // getData.
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty()) {
            answer(-1, "用户取消", null);
            return;
        }
        WritableArray paths = Arguments.createArray();
        // One Uri that fails makes the whole pick fail with -5. Files already copied for earlier
        // Uris stay in the cache.
        try {
            for (int i = 0; i < uris.size(); i++) {
                paths.pushString(toPath(uris.get(i), i));
            }
        } catch (Exception e) {
            answer(-5, e.getMessage(), null);
            return;
        }
        answer(0, "", paths);
    }

    /** A file Uri's own path; other images are copied into the cache, since JS needs a file path. */
    private String toPath(Uri uri, int index) throws Exception {
        // A file Uri already has a path, so nothing is copied.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The MIME type gives the extension, for example image/png gives png. An unknown type
        // falls back to jpg.
        String extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mActivity.getContentResolver().getType(uri));
        // The index keeps names distinct within one pick even when the images are copied in the
        // same millisecond, for example picked_<millis>_2.png.
        File file = new File(mActivity.getExternalCacheDir(), "picked_" + System.currentTimeMillis() + "_"
                + index + "." + (extension == null ? "jpg" : extension));
        try (InputStream in = mActivity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file.getPath();
    }

    private void answer(int errCode, String errMsg, WritableArray paths) {
        // The callback is cleared before it is invoked, so any later answer finds null and
        // returns.
        Callback callback = mPickCallback;
        mPickCallback = null;
        if (callback == null) {
            return;
        }
        WritableMap resp = Arguments.createMap();
        resp.putInt("errCode", errCode);
        resp.putString("errMsg", errMsg);
        // filePaths is always an array, and it is empty on failure.
        resp.putArray("filePaths", paths == null ? Arguments.createArray() : paths);
        callback.invoke(resp);
    }
}
