/*
 * Exposes Baidu location tracking, POI search, forward and reverse geocoding, distance measurement
 * and district lookup to React Native JavaScript. Every bridged method answers through its
 * Callback with a map holding errCode and errMsg, plus data fields on success. Location runs in a
 * fixed order: startLocation creates the client and listener, the listener caches each fix in
 * mLocation and emits device events, getUserLocation reads that cache, and stopLocation tears
 * everything down and clears it. Each search call builds a fresh search object whose one-shot
 * listener destroys it, converts the SDK result and invokes the caller's callback. The fields keep
 * only the most recent search object so that onHostDestroy can release it.
 */
package com.renrovex.react;

import android.app.Activity;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.district.DistrictResult;
import com.baidu.mapapi.search.district.DistrictSearch;
import com.baidu.mapapi.search.district.DistrictSearchOption;
import com.baidu.mapapi.search.district.OnGetDistricSearchResultListener;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.baidu.mapapi.utils.DistanceUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.renrovex.util.LogUtil;

import java.util.List;

/**
 * Bridge module that also receives host lifecycle events; only onHostDestroy acts on them,
 * releasing the most recent search objects.
 */
public class TTBaiduMapUtility extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * Log tag built from the class by the project's log helper; used for the location trace and
     * for the null-callback errors.
     */
    private static final String TAG = LogUtil.makeLogTag(TTBaiduMapUtility.class);

    /**
     * Activity handed in by the creator; used as the context for the LocationClient.
     */
    private Activity mActivity;
    /**
     * Context used by sendEvent to reach the JavaScript event emitter.
     */
    private ReactContext mReactCtx;

    /**
     * Empty argument array: passing it to Callback.invoke as the varargs array makes the
     * JavaScript callback run with no arguments at all.
     */
    private Object[] undefined = new Object[]{};

    /**
     * Last fix delivered to the listener. It is null before the first fix and after stopLocation,
     * and getUserLocation answers errCode -1 while it is null.
     */
    private BDLocation mLocation = null;
    /**
     * Created lazily by startLocation and set back to null by stopLocation, so a later start
     * builds a fresh client.
     */
    LocationClient mLocClient;

    /**
     * Created lazily with the client, then unregistered and set to null together with it.
     */
    public MyLocationListenner myListener = null;

    /**
     * Static, so it is shared by every instance; each fix overwrites it with that fix's radius.
     * The starting value applies only until the first fix.
     */
    public static float mCurrentAccracy = 40;

    /**
     * Holds only the newest PoiSearch, replaced on every POI search and used by onHostDestroy;
     * pending searches keep their own final references.
     */
    private PoiSearch mPoiSearch = null;

    /**
     * Newest GeoCoder, shared by reverseGeoCode and geoCode, so whichever of the two ran last is
     * the one stored here.
     */
    private GeoCoder mSearch = null;

    /**
     * Newest DistrictSearch, replaced by each districtSearch call.
     */
    private DistrictSearch mDistrictSearch = null;

    /**
     * Location work needs the activity, while events go through the application context; both are
     * stored before any bridged call can run.
     */
    public TTBaiduMapUtility(ReactApplicationContext reactContext, Activity activity) {
        super(reactContext);
        mActivity = activity;
        mReactCtx = reactContext;
    }


    /**
     * JavaScript reaches this module under this name, so changing the string breaks every caller
     * on the JavaScript side.
     */
    @Override
    public String getName() { return "TTBaiduMapUtility";}

    @Override
    public void onHostResume() { }

    @Override
    public void onHostPause() { }

    /**
     * Only search objects are released here; a running LocationClient is left alone and is stopped
     * only by stopLocation.
     */
    @Override
    public void onHostDestroy() {

        // The latest search objects are destroyed; each later search makes its own.
        if (null != mDistrictSearch) {
            mDistrictSearch.destroy();
        }

        if (null != mSearch) {
            mSearch.destroy();
        }

        if (null != mPoiSearch) {
            mPoiSearch.destroy();
        }
    }

    /**
     * Emits a named device event to JavaScript listeners; params may be null, as the start and
     * failure events send no payload.
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**********************************************************************************************************************************/
    /******************************************************  baidu map location   *****************************************************/
    /**********************************************************************************************************************************/

    @ReactMethod
    public void startLocation(ReadableMap params, final Callback callback) {

        // Reusing an existing client means a second start does not create a second client;
        // stopLocation nulls it so the next start creates a new one.
        if (mLocClient == null) {
            mLocClient = new LocationClient(mActivity);
        }
        if (myListener == null) {
            myListener = new MyLocationListenner();
        }

        //注册监听函数
        mLocClient.registerLocationListener(myListener);

        // A fresh option object is applied on every start, so settings do not carry over from an
        // earlier call.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // bd09ll coordinates are requested, so every latitude and longitude this module reports
        // from location comes in that coordinate system.
        option.setCoorType("bd09ll");
        // A scan span of 1000 ms asks the SDK for periodic fixes, so the listener and the
        // didUpdateUserLocation event fire about once a second.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        // Starting is asynchronous; fixes arrive later through MyLocationListenner.
        mLocClient.start();

        // The reply reports success as soon as start is requested, before any fix exists, so a
        // getUserLocation call right after this can still answer -1.
        WritableMap resultMap = Arguments.createMap();
        resultMap.putInt("errCode", 0);
        resultMap.putString("errMsg", "");
        resultMap.putBoolean("isStart", true);
        callback.invoke(resultMap);

        //TTBaiduMapUtility的开始用户位置更新通知消息
        sendEvent(mReactCtx, "willStartLocatingUser", null);
    }

    /**
     * Reads the cached fix instead of querying the SDK, so the answer is the most recent update
     * and may be up to a scan span old.
     */
    @ReactMethod
    public void getUserLocation(ReadableMap params, final Callback callback) {

        WritableMap resultMap = Arguments.createMap();

       // Null both before the first fix and after stopLocation, and the message given covers both
       // cases.
       if(mLocation == null ) {

           resultMap.putInt("errCode", -1);
           resultMap.putString("errMsg", "获取失败,未开始定位");

       } else {

           resultMap.putInt("errCode", 0);
           resultMap.putString("errMsg", "获取成功");
           resultMap.putDouble("latitude", mLocation.getLatitude());
           resultMap.putDouble("longitude", mLocation.getLongitude());
       }
       // Exactly one invoke on each path; a failure carries only errCode and errMsg, with no
       // coordinate keys.
       callback.invoke(resultMap);
    }

    /**
     * Safe to call when nothing is running: the client branch is skipped and the caller still gets
     * isStop true.
     */
    @ReactMethod
    public void stopLocation(ReadableMap params, final Callback callback) {

        if (mLocClient != null) {

            // The client is stopped and the listener unregistered before the references are
            // cleared.
            mLocClient.stop();
            mLocClient.unRegisterLocationListener(myListener);
            myListener = null; //释放空间
            mLocClient = null;
        }
        // Clearing the cache makes getUserLocation report -1 from here on instead of returning a
        // stale position.
        mLocation = null;

        // The reply is identical whether or not a client was running.
        WritableMap resultMap = Arguments.createMap();
        resultMap.putInt("errCode", 0);
        resultMap.putString("errMsg", "");
        resultMap.putBoolean("isStop", true);
        callback.invoke(resultMap);
    }

    /**
     * An inner, non-static class, so it writes the module's mLocation and sends events through its
     * mReactCtx.
     */
    public class MyLocationListenner implements BDLocationListener {

        /**
         * Called by the SDK for each fix; caching comes before the event, so a JavaScript handler
         * that calls getUserLocation sees this fix.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix becomes a didFailToLocateUser event with no payload, and the cached fix
            // is left as it was.
            if (location == null) {
                sendEvent(mReactCtx, "didFailToLocateUser", null);
                return;
            }
            Log.i(TAG, "onReceiveLocation getLatitude="  + location.getLatitude() + ",getLongitude=" + location.getLongitude());

            //TTBaiduMapUtility的用户位置更新通知消息
            mLocation = location;
            // The fix's radius is written into the shared static field on every update.
            mCurrentAccracy = location.getRadius();

            // The event payload carries only latitude and longitude; accuracy is kept in the
            // static field rather than sent.
            WritableMap param = Arguments.createMap();
            param.putDouble("latitude", location.getLatitude());
            param.putDouble("longitude", location.getLongitude());
            sendEvent(mReactCtx, "didUpdateUserLocation", param);
        }
    }


    /**********************************************************************************************************************************/
    /******************************************************  poi search, gecode search, distance calc *********************************/
    /**********************************************************************************************************************************/

    private int getPoiResultErrorNo(SearchResult.ERRORNO poiErrNo) {

        // The SDK error becomes its ordinal, its position in the ERRORNO declaration, so these
        // codes follow the enum's declaration order and not fixed numbers.
        return poiErrNo.ordinal();
    }


    /**
     * Shared converter for both POI searches; it turns a PoiResult into the map handed to
     * JavaScript.
     */
    private void onGetPoiResultCallBack(PoiResult result, final Callback callback) {

        // With no callback there is nowhere to deliver the result, so it is logged and dropped.
        if (null == callback) {
            Log.e(TAG, "onGetPoiResultCallBack callback == null");
            return;
        }

        // A null result calls back with no arguments at all, instead of sending an errCode map as
        // the geocode paths do with -3.
        if (result == null) {
            callback.invoke(undefined);
            return;
        }

        // The paging fields are copied even on error, because only a null result is
        // short-circuited.
        WritableMap poiResult = Arguments.createMap();
        poiResult.putInt("errCode", getPoiResultErrorNo(result.error));
        poiResult.putInt("totalPoiNum", result.getTotalPoiNum());
        // currPoiNum is the page capacity the SDK reports for the current page, not a count of the
        // POIs in the list.
        poiResult.putInt("currPoiNum", result.getCurrentPageCapacity());
        poiResult.putInt("pageNum", result.getTotalPageNum());
        poiResult.putInt("pageIndex", result.getCurrentPageNum());

        // The result key is set only when at least one POI is present, so JavaScript must handle
        // its absence on an empty page.
        List<PoiInfo> poiList = result.getAllPoi();
        if (poiList != null && poiList.size() > 0) {
            WritableArray poiArray = Arguments.createArray();
            for (PoiInfo info : poiList) {

                WritableMap poi = Arguments.createMap();
                poi.putString("uid", info.uid);
                poi.putString("name", info.name);
                poi.putString("address", info.address);
                poi.putString("city", info.city);
                poi.putString("phone", info.phoneNum);
                poi.putString("postcode", info.postCode);
                // epoitype and the coordinates are optional: each key is written only when the SDK
                // supplied that part.
                if (info.type != null) {
                    poi.putInt("epoitype", info.type.getInt());
                }
                if (info.location != null) {
                    poi.putDouble("latitude", info.location.latitude);
                    poi.putDouble("longitude", info.location.longitude);
                }
                poiArray.pushMap(poi);
            }
            // The array keeps the SDK's order, which for the nearby search follows the chosen
            // sortType.
            poiResult.putArray("result", poiArray);
        }
        callback.invoke(poiResult);
    }

    /**
     * pageIndex and pageSize go straight to the SDK's pageNum and pageCapacity, and the reply
     * echoes the page numbers the SDK reports back.
     */
    @ReactMethod
    public void poiSearchInCity(String keyword, String city, int pageIndex, int pageSize, ReadableMap params, final Callback callback) {

        // Each search has its own PoiSearch with its own listener, so overlapping searches each
        // answer their own callback; mPoiSearch holds the latest, and each is destroyed once its
        // result is handed on.
        final PoiSearch poiSearch = mPoiSearch = PoiSearch.newInstance();

        // Each method on the listener fires for its own kind of result; only plain POI results are
        // used, so the detail and indoor callbacks do nothing.
        mPoiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
            public void onGetPoiResult(PoiResult result) {
                // The search object is released before conversion; the result object has already
                // been handed in, so the conversion does not need the search.
                poiSearch.destroy();
                onGetPoiResultCallBack(result, callback);
            }

            public void onGetPoiDetailResult(PoiDetailResult result) {
            }

            public void onGetPoiIndoorResult(PoiIndoorResult indoorResult) {
            }
        });

        // searchInCity returns whether the request was sent; the real result arrives later in the
        // listener.
        boolean status = mPoiSearch.searchInCity((new PoiCitySearchOption())
                .city(city)
                .keyword(keyword)
                .pageNum(pageIndex)
                .pageCapacity(pageSize));
        // Failure to send is reported at once with errCode -2, without waiting for the listener.
        if (status == false) {

            WritableMap result = Arguments.createMap();
            result.putInt("errCode", -2);
            result.putString("errMsg", "发起检索失败");
            callback.invoke(result);
        }
    }

    /**
     * Like poiSearchInCity, but centred on a coordinate with distance as the search radius; the
     * result goes through the same converter.
     */
    @ReactMethod
    public void poiSearchNearBy(String keyword, double latitude, double longitude, int distance, int sortType, int pageIndex, int pageSize, ReadableMap params, final Callback callback) {

        // A fresh PoiSearch each call replaces the stored one, exactly as in poiSearchInCity.
        final PoiSearch poiSearch = mPoiSearch = PoiSearch.newInstance();
        LatLng latLng=new LatLng(latitude,longitude);
        PoiNearbySearchOption option=new PoiNearbySearchOption()
                .keyword(keyword.toString())
                .location(latLng)
                .radius(distance)
                .pageNum(pageIndex)
                .pageCapacity(pageSize);

        // 0 selects comprehensive ranking and 1 selects nearest first; any other value leaves the
        // SDK's default order in place.
        if (sortType == 0) {
            option.sortType(PoiSortType.comprehensive);
        } else if (sortType == 1) {
            option.sortType(PoiSortType.distance_from_near_to_far);
        }

        // Its own PoiSearch, as in poiSearchInCity, so overlapping city and nearby searches each
        // land in their own callback.
        mPoiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
            public void onGetPoiResult(PoiResult result) {
                poiSearch.destroy();
                onGetPoiResultCallBack(result, callback);
            }

            public void onGetPoiDetailResult(PoiDetailResult result) {
            }

            public void onGetPoiIndoorResult(PoiIndoorResult indoorResult) {
            }
        });

        // As with searchInCity, a failure to send is answered at once with errCode -2.
        boolean status = mPoiSearch.searchNearby(option);
        if (status == false) {

            WritableMap result = Arguments.createMap();
            result.putInt("errCode", -2);
            result.putString("errMsg", "发起检索失败");
            callback.invoke(result);
        }
    }


    /**
     * Turns a coordinate into an address, its parts and nearby POIs, and answers once the SDK
     * calls the listener.
     */
    @ReactMethod
    public void reverseGeoCode(double latitude, double longitude, ReadableMap params, final Callback callback) {

        // Each search has its own GeoCoder with its own listener, so a geocode started while a
        // reverse geocode is pending leaves this callback in place; mSearch holds the latest.
        final GeoCoder geoCoder = mSearch = GeoCoder.newInstance();

        // Only the reverse-geocode method of this listener does anything; the forward-geocode
        // method is left empty because this GeoCoder is used only for reverse lookup.
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

            public void onGetGeoCodeResult(GeoCodeResult geoResult) {}

            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseResult) {
                // Released first so that it is freed even when the callback check below returns
                // early.
                geoCoder.destroy();

                if (null == callback) {
                    Log.e(TAG, "reverseGeoCode callback == null");
                    return;
                }

                WritableMap result = Arguments.createMap();

                // A null result is reported as -3, which keeps it apart from -2, the failure to
                // send.
                if (reverseResult == null) {
                    result.putInt("errCode", -3);
                    result.putString("errMsg", "检索失败，返回结果为空");
                } else {

                    // Same ordinal-based errCode as the POI searches; the other fields are filled
                    // whenever present, even when that code shows an error.
                    result.putInt("errCode", getPoiResultErrorNo(reverseResult.error));

                    if (reverseResult.getLocation() != null) {
                        result.putDouble("latitude", reverseResult.getLocation().latitude);
                        result.putDouble("longitude", reverseResult.getLocation().longitude);
                    }

                    if (reverseResult.getAddressDetail() != null) {
                        result.putString("province", reverseResult.getAddressDetail().province);
                        result.putString("city", reverseResult.getAddressDetail().city);
                        result.putString("district", reverseResult.getAddressDetail().district);
                        result.putString("streetName", reverseResult.getAddressDetail().street);
                        result.putString("streetNumber", reverseResult.getAddressDetail().streetNumber);
                    }

                    // Nearby POIs use the same per-POI keys as the POI searches, but go under
                    // poiInfo instead of result.
                    List<PoiInfo> list = reverseResult.getPoiList();
                    if (list != null && list.size() > 0) {
                        WritableArray poiArray = Arguments.createArray();
                        for (PoiInfo info : list) {

                            WritableMap poi = Arguments.createMap();
                            poi.putString("uid", info.uid);
                            poi.putString("name", info.name);
                            poi.putString("address", info.address);
                            poi.putString("city", info.city);
                            poi.putString("phone", info.phoneNum);
                            poi.putString("postcode", info.postCode);
                            if (info.type != null) {
                                poi.putInt("epoitype", info.type.getInt());
                            }
                            if (info.location != null) {
                                poi.putDouble("latitude", info.location.latitude);
                                poi.putDouble("longitude", info.location.longitude);
                            }
                            poiArray.pushMap(poi);
                        }
                        result.putArray("poiInfo", poiArray);
                    }
                }
                callback.invoke(result);
            }
        });

        // No range check here; the coordinate goes straight into the request.
        LatLng latLng=new LatLng(latitude,longitude);
        boolean status = mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
        if (status == false) {

            WritableMap result = Arguments.createMap();
            result.putInt("errCode", -2);
            result.putString("errMsg", "检索发送失败,可能是网络或appkey错误,请检查后重试");
            callback.invoke(result);
        }
    }

    /**
     * Forward geocoding: city and address go to the SDK, and the reply carries the coordinate and
     * address it returns.
     */
    @ReactMethod
    public void geoCode(String city, String address, ReadableMap params, final Callback callback) {

        // Its own GeoCoder, as in reverseGeoCode; see the note there about overlapping calls.
        final GeoCoder geoCoder = mSearch = GeoCoder.newInstance();

        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseResult) {
            }

            // Mirrors the reverse handler: release, check the callback, then -3 for a null result
            // or the ordinal code otherwise.
            public void onGetGeoCodeResult(GeoCodeResult geoResult) {
                geoCoder.destroy();

                if (null == callback) {
                    Log.e(TAG, "onGetGeoCodeResult callback == null");
                    return;
                }

                WritableMap result = Arguments.createMap();

                if (geoResult == null) {
                    result.putInt("errCode", -3);
                    result.putString("errMsg", "检索失败，返回结果为空");
                } else {

                    result.putInt("errCode", getPoiResultErrorNo(geoResult.error));

                    if (geoResult.getLocation() != null) {
                        result.putDouble("latitude", geoResult.getLocation().latitude);
                        result.putDouble("longitude", geoResult.getLocation().longitude);
                    }
                    // The address is taken from the result instead of being echoed from the input,
                    // and it is written even when the location is null.
                    result.putString("address", geoResult.getAddress());
                }
                callback.invoke(result);
            }
        });

        // The city narrows the address lookup; a failure to send is answered at once with -2.
        boolean status = mSearch.geocode(new GeoCodeOption().city(city).address(address));
        if (status == false) {

            WritableMap result = Arguments.createMap();
            result.putInt("errCode", -2);
            result.putString("errMsg", "检索发送失败,可能是网络或appkey错误,请检查后重试");
            callback.invoke(result);
        }
    }

    /**
     * Synchronous: it checks the ranges, computes the distance between the two points with Baidu's
     * utility, and calls back immediately.
     */
    @ReactMethod
    public void getLocationCoordinateDistance(double latBegin, double lonBegin, double latEnd, double lonEnd, ReadableMap params, final Callback callback) {

        WritableMap result = Arguments.createMap();

        // Each value is cast to int, which truncates toward zero, so what is compared is its
        // integer part; for example, latBegin 91.2 becomes 91, which is over 90 and gets errCode
        // -1.
        if ((int)latBegin < -90 || (int)lonBegin < -180 || (int)latEnd > 90 || (int)lonEnd > 180
                || (int)latEnd < -90 || (int)lonEnd < -180|| (int)latBegin > 90 || (int)lonBegin > 180) {
            result.putInt("errCode", -1);
            result.putString("errMsg", "参数错误");
            result.putDouble("distance", 0);
            callback.invoke(result);
            return;
        }

        // The points are built straight from the arguments, so the result depends on them sharing
        // one coordinate system.
        double distance = DistanceUtil.getDistance(new LatLng(latBegin,lonBegin), new LatLng(latEnd,lonEnd));

        // Zero counts as success, so two identical points give errCode 0 with a distance of 0;
        // only a negative value maps to -2.
        if (distance >= 0) {
            result.putInt("errCode", 0);
            result.putString("errMsg", "成功");
            result.putDouble("distance", distance);
        } else {
            result.putInt("errCode", -2);
            result.putString("errMsg", "转换错误");
            result.putDouble("distance", 0);
        }
        callback.invoke(result);
    }


    /**
     * Looks up a district within a city and replies with its city code, city name and centre
     * point.
     */
    @ReactMethod
    public void districtSearch(String city, String district, ReadableMap params, final Callback callback) {

        // Each search has its own DistrictSearch with its own listener, as the POI searches do.
        final DistrictSearch districtSearch = mDistrictSearch = DistrictSearch.newInstance();

        // This is the only place the listener is set on this instance, so the one handler below
        // serves the whole search.
        mDistrictSearch.setOnDistrictSearchListener(new OnGetDistricSearchResultListener() {

            @Override
            public void onGetDistrictResult(DistrictResult districtResult) {
                // Released before the branches below, so each path returns with the search already
                // destroyed.
                districtSearch.destroy();

                WritableMap result = Arguments.createMap();

                // A null result reuses -2 and the send-failure message, so JavaScript cannot tell
                // it apart from a request that was never sent.
                if (null == districtResult)
                {
                    result.putInt("errCode", -2);
                    result.putString("errMsg", "检索发送失败");
                    callback.invoke(result);
                    return;
                }

                // These errCode values are mapped by hand and differ from the ordinal-based codes
                // the other searches return. Any ERRORNO value not listed here is answered -3.
                if (districtResult.error == SearchResult.ERRORNO.NO_ERROR)
                {
                    // NO_ERROR without a centre point still fails with -3, because the reply needs
                    // coordinates.
                    if (districtResult.getCenterPt() != null)
                    {
                        result.putInt("errCode", 0);
                        result.putString("errMsg", "成功");
                        // The city code is turned into a string, so JavaScript receives code as
                        // text rather than as a number.
                        result.putString("code", String.valueOf(districtResult.getCityCode()));
                        result.putString("name", districtResult.getCityName());
                        result.putDouble("latitude", districtResult.getCenterPt().latitude);
                        result.putDouble("longitude", districtResult.getCenterPt().longitude);
                    }
                    else
                    {
                        result.putInt("errCode", -3);
                        result.putString("errMsg", "检索失败");
                    }
                    callback.invoke(result);
                }
                else if (districtResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND)
                {
                    result.putInt("errCode", 3);
                    result.putString("errMsg", "没有找到检索结果");
                    callback.invoke(result);
                }
                else if (districtResult.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD)
                {
                    result.putInt("errCode", 1);
                    result.putString("errMsg", "检索词有歧义");
                    callback.invoke(result);
                }
                else if (districtResult.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR)
                {
                    result.putInt("errCode", 2);
                    result.putString("errMsg", "检索地址有歧义");
                    callback.invoke(result);
                }
                else if (districtResult.error == SearchResult.ERRORNO.NETWORK_ERROR)
                {
                    result.putInt("errCode", 4);
                    result.putString("errMsg", "网络连接错误");
                    callback.invoke(result);
                }
                else if (districtResult.error == SearchResult.ERRORNO.NETWORK_TIME_OUT)
                {
                    result.putInt("errCode", 5);
                    result.putString("errMsg", "网络连接超时");
                    callback.invoke(result);
                }
                else if (districtResult.error == SearchResult.ERRORNO.PERMISSION_UNFINISHED)
                {
                    result.putInt("errCode", 6);
                    result.putString("errMsg", "还未完成鉴权，请在鉴权通过后重试");
                    callback.invoke(result);
                }
                else
                {
                    result.putInt("errCode", -3);
                    result.putString("errMsg", "检索失败");
                    callback.invoke(result);
                }
            }
        });

        // A request that can't be dispatched is answered at once with errCode -2.
        boolean status = mDistrictSearch.searchDistrict(new DistrictSearchOption()
                .cityName(city)
                .districtName(district));
        if (status == false) {

            WritableMap result = Arguments.createMap();
            result.putInt("errCode", -2);
            result.putString("errMsg", "检索发送失败");
            callback.invoke(result);
        }
    }
}
