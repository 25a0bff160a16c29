// Stand-in for the Baidu search SDK's PoiDetailResult (not served): no detail search is made here.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
