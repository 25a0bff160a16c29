/*
 * Contract for a closable image collection that can be read by count, by index or by Uri.
 */
package com.renrovex.camera.gallery;

import android.net.Uri;

public interface IImageList {
    int getCount();

    IImage getImageAt(int i);

    IImage getImageForUri(Uri uri);

    void close();
}
