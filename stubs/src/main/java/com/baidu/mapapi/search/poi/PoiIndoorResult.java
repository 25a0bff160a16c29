// Stand-in for the Baidu search SDK's PoiIndoorResult (not served): no indoor search is made here.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
