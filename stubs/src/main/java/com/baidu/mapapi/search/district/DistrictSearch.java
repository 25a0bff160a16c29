// Stand-in for the Baidu search SDK's DistrictSearch (not served; it needs Baidu's search servers). Answers
// from the areas of the place list (Places), on the main thread, to the listener set when the answer
// arrives: the city named, or the district of it named; a name that fits no area is RESULT_NOT_FOUND, one
// that fits several is AMBIGUOUS_KEYWORD. A search without a city, or after destroy(), is not sent (false).
package com.baidu.mapapi.search.district;

import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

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
        if (destroyed || Places.isEmpty(option.cityName)) {
            return false;
        }
        List<Places.Place> found = new ArrayList<>();
        for (Places.Place place : Places.all()) {
            if (place.area && Places.sameName(place.city, option.cityName) && (Places.isEmpty(option.districtName)
                    ? place.district.isEmpty() : Places.sameName(place.district, option.districtName))) {
                found.add(place);
            }
        }
        final DistrictResult result;
        if (found.size() == 1) {
            Places.Place area = found.get(0);
            result = new DistrictResult(SearchResult.ERRORNO.NO_ERROR, area.location, area.code, area.name);
        } else {
            result = new DistrictResult(found.isEmpty() ? SearchResult.ERRORNO.RESULT_NOT_FOUND
                    : SearchResult.ERRORNO.AMBIGUOUS_KEYWORD, null, 0, null);
        }
        Places.post(() -> {
            OnGetDistricSearchResultListener current = listener;
            if (current != null) {
                current.onGetDistrictResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
