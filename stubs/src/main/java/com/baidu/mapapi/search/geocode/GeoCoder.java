// Stand-in for the Baidu search SDK's GeoCoder (not served; it needs Baidu's search servers and the map SDK's
// key, whose check always refuses here). Geocode and reverse geocode are answered, on the main thread after the
// call has returned, as an unlicensed SDK answers them: PERMISSION_UNFINISHED and no place, to the listener set
// when the answer arrives. A search without its address or point, or after destroy(), is not sent (false).
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        if (destroyed || option.address == null || option.address.isEmpty()) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            OnGetGeoCoderResultListener current = listener;
            if (current != null) {
                current.onGetGeoCodeResult(new GeoCodeResult());
            }
        });
        return true;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option.location == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            OnGetGeoCoderResultListener current = listener;
            if (current != null) {
                current.onGetReverseGeoCodeResult(new ReverseGeoCodeResult());
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
