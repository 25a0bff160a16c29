// Stand-in for the Baidu search SDK's PoiResult (not served): one page of the places a search found.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiResult extends SearchResult {
    private final int totalPoiNum;
    private final int totalPageNum;
    private final int currentPageNum;
    private final List<PoiInfo> page;

    /** Page pageNum (from 0) of pageCapacity places (10 when not positive) out of all found. */
    PoiResult(List<Places.Place> found, int pageNum, int pageCapacity) {
        int capacity = pageCapacity > 0 ? pageCapacity : 10;
        currentPageNum = Math.max(0, pageNum);
        totalPoiNum = found.size();
        totalPageNum = (totalPoiNum + capacity - 1) / capacity;
        int from = Math.min(totalPoiNum, currentPageNum * capacity);
        int to = Math.min(totalPoiNum, from + capacity);
        if (found.isEmpty()) {
            error = ERRORNO.RESULT_NOT_FOUND;
            page = null;
        } else {
            page = new ArrayList<>();
            for (Places.Place place : found.subList(from, to)) {
                page.add(place.toPoiInfo());
            }
        }
    }

    public int getTotalPoiNum() {
        return totalPoiNum;
    }

    /** The number of places on this page. */
    public int getCurrentPageCapacity() {
        return page == null ? 0 : page.size();
    }

    public int getTotalPageNum() {
        return totalPageNum;
    }

    public int getCurrentPageNum() {
        return currentPageNum;
    }

    public List<PoiInfo> getAllPoi() {
        return page;
    }
}
