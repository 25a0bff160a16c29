/**
 * Stand-in for the Tencent IM SDK image variant of an image message: a file that TIMServer keeps,
 * downloaded with getImage (on the main thread, after the current call returns).
 */
package com.tencent.imsdk;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tencent.imsdk.conversation.ProgressInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * getUrl gives a file URI for the copy kept on this device in this stub, unlike the SDK, whose
 * image URL points at its servers.
 */
public class TIMImage {
    private final TIMImageType type;
    private final String uuid;
    private final File file;
    private final long width;
    private final long height;

    TIMImage(TIMImageType type, String uuid, File file, long width, long height) {
        this.type = type;
        this.uuid = uuid;
        this.file = file;
        this.width = width;
        this.height = height;
    }

    public TIMImageType getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUrl() {
        return Uri.fromFile(file).toString();
    }

    public long getSize() {
        return file.length();
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public void getImage(final String path, final TIMValueCallBack<ProgressInfo> progress, final TIMCallBack callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                long total = file.length();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(path)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        progress.onSuccess(new ProgressInfo(done, total));
                    }
                } catch (IOException e) {
                    callback.onError(TIMServer.ERR_FILE, "download failed: " + e.getMessage());
                    return;
                }
                if (total == 0) {
                    progress.onSuccess(new ProgressInfo(0, 0));
                }
                callback.onSuccess();
            }
        });
    }
}
