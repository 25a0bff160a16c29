// Stand-in for the Baidu search SDK's SearchResult (not served): the error of a search answer. The searches need
// the map SDK's key, whose check (SDKInitializer) always refuses here, so each answers PERMISSION_UNFINISHED.
package com.baidu.mapapi.search.core;

public class SearchResult {

    /** In the order whose ordinals TTBaiduMapUtility.districtSearch maps by hand (1 to 6). */
    public enum ERRORNO {
        NO_ERROR, AMBIGUOUS_KEYWORD, AMBIGUOUS_ROURE_ADDR, RESULT_NOT_FOUND, NETWORK_ERROR, NETWORK_TIME_OUT,
        PERMISSION_UNFINISHED
    }

    public ERRORNO error = ERRORNO.PERMISSION_UNFINISHED;
}
