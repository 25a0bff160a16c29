// Stand-in for the Baidu search SDK's DistrictSearch (not served; it needs Baidu's search servers and the map
// SDK's key, whose check always refuses here). A search is answered, on the main thread after the call has
// returned, as an unlicensed SDK answers it: PERMISSION_UNFINISHED and no district, to the listener set when the
// answer arrives. A search without a city, or after destroy(), is not sent (false).
package com.baidu.mapapi.search.district;

import android.os.Handler;
import android.os.Looper;

public class DistrictSearch {
    private OnGetDistricSearchResultListener listener;
    private boolean destroyed;

    public static DistrictSearch newInstance() {
        return new DistrictSearch();
    }

    public void setOnDistrictSearchListener(OnGetDistricSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchDistrict(DistrictSearchOption option) {
        if (destroyed || option.cityName == null || option.cityName.isEmpty()) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            OnGetDistricSearchResultListener current = listener;
            if (current != null) {
                current.onGetDistrictResult(new DistrictResult());
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
