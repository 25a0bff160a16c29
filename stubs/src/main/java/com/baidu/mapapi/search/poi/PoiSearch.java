// Stand-in for the Baidu search SDK's PoiSearch (not served; it needs Baidu's search servers). Answers from
// the place list (Places): in a city, the places of that city whose name, tag or address holds the keyword,
// in the list's order; nearby, those within the radius, in the list's order or nearest first. The page
// asked for reaches the listener set when the answer arrives, on the main thread. A search without its
// keyword, city or location, or after destroy(), is not sent (false).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.Places;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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
        if (destroyed || Places.isEmpty(option.city) || Places.isEmpty(option.keyword)) {
            return false;
        }
        List<Places.Place> found = new ArrayList<>();
        for (Places.Place place : Places.all()) {
            if (!place.area && Places.sameName(place.city, option.city) && place.hasKeyword(option.keyword)) {
                found.add(place);
            }
        }
        answer(new PoiResult(found, option.pageNum, option.pageCapacity));
        return true;
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        if (destroyed || option.location == null || Places.isEmpty(option.keyword)) {
            return false;
        }
        List<Places.Place> found = new ArrayList<>();
        for (Places.Place place : Places.all()) {
            if (!place.area && place.hasKeyword(option.keyword) && place.distanceTo(option.location) <= option.radius) {
                found.add(place);
            }
        }
        if (option.sortType == PoiSortType.distance_from_near_to_far) {
            found.sort(Comparator.comparingDouble(place -> place.distanceTo(option.location)));
        }
        answer(new PoiResult(found, option.pageNum, option.pageCapacity));
        return true;
    }

    private void answer(final PoiResult result) {
        Places.post(() -> {
            OnGetPoiSearchResultListener current = listener;
            if (current != null) {
                current.onGetPoiResult(result);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
