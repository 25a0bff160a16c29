// Stand-in for the Baidu search SDK's PoiResult (not served): a page of found places; an unlicensed search
// (see PoiSearch) finds none.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {

    PoiResult() {
    }

    public int getTotalPoiNum() {
        return 0;
    }

    /** The number of places on this page. */
    public int getCurrentPageCapacity() {
        return 0;
    }

    public int getTotalPageNum() {
        return 0;
    }

    public int getCurrentPageNum() {
        return 0;
    }

    public List<PoiInfo> getAllPoi() {
        return null;
    }
}
