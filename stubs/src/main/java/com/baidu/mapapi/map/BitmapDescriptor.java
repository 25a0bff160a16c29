// Stand-in for the Baidu map SDK's BitmapDescriptor (not served): an icon bitmap that the map view draws.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
