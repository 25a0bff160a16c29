// Stand-in for the Baidu map SDK's BitmapDescriptorFactory (not served). Each method answers null when no
// bitmap can be decoded.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDescriptorFactory {
    /** The application context that resources are decoded from; set by the first MapView. */
    static Context context;

    public static BitmapDescriptor fromResource(int resourceId) {
        return context == null ? null : of(BitmapFactory.decodeResource(context.getResources(), resourceId));
    }

    /** Copies the bitmap, so the caller may recycle its own. */
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : of(bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    public static BitmapDescriptor fromPath(String path) {
        return of(BitmapFactory.decodeFile(path));
    }

    private static BitmapDescriptor of(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDescriptor(bitmap);
    }
}
