// Stand-in for the Baidu search SDK's district search listener (not served; the name is the SDK's spelling).
package com.baidu.mapapi.search.district;

public interface OnGetDistricSearchResultListener {
    void onGetDistrictResult(DistrictResult result);
}
