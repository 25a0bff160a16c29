/*
 * Bridges a Baidu map into React Native as the "TTBaiduMapView" component. createViewInstance
 * builds a FrameLayout that holds a MapView and a hidden centre pin, then wires map callbacks that
 * forward gestures, camera moves and marker drags to JS as bubbling events. ReactProp setters
 * change map options, and setAutoGetLocation starts a LocationClient whose shared listener reports
 * fixes and recentres the map once. receiveCommand decodes positional argument arrays and passes
 * most work to TTMapView. Every setter, command and event works on the fields written by the
 * latest createViewInstance call, not on the view argument it receives.
 */
package com.renrovex.react;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.renrovex.fatboy.R;
import com.renrovex.map.TTMapView;
import com.renrovex.util.LogUtil;

import java.util.Map;

public class BaiduMapViewManager extends SimpleViewManager<FrameLayout> {
	/**
	 * Tag built by LogUtil for every Log call in this class.
	 */
	private static final String TAG = LogUtil.makeLogTag(BaiduMapViewManager.class);

	/**
	 * Context for every Android view and the LocationClient this manager creates. It is used in
	 * place of the ThemedReactContext passed to createViewInstance.
	 */
	private Activity mActivity;
	
	/**
	 * Root of the most recently created view. Its id is the target of every event sent by
	 * sendViewEvent and the "target" value in event payloads. Each createViewInstance call
	 * overwrites it.
	 */
	private FrameLayout mRootView;
	/**
	 * Map of the latest root. All prop setters and listeners reach it through this field.
	 */
	MapView mMapView;
	/**
	 * Current location client. Each autoGetLocation prop stops and replaces it, and
	 * onDropViewInstance stops it.
	 */
	LocationClient mLocClient;
	/**
	 * One listener instance, registered with every LocationClient that setAutoGetLocation builds.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();

	/**
	 * Pin image centred over the map. It starts hidden and is shown only through the
	 * centerCoordinateViewEnable prop.
	 */
	private ImageView mCenterView;
	
	/**
	 * True until the first location fix recentres the map. The listener then sets it to false, so
	 * later fixes do not move the camera.
	 */
	private boolean mAutoGetLocation = true;
	
    /**
     * React context of the latest view. sendViewEvent uses it to reach the JS event emitter.
     */
    private ThemedReactContext mReactCtx;
	/**
	 * Helper bound to the latest map, root and context. Most commands pass their decoded arguments
	 * to it.
	 */
	private TTMapView mTTMapView;
	
	/**
	 * Stores the activity for later view creation. Nothing is built until React asks for a view
	 * instance.
	 */
	public BaiduMapViewManager(Activity activity){
		mActivity = activity;
		
	}
	
	/**
	 * Builds the root, map, TTMapView and centre pin, stores them all in fields, and returns the
	 * root before the map listeners are registered.
	 */
	@Override
    protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
		mReactCtx = reactContext;
		
		// Each new root replaces the previous one in mRootView, so events from older views are
		// addressed to the newest view's id.
		mRootView = new FrameLayout(mActivity);
		// Shared MATCH_PARENT layout for the map, so the map fills the root.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		mMapView = new MapView(mActivity);
		// Both built-in controls start hidden. The scale control can be turned back on through the
		// showMapScaleBar prop.
		mMapView.showZoomControls(false);
		mMapView.showScaleControl(false);
		
		mRootView.addView(mMapView, params);
		
		// Built after the map is added to the root, so TTMapView receives a map that is already in
		// the hierarchy.
		mTTMapView = new TTMapView(mActivity, mMapView, mReactCtx, mRootView);
		
		// Added after the map, so the pin is drawn above the map in the FrameLayout.
		mCenterView = new ImageView(mActivity);
		FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// With CENTER gravity, FrameLayout subtracts the bottom margin from the centred top. The
		// margin of 30 px lifts the pin 30 px above the exact centre.
		centerParams.gravity = Gravity.CENTER;
		centerParams.bottomMargin = 30;
        // Default red pin. updateCenterCoordinateView falls back to it when no usable icon is
        // given.
        mCenterView.setImageResource(R.drawable.baidu_pin_red);
        mRootView.addView(mCenterView, centerParams);
		//hidden default
        mCenterView.setVisibility(View.GONE);
		
