// Stand-in for the Baidu search SDK's PoiSortType (not served): comprehensive keeps the place list's order.
package com.baidu.mapapi.search.poi;

public enum PoiSortType {
    comprehensive, distance_from_near_to_far
}
