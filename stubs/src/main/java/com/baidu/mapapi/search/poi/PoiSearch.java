// Stand-in for the Baidu search SDK's PoiSearch (not served; it needs Baidu's search servers and the map SDK's
// key, whose check always refuses here). A search is answered, on the main thread after the call has returned,
// as an unlicensed SDK answers it: PERMISSION_UNFINISHED and no places, to the listener set when the answer
// arrives. A search without its keyword, city or location, or after destroy(), is not sent (false).
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;
    private boolean destroyed;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        return answer(!isEmpty(option.city) && !isEmpty(option.keyword));
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        return answer(option.location != null && !isEmpty(option.keyword));
    }

    private boolean answer(boolean complete) {
        if (destroyed || !complete) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            OnGetPoiSearchResultListener current = listener;
            if (current != null) {
                current.onGetPoiResult(new PoiResult());
            }
        });
        return true;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