		(new Thread(new Runnable() {
            // Listener registration runs on a new thread, so createViewInstance returns without
            // waiting for it to finish.
            public void run() {
    			// Fires once the map has loaded. The event carries no payload, so JS receives only
    			// the event name.
    			mMapView.getMap().setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback(){
    				@Override
    				public void onMapLoaded() {
    					// A null params map is passed through to receiveEvent unchanged.
    					sendViewEvent(mReactCtx, "onMapViewDidFinishLoading", null);
    				}
    			});
    			
    		    // Gives JS the camera state during a move and again when it ends. The start
    		    // callback is left empty, so no event is sent for it.
    		    mMapView.getMap().setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
    		    	
    		    	@Override
                    public void onMapStatusChangeStart(MapStatus status) {
    		    		
                    }

    		    	// Called repeatedly while the camera moves. Each call sends one "will change"
    		    	// event with the current target and zoom.
    		    	@Override
                    public void onMapStatusChange(MapStatus status) {
    		    		
    		    		// Payload keys shared by both region events: latitude, longitude,
    		    		// zoomlevel and the root id as a string.
    		    		WritableMap event = Arguments.createMap();
    					event.putDouble("latitude", status.target.latitude);
    					event.putDouble("longitude", status.target.longitude);
    					event.putDouble("zoomlevel", status.zoom);
    					event.putString("target",String.valueOf(mRootView.getId()));
    					sendViewEvent(mReactCtx, "onMapViewRegionWillChangeAnimated", event);
                    }

                    // Runs once per finished camera change, before the "did change" event is sent.
                    @Override
                    public void onMapStatusChangeFinish(MapStatus status) {
                    	//move up
                    	if( mCenterView.getVisibility() == View.VISIBLE ){
	                    	// Moves the pin from its place to 80 px higher over 400 ms. No
	                    	// fill-after is set, so the view drops back to its laid-out position
	                    	// when the animation ends.
	                    	TranslateAnimation ta = new TranslateAnimation(0, 0, 0, -80);  
	                        ta.setDuration(400);  
	                        ta.setInterpolator(new AccelerateDecelerateInterpolator());  
	                        mCenterView.startAnimation(ta);
                    	}
                        
                        // Same payload as the "will change" event, built from the final camera
                        // status.
                        WritableMap event = Arguments.createMap();
    					event.putDouble("latitude", status.target.latitude);
    					event.putDouble("longitude", status.target.longitude);
    					event.putDouble("zoomlevel", status.zoom);
    					event.putString("target", String.valueOf(mRootView.getId()));
    					sendViewEvent(mReactCtx, "onMapViewRegionDidChangeAnimated", event);
                    }
                });
    		    
    		    // A tap on empty map sends "onMapViewClickedMapBlank". POI taps return false and
    		    // send nothing.
    		    mMapView.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
					@Override
					public boolean onMapPoiClick(MapPoi poi) {
						//nothing
						return false;
					}
					// A tap gives only a LatLng, so the zoom is read from the map's current
					// status.
					@Override
					public void onMapClick(LatLng ll) {
	    		    	WritableMap event = Arguments.createMap();
						event.putDouble("latitude", ll.latitude);
						event.putDouble("longitude", ll.longitude);
						event.putDouble("zoomlevel", mMapView.getMap().getMapStatus().zoom);
						event.putString("target", String.valueOf(mRootView.getId()));
						sendViewEvent(mReactCtx, "onMapViewClickedMapBlank", event);
					}
				});
    		    
    		    // Double-tap event with the same payload shape as the single tap.
    		    mMapView.getMap().setOnMapDoubleClickListener(new BaiduMap.OnMapDoubleClickListener(){
					@Override
					public void onMapDoubleClick(LatLng ll) {
	    		    	WritableMap event = Arguments.createMap();
						event.putDouble("latitude", ll.latitude);
						event.putDouble("longitude", ll.longitude);
						event.putDouble("zoomlevel", mMapView.getMap().getMapStatus().zoom);
						event.putString("target", String.valueOf(mRootView.getId()));
						sendViewEvent(mReactCtx, "onMapViewDoubleClick", event);
					}
    		    });
    		    
    		    // Long-press event with the same payload shape as the single tap.
    		    mMapView.getMap().setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener(){
					@Override
					public void onMapLongClick(LatLng ll) {
	    		    	WritableMap event = Arguments.createMap();
						event.putDouble("latitude", ll.latitude);
						event.putDouble("longitude", ll.longitude);
						event.putDouble("zoomlevel", mMapView.getMap().getMapStatus().zoom);
						event.putString("target", String.valueOf(mRootView.getId()));
						sendViewEvent(mReactCtx, "onMapViewLongClick", event);
					}
    		    });
    		    
    		    // Marker taps send the marker's "id" and "tag" from its extra-info Bundle. The
    		    // marker must carry that Bundle when it is added.
    		    mMapView.getMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener(){
					@Override
					public boolean onMarkerClick(Marker marker) {
						WritableMap event = Arguments.createMap();
						// Extra-info id becomes "handle", the number JS passes back to
						// removePointAnnotation and setPointAnnotationIcon.
						event.putInt("handle", marker.getExtraInfo().getInt("id"));
						event.putString("target", String.valueOf(mRootView.getId()));
						event.putString("tag", marker.getExtraInfo().getString("tag"));
						sendViewEvent(mReactCtx, "onDidSelectAnnotationView", event);
						// Returning false lets the map go on with its own marker click handling
						// after the event is sent.
						return false;
					}
	    		    
    		    });
    		    
    		    // All three drag phases send "onDidMoveAnnotationView". newState tells them apart:
    		    // 1 on start, 2 while dragging, 4 on end.
    		    mMapView.getMap().setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener(){
					@Override
					public void onMarkerDrag(Marker marker) {
						WritableMap event = Arguments.createMap();
						event.putInt("handle", marker.getExtraInfo().getInt("id"));
						event.putString("target", String.valueOf(mRootView.getId()));
						// State 2 is sent for every drag callback, so JS can receive many of these
						// per drag.
						event.putInt("newState", 2);
	                    sendViewEvent(mReactCtx, "onDidMoveAnnotationView", event);
					}

					@Override
					public void onMarkerDragEnd(Marker marker) {
						WritableMap event = Arguments.createMap();
						event.putInt("handle", marker.getExtraInfo().getInt("id"));
						event.putString("target", String.valueOf(mRootView.getId()));
						// State 4 marks the end of a drag.
						event.putInt("newState", 4);
	                    sendViewEvent(mReactCtx, "onDidMoveAnnotationView", event);
					}

					@Override
					public void onMarkerDragStart(Marker marker) {
						WritableMap event = Arguments.createMap();
						event.putInt("handle", marker.getExtraInfo().getInt("id"));
						event.putString("target", String.valueOf(mRootView.getId()));
						// State 1 marks the start of a drag.
						event.putInt("newState", 1);
	                    sendViewEvent(mReactCtx, "onDidMoveAnnotationView", event);
					}
    		    	
    		    });
    		    
            }
    	})).start();
		
		// The root, not the MapView, is the React view, so React layout sizes the FrameLayout and
		// the map fills it.
		return mRootView;
	}
	
    /**
     * Sends every event to mRootView's id, whatever view raised it. The event name must be in
     * getExportedCustomBubblingEventTypeConstants for JS to receive it.
     */
    private void sendViewEvent(ReactContext reactContext, String eventName, WritableMap in_params) {
    	reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(), eventName, in_params);
    }
	
	/**
	 * The int from JS goes straight to setMapType. The default of 1 is used when React resets the
	 * prop.
	 */
	@ReactProp(name = "mapType", defaultInt = 1)
    public void setMapMode(FrameLayout view, int mapMode) {
		Log.i(TAG, "mapType:"+mapMode);
		
		mMapView.getMap().setMapType(mapMode);
    }
	
	/**
	 * Expects a map with numeric "latitude" and "longitude" and animates the camera there.
	 */
	@ReactProp(name = "centerCoordinate")
    public void setCenterCoordinate(FrameLayout view, ReadableMap centerCoordinate) {
	    Log.d(TAG, "centerCoordinate:"+centerCoordinate);
	    
	    // A null map or missing keys throws inside the try. The exception is logged and the camera
	    // stays put.
	    try{
	    	double latitude = centerCoordinate.getDouble("latitude");
		    double longitude = centerCoordinate.getDouble("longitude");
	
		    LatLng ll = new LatLng(latitude, longitude);
		    
		    // newLatLng changes only the target, so the current zoom is kept.
		    MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
		    mMapView.getMap().animateMapStatus(u);
	    }catch(Exception e){
	    	Log.e(TAG, e.getMessage());
	    }
	    
	}
	
	/**
	 * Turns pinch and double-tap zoom gestures on or off. Programmatic zoom through zoomLevel
	 * still works.
	 */
	@ReactProp(name = "zoomEnabled", defaultBoolean = true)
    public void setZoomEnabled(FrameLayout view, boolean enabled) {
		Log.d(TAG, "zoomEnabled "+enabled);
		mMapView.getMap().getUiSettings().setZoomGesturesEnabled(enabled);
	}
	
	/**
	 * Animated zoom that keeps the current centre.
	 */
	@ReactProp(name = "zoomLevel")
    public void setZoomLevel(FrameLayout view, float zoomlevel) {
		Log.d(TAG, "zoomLevel "+zoomlevel);
		
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(zoomlevel);
        mMapView.getMap().animateMapStatus(u);
	}

	/**
	 * Sets a new minimum and keeps the map's current maximum, so setting min and max in either
	 * order leaves both in place.
	 */
	@ReactProp(name = "minZoomLevel")
    public void setMinZoomLevel(FrameLayout view, float minZoomLevel) {
    	Log.d(TAG, "minZoomLevel "+minZoomLevel);
		mMapView.getMap().setMaxAndMinZoomLevel(mMapView.getMap().getMaxZoomLevel(), minZoomLevel);
    }
    
    /**
     * Sets a new maximum and keeps the current minimum, mirroring setMinZoomLevel.
     */
    @ReactProp(name = "maxZoomLevel")
    public void setMaxZoomLevel(FrameLayout view, float maxZoomLevel) {
    	Log.d(TAG, "maxZoomLevel "+maxZoomLevel);
		mMapView.getMap().setMaxAndMinZoomLevel(maxZoomLevel, mMapView.getMap().getMinZoomLevel());
    }
	
	/**
	 * Turns panning by drag on or off.
	 */
	@ReactProp(name = "scrollEnabled", defaultBoolean = true)
    public void setScrollEnabled(FrameLayout view, boolean enabled) {
    	Log.d(TAG, "scrollEnabled "+enabled);
    	mMapView.getMap().getUiSettings().setScrollGesturesEnabled(enabled);
    }
	
	/**
	 * Turns the tilt (overlook) gesture on or off.
	 */
	@ReactProp(name = "overlookEnabled", defaultBoolean = true)
    public void setOverlookEnabled(FrameLayout view, boolean enabled) {
    	Log.d(TAG, "overlookEnabled "+enabled);
    	mMapView.getMap().getUiSettings().setOverlookingGesturesEnabled(enabled);
    }
    
    /**
     * Turns the rotate gesture on or off.
     */
    @ReactProp(name = "rotateEnabled", defaultBoolean = true)
    public void setRotateEnabled(FrameLayout view, boolean enabled) {
    	Log.d(TAG, "rotateEnabled "+enabled);
    	mMapView.getMap().getUiSettings().setRotateGesturesEnabled(enabled);
    }
    
    /**
     * Overrides the showScaleControl(false) applied when the view was created.
     */
    @ReactProp(name = "showMapScaleBar", defaultBoolean = true)
    public void setShowMapScaleBar(FrameLayout view, boolean enabled) {
    	Log.d(TAG, "showMapScaleBar "+enabled);
    	mMapView.showScaleControl(enabled);
    }
    
    /**
     * Maps 0 to 5 onto the six LogoPosition values.
     */
    @ReactProp(name = "logoPosition", defaultInt = 0)
    public void setLogoPosition(FrameLayout view, int logoPosition) {
    	Log.d(TAG, "logoPosition "+logoPosition);
    	// Any value outside 0 to 5 matches no case, so the logo stays where it is.
    	switch(logoPosition){
    		case 0: //0:left-bottom(default)
    			mMapView.setLogoPosition(LogoPosition.logoPostionleftBottom);
    			break;
    		case 1: //1:left-top
    			mMapView.setLogoPosition(LogoPosition.logoPostionleftTop);
    			break;
    		case 2: //2:center-bottom
    			mMapView.setLogoPosition(LogoPosition.logoPostionCenterBottom);
    			break;
    		case 3: //3:center-top
    			mMapView.setLogoPosition(LogoPosition.logoPostionCenterTop);
    			break;
    		case 4: //4:right-bottom
    			mMapView.setLogoPosition(LogoPosition.logoPostionRightBottom);
    			break;
    		case 5: //5:right-top
    			mMapView.setLogoPosition(LogoPosition.logoPostionRightTop);
    			break;
    	}
    }
    
    /**
     * The only switch for the centre pin, which is GONE after creation. It also decides whether
     * camera-change ends animate the pin.
     */
    @ReactProp(name = "centerCoordinateViewEnable", defaultBoolean = true)
    public void setCenterCoordinateViewEnable(FrameLayout view, boolean enabled) {
    	Log.d(TAG, "centerCoordinateViewEnable "+enabled);
    	if(!enabled)
    		mCenterView.setVisibility(View.GONE);
    	else
    		mCenterView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Turns drawing of the location layer on or off. Fixes from the location listener are still
     * fed in with setMyLocationData.
     */
    @ReactProp(name = "showsUserLocation", defaultBoolean = true)
    public void setShowsUserLocation(FrameLayout view, boolean enabled) {
    	Log.d(TAG, "showsUserLocation "+enabled);
    	mMapView.getMap().setMyLocationEnabled(enabled);
    }
    
    /**
     * Restarts location tracking and sets whether the next fix recentres the map.
     */
    @ReactProp(name = "autoGetLocation", defaultBoolean = true)
    public void setAutoGetLocation(FrameLayout view, boolean enabled) {
    	Log.d(TAG, "autoGetLocation "+enabled);
    	
		// Set before the new client starts, so the first fix from it sees the new value.
		mAutoGetLocation = enabled;
    	
		// Each time this prop is set, the last LocationClient is stopped and a new one is built,
		// registered with the shared myListener, and started. Setting it to false still starts
		// location updates; only the one-time recentring is turned off.
		if (mLocClient != null) {
			mLocClient.stop();
		}
		// Built with mActivity as context. Registering myListener here routes its fixes into this
		// manager's fields.
		mLocClient = new LocationClient(mActivity);
		mLocClient.registerLocationListener(myListener);
		
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");//设置坐标类型，BD09ll表示百度经纬度坐标系
		// With a scan span of 1000 ms the client reports a fix about once per second until it is
		// stopped.
		option.setScanSpan(1000);//设置定位扫描时间，单位毫秒
		
		mLocClient.setLocOption(option);
		mLocClient.start();
		
		// JS is told that locating has started right after start() returns, before any fix
		// arrives.
		WritableMap event = Arguments.createMap();
		event.putString("target",String.valueOf(mRootView.getId()));
        sendViewEvent(mReactCtx, "onMapViewWillStartLocatingUser", event);
    }

	/**
	 * The view is gone: the location client that feeds the latest view is stopped with it.
	 */
	@Override
	public void onDropViewInstance(FrameLayout view) {
		// Stops the client only when the dropped view is the latest root. Dropping an older view
		// leaves the current client running.
		if (view == mRootView && mLocClient != null) {
			mLocClient.stop();
		}
	}

	/**
	 * Inner class, so each fix works on the manager's latest map, root and context fields.
	 */
	public class MyLocationListenner implements BDLocationListener {
		  
        @Override  
        public void onReceiveLocation(BDLocation location) {
    		// A null fix or a missing map sends the failure event and returns without touching the
    		// map.
    		if (location == null || mMapView == null){
    			//Notification Map Failed Locate User
    			WritableMap event = Arguments.createMap();
    			event.putString("target",String.valueOf(mRootView.getId()));
                sendViewEvent(mReactCtx, "onMapViewDidFailToLocateUser", event);
    			return;
    		}
        	Log.i(TAG, "onReceiveLocation getLatitude="+location.getLatitude()+",getLongitude="+location.getLongitude());
  
    		// The fix's radius becomes the accuracy circle and its coordinates the location dot.
    		MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())//accuracy
    				.latitude(location.getLatitude()).longitude(location.getLongitude()).build();
    		// Updates the dot on every fix, whether or not the map is then moved.
    		mMapView.getMap().setMyLocationData(locData);
    		
    		// Payload of the update event: latitude, longitude and the root id as target.
    		WritableMap event = Arguments.createMap();
			event.putDouble("latitude", location.getLatitude());
			event.putDouble("longitude", location.getLongitude());
			event.putString("target",String.valueOf(mRootView.getId()));
            sendViewEvent(mReactCtx, "onMapViewDidUpdateUserLocation", event);
    		
    		// One-shot recentre. The flag is cleared first, so later fixes only update the dot and
    		// send events.
    		if(mAutoGetLocation){
    			mAutoGetLocation = false;
    			
    			LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
    			MapStatus.Builder builder = new MapStatus.Builder();
    			// The new status keeps the current zoom, so only the centre moves.
    			builder.target(latlng).zoom(mMapView.getMap().getMapStatus().zoom);
    			mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    		}
        }

    } 
	
	/**
	 * Command ids. Each must match both its entry in getCommandsMap and its case in
	 * receiveCommand.
	 */
	public static final int COMMAND_addPointAnnotation = 1;
	public static final int COMMAND_removePointAnnotation = 2;
	public static final int COMMAND_removeAllAnnotations = 3;
	public static final int COMMAND_updateCenterCoordinateView = 4;
	public static final int COMMAND_updateLocationView = 5;
	public static final int COMMAND_addMapSubView = 6;
	public static final int COMMAND_removeMapSubView = 7;
	public static final int COMMAND_setMapSubViewHidden = 8;
	public static final int COMMAND_moveCenterCoordinateTo = 9;
	public static final int COMMAND_removeAllListeners = 10;
	public static final int COMMAND_snapshotScope = 11;
	public static final int COMMAND_centerCoordinateScroll = 12;
	public static final int COMMAND_setPointAnnotationIcon = 13;
	public static final int COMMAND_fakeUserLocation = 14;
	
    /**
     * Maps JS command names to ids. JS sends the name, and receiveCommand gets the id.
     */
    @Override
    public Map<String, Integer> getCommandsMap(){
        // Built with MapBuilder.of and then extended with put for the remaining thirteen commands.
        Map<String, Integer> commands = MapBuilder.of("addPointAnnotation", 	COMMAND_addPointAnnotation);
        commands.put("removePointAnnotation", 			COMMAND_removePointAnnotation);
        commands.put("removeAllAnnotations", 			COMMAND_removeAllAnnotations);
        commands.put("updateCenterCoordinateView", 		COMMAND_updateCenterCoordinateView);
        // The JS name carries an "Android" suffix but maps to the same id 5 that receiveCommand
        // handles as updateLocationView.
        commands.put("updateLocationViewAndroid", 		COMMAND_updateLocationView);
        commands.put("addMapSubView", 					COMMAND_addMapSubView);
        commands.put("removeMapSubView", 				COMMAND_removeMapSubView);
        commands.put("setMapSubViewHidden", 			COMMAND_setMapSubViewHidden);
        commands.put("moveCenterCoordinateTo", 			COMMAND_moveCenterCoordinateTo);
        commands.put("removeAllListeners", 				COMMAND_removeAllListeners);
        commands.put("snapshotScope", 					COMMAND_snapshotScope);
        commands.put("centerCoordinateScroll", 			COMMAND_centerCoordinateScroll);
        commands.put("setPointAnnotationIcon", 			COMMAND_setPointAnnotationIcon);
        commands.put("fakeUserLocation", 				COMMAND_fakeUserLocation);
        return commands;
    }

    /**
     * Decodes positional arguments by index. Each slot is read only when its ReadableType matches,
     * otherwise the default on its line is kept. The root argument is not used; every command
     * works on the latest view's fields.
     */
    @Override
    public void receiveCommand(FrameLayout root, int commandId, ReadableArray args) {
        // An id not listed below matches no case and is ignored.
        switch (commandId) {
            case COMMAND_addPointAnnotation:
                // Layout: 0 latitude, 1 longitude, 2 canShowCallout, 3 canFixedPosition, 4 scale,
                // 5 preName, 6 postName, 7 tag, 8 iconPath. The guard checks only that the array
                // is non-empty.
                if(args != null && args.size()>0){
	                // A non-numeric slot leaves the coordinate at 0.
	                double latitude = 0;	//0
	                if(args.getType(0) == ReadableType.Number){
	                	latitude = args.getDouble(0);
	                }
	                double longitude = 0;	//1
	                if(args.getType(1) == ReadableType.Number){
	                	longitude = args.getDouble(1);
	                }
	                boolean canShowCallout = false;	//2  默认:false
	                if(args.getType(2) == ReadableType.Boolean){
	                	canShowCallout = args.getBoolean(2);
	                }
	                boolean canFixedPosition = false;	//3  默认:false
	                if(args.getType(3) == ReadableType.Boolean){
	                	canFixedPosition = args.getBoolean(3);
	                }
	                double markerScale = 0.1;	//4  默认:0.1
	                if(args.getType(4) == ReadableType.Number){
	                	markerScale = args.getDouble(4);
	                }
	                // A non-string slot, such as a JS null, leaves the name null.
	                String preName = null;	//5  默认:空
	                if(args.getType(5) == ReadableType.String){
	                	preName = args.getString(5);
	                }
	                String postName = null;	//6  默认:空
	                if(args.getType(6) == ReadableType.String){
	                	postName = args.getString(6);
	                }
	                // The tag is passed on to the marker. Marker taps read "tag" back from the
	                // marker's extra info.
	                String tag = null;	//7  默认:空
	                if(args.getType(7) == ReadableType.String){
	                	tag = args.getString(7);
	                }
	                // When iconPath is a string it is passed in place of preName, so iconPath
	                // takes precedence over preName.
	                String iconPath = null;	//8  默认:空
	                if(args.getType(8) == ReadableType.String){
	                	iconPath = args.getString(8);
	                }
	                
					//android
					mTTMapView.addPointAnnotation(latitude,longitude,canShowCallout,canFixedPosition,1,
													 iconPath != null ? iconPath : preName,postName,null,tag,null);
                }
                break;
            // Arg 0 is the handle from onDidSelectAnnotationView. A fractional number is truncated
            // by the int cast, for example 7.9 becomes 7.
            case COMMAND_removePointAnnotation:
            	
            	if(args != null && args.size()>0){
            		int handle = 0;
            		if(args.getType(0) == ReadableType.Number){
            			handle = (int) args.getDouble(0);
            		}
            		
            		mTTMapView.removeAnnotation(handle);
            	}
            	
                break;
            // Takes no arguments and clears every annotation through TTMapView.
            case COMMAND_removeAllAnnotations:
            	
            	mTTMapView.removeAllAnnotation();
            	
            	break;
            // Layout: 0 width, 1 height, 2 alpha, 3 icon file path. A decodable icon is shown at
            // width by height px, otherwise the default pin is shown at its natural size.
            case COMMAND_updateCenterCoordinateView: //更新中心坐标视图
            	
            	if(args != null && args.size()>0){
            		double width = 30;	//0  默认:30
    	            if(args.getType(0) == ReadableType.Number){
    	            	width = args.getDouble(0);
    	            }
    	            double height = 30;	//1  默认:30
    	            if(args.getType(1) == ReadableType.Number){
    	            	height = args.getDouble(1);
    	            }
    	            // If alpha is not given, 0 is applied and the pin becomes fully transparent.
    	            double alpha = 0;	//2  默认:0
    	            if(args.getType(2) == ReadableType.Number){
    	            	alpha = args.getDouble(2);
    	            }
    	            String iconPath = null;	//3  默认:空
    	            if(args.getType(3) == ReadableType.String){
    	            	iconPath = args.getString(3);
    	            }
    	            
    	            //update alpha
    	            mCenterView.setAlpha((float)alpha);
    	            
    	            // A null or empty path skips decoding, and the default pin is used.
    	            boolean hasIcon = iconPath != null && !iconPath.isEmpty();
    	            
    	            Bitmap bmp = null;
    	            if(hasIcon){ //update icon
    	            	// decodeFile returns null when the file is missing or not an image, which
    	            	// also selects the default pin.
    	            	bmp = BitmapFactory.decodeFile(iconPath);
    	            }
    	            
    	            FrameLayout.LayoutParams centerParams;
    	            if(bmp != null){
    	            	mCenterView.setImageBitmap(bmp);
    	            	
    	            	// Example: width 40 and height 50 give a 40x50 px pin with bottomMargin
    	            	// 50, lifting it by its own height so its bottom sits on the centre line.
    	            	// The int cast truncates fractions.
    	            	centerParams = new FrameLayout.LayoutParams((int)width,(int)height);
    	                centerParams.bottomMargin = (int)height;
    	            }else{ //no icon or not decodable: default pin
    	            	mCenterView.setImageResource(R.drawable.baidu_pin_red);
    	            	
    	            	// The default branch restores the creation-time layout: wrap content with
    	            	// a 30 px lift.
    	            	centerParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	                centerParams.bottomMargin = 30;
    	            }
    	            
    	            // New LayoutParams are built on each call, so gravity has to be set again to
    	            // keep the pin centred.
    	            centerParams.gravity = Gravity.CENTER;
    	            mCenterView.setLayoutParams(centerParams);
            	}
            	
            	break;
            // Layout: 0 show flag, 1 stroke colour, 2 fill colour, 3 image URL, 4 fillToWindow, 5
            // mode. The colours are cast to long, and the call passes the fill colour before the
            // stroke colour.
            case COMMAND_updateLocationView:
            	if(args != null && args.size()>0){
            		boolean canShowLocationView = true;	//0  默认:true
	                if(args.getType(0) == ReadableType.Boolean){
	                	canShowLocationView = args.getBoolean(0);
	                }
	                // The default stroke colour is 30 and the default fill colour is 0.
	                long accuracyCircleStrokeColor = 30;	//1  默认:30
		            if(args.getType(1) == ReadableType.Number){
		            	accuracyCircleStrokeColor = (long)args.getDouble(1);
		            }
		            long accuracyCircleFillColor = 0;	//2  默认:0
		            if(args.getType(2) == ReadableType.Number){
		            	accuracyCircleFillColor = (long)args.getDouble(2);
		            }
		            String locationViewImgURL  = null;	//3  默认:空
	                if(args.getType(3) == ReadableType.String){
	                	locationViewImgURL = args.getString(3);
	                }
	                boolean fillToWindow = false;	//4  默认:false
	                if(args.getType(4) == ReadableType.Boolean){
	                	fillToWindow = args.getBoolean(4);
	                }
	    			// Fractional modes are truncated by the int cast.
	    			int mode = 0;	//5  默认:0
	                if(args.getType(5) == ReadableType.Number){
	                	mode = (int) args.getDouble(5);
	                }
	                
	                //android
	                mTTMapView.updateLocationView(canShowLocationView,accuracyCircleFillColor,accuracyCircleStrokeColor,
					 			fillToWindow,locationViewImgURL,mode);
            	}
            	
            	break;
            // Layout: 0 alpha, 1 width, 2 height, 3 zIndex, 4 background colour, 5 background
            // image URL, 6 JSON array string, 7 compactType, 8 direction, 9 weight, 10 markerId.
            case COMMAND_addMapSubView:
            	if(args != null && args.size()>0){
            		double alpha = 0;	//0  默认:0
	                if(args.getType(0) == ReadableType.Number){
	                	alpha = args.getDouble(0);
	                }
	                // Width defaults to 30 while height defaults to 0.
	                double width = 30;	//1  默认:30
		            if(args.getType(1) == ReadableType.Number){
		            	width = args.getDouble(1);
		            }
		            double height = 0;	//2  默认:0
				    if(args.getType(2) == ReadableType.Number){
				    	height = args.getDouble(2);
				    }
				    double zIndex = 0;	//3  默认:0
	                if(args.getType(3) == ReadableType.Number){
	                	zIndex = args.getDouble(3);
	                }
	                String bkColor = null;	//4  默认:空
	                if(args.getType(4) == ReadableType.String){
	                	bkColor = args.getString(4);
	                }
	                String bkImgURL = null;	//5  默认:空
	                if(args.getType(5) == ReadableType.String){
	                	bkImgURL = args.getString(5);
	                }
	                String jsonArrayString = null;	//6  默认:空
	                if(args.getType(6) == ReadableType.String){
	                	jsonArrayString = args.getString(6);
	                }
	                double compactType = 0;	//7  默认:0
	                if(args.getType(7) == ReadableType.Number){
	                	compactType = args.getDouble(7);
	                }
	                long direction = 0;	//8  默认:0
	                if(args.getType(8) == ReadableType.Number){
	                	direction = (long) args.getDouble(8);
	                }
	                double weight = 0;	//9  默认:0.0
	                if(args.getType(9) == ReadableType.Number){
	                	weight = args.getDouble(9);
	                }
	                String markerId = null;	//10  默认:空
	                if(args.getType(10) == ReadableType.String){
	                	markerId = args.getString(10);
	                }
	                
	                // alpha, width, height, zIndex and compactType are truncated to int, so 12.7
	                // becomes 12. Direction is already a long and weight is cast to float.
	                mTTMapView.addMapSubView(mRootView, (int)alpha, (int)width, (int)height, (int)zIndex, bkColor, bkImgURL, jsonArrayString, (int)compactType, direction, (float)weight, markerId);
            	}
            	
            	break;
            // Unlike the other commands, this one requires arg 0 to be a number and otherwise does
            // nothing.
            case COMMAND_removeMapSubView:
                if(args != null && args.size()>0 && args.getType(0) == ReadableType.Number){
                	int index = (int)args.getDouble(0);
                	
                	mTTMapView.removeMapSubView(mRootView, index);
                }
                break;
            // Arg 0 is a numeric type (default 0) and arg 1 the hidden flag (default false). Both
            // go to TTMapView.
            case COMMAND_setMapSubViewHidden:
            	if(args != null && args.size()>0){
            		int type = 0;	// 默认:0
	                if(args.getType(0) == ReadableType.Number){
	                	type = (int)args.getDouble(0);
	                }
	                boolean hidden = false;	// 默认:false
	                if(args.getType(1) == ReadableType.Boolean){
	                	hidden = args.getBoolean(1);
	                }
	                
	                mTTMapView.setMapSubViewHidden(type, hidden);
            	}
            	
                break;
            // Arg 0 is latitude and arg 1 longitude, each defaulting to 0 when not numeric.
            case COMMAND_moveCenterCoordinateTo://android move
            	
            	if(args != null && args.size()>0){
            		double from_latitude = 0;	//0  默认:0
            		if(args.getType(0) == ReadableType.Number){
            			from_latitude = args.getDouble(0);
            		}
            		double from_longitude = 0;	//1  默认:0
            		if(args.getType(1) == ReadableType.Number){
            			from_longitude = args.getDouble(1);
            		}
            		mTTMapView.moveCenterCoordinateTo(from_latitude, from_longitude);
            	}
            	
            	break;
            // Accepted as a command but only logged. No listener is removed.
            case COMMAND_removeAllListeners:
            	Log.i(TAG, "COMMAND_removeAllListeners is call");
            	break;
            // JS sends width, height, pan_x, pan_y, but TTMapView receives them as pan_x, pan_y,
            // width, height.
            case COMMAND_snapshotScope:
            	
            	if(args != null && args.size()>0){
            		int width = 0;
            		if(args.getType(0) == ReadableType.Number){
            			width = (int) args.getDouble(0);
            		}
            		int height = 0;
            		if(args.getType(1) == ReadableType.Number){
            			height = (int) args.getDouble(1);
            		}
            		// Each value defaults to 0 and is truncated to int.
            		int pan_x = 0;
            		if(args.getType(2) == ReadableType.Number){
            			pan_x = (int) args.getDouble(2);
            		}
            		int pan_y = 0;
            		if(args.getType(3) == ReadableType.Number){
            			pan_y = (int) args.getDouble(3);
            		}
            		
            		mTTMapView.snapshotScope(pan_x,pan_y,width,height);
            	}
            	
            	break;
            // Layout: 0 x offset, 1 y offset, 2 duration. Each is truncated to int and defaults to
            // 0.
            case COMMAND_centerCoordinateScroll:
            	
            	if(args != null && args.size()>0){
            		int offset_x = 0;
            		if(args.getType(0) == ReadableType.Number){
            			offset_x = (int) args.getDouble(0);
            		}
            		int offset_y = 0;
            		if(args.getType(1) == ReadableType.Number){
            			offset_y = (int) args.getDouble(1);
            		}
            		int duration = 0;
            		if(args.getType(2) == ReadableType.Number){
            			duration = (int) args.getDouble(2);
            		}
            		
            		mTTMapView.centerCoordinateScroll(offset_x,offset_y,duration);
            	}
            	
            	break;
            // Layout: 0 handle, 1 icon name. A non-numeric handle gives 0, which is passed on as
            // is.
            case COMMAND_setPointAnnotationIcon:
            	if(args != null && args.size()>0){
	                
            		int handle = 0;	//0  默认:0
	                if(args.getType(0) == ReadableType.Number){
	                	handle = (int)args.getDouble(0);
	                }
            		// The name goes to TTMapView with a null third argument.
            		String preName = null;	//1  默认:空
	                if(args.getType(1) == ReadableType.String){
	                	preName = args.getString(1);
	                }
	                
					//android
					mTTMapView.setPointAnnotationIcon(handle,preName,null);
                }
            	
            	break;
            // Layout: 0 latitude, 1 longitude, each defaulting to 0. They are passed with a null
            // third argument.
            case COMMAND_fakeUserLocation:
            	
            	if(args != null && args.size()>0){
            		double leftTopLatitude = 0;
            		if(args.getType(0) == ReadableType.Number){
            			leftTopLatitude = args.getDouble(0);
            		}
            		double leftTopLongitude = 0;
            		if(args.getType(1) == ReadableType.Number){
            			leftTopLongitude = args.getDouble(1);
            		}
            		mTTMapView.fakeUserLocation(leftTopLatitude,leftTopLongitude,null);
            	}
            	
            	break;
        }
    }



	@Override
	public String getName() {
		// The component name that JS uses to render this view.
		return "TTBaiduMapView";
	}
    
    @Override
    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        // Registers every event name as a bubbling event whose JS prop has the same name. Each
        // name that sendViewEvent emits in this class is listed here, and a name not listed would
        // not reach JS props.
        return MapBuilder.<String, Object>builder()
            .put(
                "onAddPointAnnotation",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of(
                        "bubbled", "onAddPointAnnotation")))
            .put(
            	"onRemovePointAnnotation",
            	MapBuilder.of(
            		"phasedRegistrationNames",
            		MapBuilder.of(
            			"bubbled", "onRemovePointAnnotation")))
            .put(
            	"onRemoveAllAnnotations",
            	MapBuilder.of(
            		"phasedRegistrationNames",
            		MapBuilder.of(
            			"bubbled", "onRemoveAllAnnotations")))
            .put(
            	"onAddSubView",
            	MapBuilder.of(
            		"phasedRegistrationNames",
            		MapBuilder.of(
            			"bubbled", "onAddSubView")))
            .put(
            	"onRemoveSubView",
            	MapBuilder.of(
            		"phasedRegistrationNames",
            		MapBuilder.of(
            			"bubbled", "onRemoveSubView")))
            .put(
            	"onSetSubViewHidden",
            	MapBuilder.of(
            		"phasedRegistrationNames",
            		MapBuilder.of(
            			"bubbled", "onSetSubViewHidden")))
             .put(
             	"onMapViewLongClick",
                 MapBuilder.of(
                     "phasedRegistrationNames",
                     MapBuilder.of(
                     		"bubbled", "onMapViewLongClick")))
             .put(
             	"onMapSubViewClicked",
                 MapBuilder.of(
                     "phasedRegistrationNames",
                     MapBuilder.of(
                     		"bubbled", "onMapSubViewClicked")))
             .put(
             	"onMapSubViewDoubleClick",
                 MapBuilder.of(
                     "phasedRegistrationNames",
                     MapBuilder.of(
                     		"bubbled", "onMapSubViewDoubleClick")))
             .put(
             	"onMapSubViewLongClick",
                 MapBuilder.of(
                     "phasedRegistrationNames",
                     MapBuilder.of(
                     		"bubbled", "onMapSubViewLongClick")))
             .put(
                "onMapViewDidFinishLoading",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of(
                    		"bubbled", "onMapViewDidFinishLoading")))
            .put(
                "onMapViewClickedMapBlank",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of(
                    		"bubbled", "onMapViewClickedMapBlank")))
            .put(
                "onMapViewDoubleClick",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of(
                    		"bubbled", "onMapViewDoubleClick")))
             .put(
             	"onMapViewRegionWillChangeAnimated",
                 MapBuilder.of(
                     "phasedRegistrationNames",
                     MapBuilder.of(
                     		"bubbled", "onMapViewRegionWillChangeAnimated")))
            .put(
                "onMapViewRegionDidChangeAnimated",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of(
                    		"bubbled", "onMapViewRegionDidChangeAnimated")))
            .put(
               "onDidSelectAnnotationView",
               MapBuilder.of(
                   "phasedRegistrationNames",
                   MapBuilder.of(
                   		"bubbled", "onDidSelectAnnotationView")))
           .put(
               "onDidMoveAnnotationView",
               MapBuilder.of(
                   "phasedRegistrationNames",
                   MapBuilder.of(
                   		"bubbled", "onDidMoveAnnotationView")))
            .put(
               "onMapViewWillStartLocatingUser",
               MapBuilder.of(
                   "phasedRegistrationNames",
                   MapBuilder.of(
                   		"bubbled", "onMapViewWillStartLocatingUser")))
           .put(
              "onMapViewDidUpdateUserLocation",
              MapBuilder.of(
                  "phasedRegistrationNames",
                  MapBuilder.of(
                  		"bubbled", "onMapViewDidUpdateUserLocation")))
           .put(
             "onMapViewDidFailToLocateUser",
             MapBuilder.of(
                 "phasedRegistrationNames",
                 MapBuilder.of(
                 		"bubbled", "onMapViewDidFailToLocateUser")))
            .put(
                "onMapSnapshotScopeFinish",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of(
                    		"bubbled", "onMapSnapshotScopeFinish")))
		   .put(
		      "onMapSetPointAnnotationIcon",
		      MapBuilder.of(
		         "phasedRegistrationNames",
		         MapBuilder.of(
		           "bubbled", "onMapSetPointAnnotationIcon")))
            .build();
    }
}
