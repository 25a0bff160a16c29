/*
 * Wraps a map view for a React Native screen: the public methods add, re-icon and remove point
 * markers and overlay buttons, set up the location layer, move the camera and take snapshots. Each
 * outcome goes back to JavaScript as an event addressed to the root view's id. Markers and buttons
 * draw their integer handles from one counter. Each handle is returned to the caller at once,
 * while the view work is queued onto the UI thread. When that work runs, the handle becomes the
 * key in mOverlayItems or mMapSubViews, which is how later update and remove calls find the
 * object.
 */
package com.renrovex.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.renrovex.fatboy.R;
import com.renrovex.react.TTBaiduMapUtility;
import com.renrovex.tools.InnerTools;
import com.renrovex.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Not a View itself: it holds the map, activity, React context and root layout handed in by its
 * owner, and does all of its work through them.
 */
public class TTMapView {

    private static final String TAG = LogUtil.makeLogTag(TTMapView.class);

    private MapView mMapView;
    private Activity mActivity;
    private FrameLayout mRootView;
    private ThemedReactContext mReactCtx;
    /**
     * Shared by every icon redraw; resetPaint restores exactly these flags after clearing the rest
     * of its state.
     */
    private Paint mPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Drawable drawable = null;
    /**
     * Last handle issued. Because it starts at 0 and is pre-incremented, the first handle is 1, so
     * any handle of 0 or less can never be valid.
     */
    private int mId = 0;
    /**
     * Handle to marker, filled on the UI thread just before onAddPointAnnotation is sent, so the
     * lookup works only from that event onward.
     */
    private Map<Integer, Marker> mOverlayItems = new HashMap<Integer, Marker>();
    /**
     * Handle to overlay button, filled on the UI thread when the button is attached to its root
     * layout.
     */
    private Map<Integer, Button> mMapSubViews = new HashMap<>();

    public TTMapView(Activity activity, MapView mapView, ThemedReactContext ctx, FrameLayout mRootView) {
        this.mMapView = mapView;
        this.mActivity = activity;
        this.mReactCtx = ctx;
        this.mRootView = mRootView;
    }

    /**
     * Created lazily on first use, then pointed at each new target bitmap with setBitmap instead
     * of being rebuilt.
     */
    private Canvas mCanvas;

    /**
     * Always dispatches through mReactCtx, whatever context is passed, and targets mRootView's id
     * so the JS component that owns the root view receives the event.
     */
    private void sendViewEvent(ReactContext ctx, String eventName, WritableMap map) {
        mReactCtx.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(), eventName, map);
    }

    /**
     * Marker and sub-view handles come from this one counter, so a handle is unique across both
     * tables, for example marker 1, button 2, marker 3.
     */
    private int getHandleId() {
        return ++mId;
    }

    /**
     * Resolves the icon, builds marker options and hands them to addOverlayItem. The returned
     * handle exists before the marker does; the marker is created later on the UI thread.
     */
    public int addPointAnnotation(double latitude, double longitude, boolean animateDrop, boolean draggable, double alpha, String iconPath, String text, String title, final String tag, ReadableMap options) {
        BitmapDescriptor icon = null;
        Bitmap bitmap = null;
        Bitmap newBitmap = null;
        if (iconPath != null) {
            // A value containing a slash is treated as a file path and decoded into a bitmap;
            // anything else is treated as a drawable resource name in the app package.
            if (iconPath.contains("/")) {
                bitmap = BitmapFactory.decodeFile(iconPath);
            } else {
                icon = BitmapDescriptorFactory.fromResource(mActivity.getResources().getIdentifier(iconPath, "drawable", mActivity.getPackageName()));
            }
        }
        // Only the file-path branch gets here. It copies the decoded image into a fresh ARGB_8888
        // bitmap with the requested alpha baked into the pixels.
        if (bitmap != null && icon == null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Same size as the source, so the two rects in drawBitmap below match and the draw is
            // a one-to-one copy rather than a scale.
            newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (mCanvas == null) {
                mCanvas = new Canvas(newBitmap);
            } else {
                mCanvas.setBitmap(newBitmap);
            }
            resetPaint();
            // Maps alpha from 0..1 to 0..255. The cast truncates, so 0.5 gives 127.
            mPaint.setAlpha((int) (alpha * 255));
            // Clears the reused canvas's target to fully transparent so the alpha draw composites
            // over nothing.
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, width, height), mPaint);
            // The source is no longer needed once its pixels have been copied into newBitmap.
            bitmap.recycle();
        }
        if (icon == null) {
            // newBitmap is null when iconPath was null or the file could not be decoded, so the
            // default marker drawable is used instead.
            if (newBitmap == null) {
                // 上面资源创建失败, 后面 newBitmap也会创建失败, 加入默认资源兜底
                icon = BitmapDescriptorFactory.fromResource(mActivity.getResources().getIdentifier("baidu_icon_gcoding", "drawable", mActivity.getPackageName()));
            } else {
                icon = BitmapDescriptorFactory.fromBitmap(newBitmap);
                newBitmap.recycle();
            }
        }
        LatLng ll = new LatLng(latitude, longitude);
        int aninaHandle;
        // The two branches build the same options, except that animateDrop adds the grow
        // animation.
        if (animateDrop) {
            aninaHandle = addOverlayItem(new MarkerOptions()
                    .position(ll)
                    .icon(icon)
                    .title(text)
                    .draggable(draggable)
                    .alpha((float) alpha)
                    .animateType(MarkerOptions.MarkerAnimateType.grow), latitude, longitude, tag);
        } else {
            aninaHandle = addOverlayItem(new MarkerOptions()
                    .position(ll)
                    .icon(icon)
                    .title(text)
                    .draggable(draggable)
                    .alpha((float) alpha), latitude, longitude, tag);
        }
        Log.i(TAG, " LBTJNI_MAPINFO addAnnotation iAninaHandle= " + aninaHandle);
        return aninaHandle;
    }

    /**
     * Paint.reset also clears the flags, so they are set again to match the field's initial flags.
     */
    private void resetPaint() {
        if (mPaint == null) return;
        mPaint.reset();
        mPaint.setFlags(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Allocates the handle on the calling thread and returns it at once. Creating the marker takes
     * two hops, first to the UI thread and then onto the map view's message queue, so the marker
     * appears only after both have run.
     */
    private int addOverlayItem(OverlayOptions overlayOptions, final double latitude, final double longitude, final String tag) {

        final int id = getHandleId();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mMapView != null) {
                            Marker marker = (Marker) mMapView.getMap().addOverlay(overlayOptions);
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", id);
                            bundle.putString("tag", tag);
                            // Stores the handle and tag on the marker itself;
                            // setPointAnnotationIcon reads the tag back from here.
                            marker.setExtraInfo(bundle);
                            // The marker is stored before the event is sent, so JS code that
                            // reacts to onAddPointAnnotation can already use the handle.
                            mOverlayItems.put(id, marker);
                            onAddPointAnnotationCallBack(id, latitude, longitude);
                        } else {
                            Log.e(TAG, "addOverlayItem mBaiduMap is null");
                        }
                    }
                });
            }
        });

        return id;
    }

    private void onAddPointAnnotationCallBack(int iAnnotationHandle, double latitude, double longitude) {
        WritableMap event = Arguments.createMap();
        event.putInt("handle", iAnnotationHandle);
        event.putDouble("latitude", latitude);
        event.putDouble("longitude", longitude);
        mReactCtx.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(), "onAddPointAnnotation", event);
    }

    public void removeAnnotation(final int annotationHandle) {
        Log.e(TAG, " removeAnnotation annotationHandle= " + annotationHandle);
        // Handles of 0 or less are rejected on the calling thread without touching the UI thread,
        // since getHandleId never issues them.
        if (annotationHandle <= 0) {
            onRemovePointAnnotationCallBack(false,"非法句柄", annotationHandle);
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Marker maker = mOverlayItems.get(annotationHandle);
                // The entry is removed before the null check, so a handle that fails here is still
                // cleared from the table.
                mOverlayItems.remove(annotationHandle);
                if (mMapView == null || maker == null) {
                    onRemovePointAnnotationCallBack(false,"地图句柄为空",annotationHandle);
                    return;
                }
                maker.remove();
                onRemovePointAnnotationCallBack(true,"成功", annotationHandle);
            }
        });
    }

    private void onRemovePointAnnotationCallBack(boolean result, String errMsg, int iAnnotationHandle) {
        WritableMap event = Arguments.createMap();
        event.putInt("handle", iAnnotationHandle);
        event.putBoolean("result", result);
        event.putString("errMsg", errMsg);
        mReactCtx.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(), "onRemovePointAnnotation", event);
    }

    public void removeAllAnnotation() {
        Log.d(TAG, "removeAllAnnotation");
        // Clears every overlay on the map in one call, then reports success without any condition.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapView.getMap().clear();
                onRemoveAllAnnotationsCallBack(true, "成功");
            }
        });
    }

    private void onRemoveAllAnnotationsCallBack(boolean result, String errMsg) {
        WritableMap event = Arguments.createMap();
        event.putBoolean("result", result);
        event.putString("errMsg", errMsg);
        mReactCtx.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(), "onRemoveAllAnnotations", event);
    }

    public void updateLocationView(boolean showsScale, long fillColor, long strokeColor, boolean isShowLight, String imgUrl, int iLocationMode) {
        // Mode code 1 selects compass, 2 selects following, and any other value keeps normal.
        MyLocationConfiguration.LocationMode mode = MyLocationConfiguration.LocationMode.NORMAL;
        if (iLocationMode == 1)
            mode = MyLocationConfiguration.LocationMode.COMPASS;
        if (iLocationMode == 2)
            mode = MyLocationConfiguration.LocationMode.FOLLOWING;
        // With showsScale off, both colours become 0x00FFFFFF, which has alpha 0, so the accuracy
        // circle is drawn fully transparent.
        if (!showsScale) {
            fillColor = 0x00FFFFFF;
            strokeColor = 0x00FFFFFF;
        }

        BitmapDescriptor icondd = null;
        // A non-empty imgUrl is loaded as a file path. A null or empty imgUrl leaves the icon
        // null.
        if (imgUrl != null && !imgUrl.isEmpty()) {
            icondd = BitmapDescriptorFactory.fromPath(imgUrl);
        }
        // Used only when a path was given but failed to load; it then falls back to the bundled
        // centre-point drawable.
        if (icondd == null && imgUrl != null && !imgUrl.equals("")) {
            icondd = BitmapDescriptorFactory.fromResource(R.drawable.baidu_icon_center_point);
        }

        // The long-to-int casts keep the low 32 bits, so an ARGB value such as 0xFF0000FF becomes
        // the negative int form that Android colours use.
        mMapView.getMap().setMyLocationConfigeration(new MyLocationConfiguration(mode, isShowLight, icondd, (int) fillColor, (int) strokeColor));
    }

    /**
     * Builds a button on the UI thread with a two-state background and places it in rootView by
     * margins. It returns a handle from the shared counter before the button exists.
     */
    public int addMapSubView(FrameLayout rootView, int left, int top, int width, int height, String defaultImg, String selectImg, String title, int titleIndex, long color, float alpha, final String tag) {

        final int subViewId = getHandleId();

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button btn = new Button(mActivity);
                btn.setWidth(width);
                btn.setHeight(height);
                btn.setOnClickListener(mViewClickListener);
                btn.setOnLongClickListener(mViewLongClickListener);
                btn.setText(title);
                btn.setTextSize(titleIndex);
                btn.setTextColor((int) color);
                // The handle stored as the tag is how both click listeners recover which button
                // fired; they cast it back to int.
                btn.setTag(subViewId);
                btn.setPadding(0, 0, 0, 0);
                // A black background stays in place unless both state icons load further down.
                btn.setBackgroundColor(Color.BLACK);
                StateListDrawable drawable = new StateListDrawable();
                Drawable defaultIcon = Drawable.createFromPath(defaultImg);
                Drawable selectedIcon = Drawable.createFromPath(selectImg);
                if (selectedIcon == null) {
                    selectedIcon = defaultIcon;
                }
                drawable.setAlpha((int) (alpha * 255));
                // A StateListDrawable uses the first state that matches. The empty state set
                // matches everything, so the pressed entry has to be added before it.
                drawable.addState(new int[]{android.R.attr.state_pressed},selectedIcon);
                drawable.addState(new int[] {}, defaultIcon);

                // Since selectedIcon falls back to defaultIcon, this in effect depends on the
                // default image loading.
                if (defaultIcon != null && selectedIcon != null)
                    btn.setBackgroundDrawable(drawable);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                // Once rootView has been laid out, a button that would overflow its right edge is
                // pinned against it. For example, with right 1080, left 1000 and width 200,
                // leftMargin becomes 880.
                if (rootView.getRight() > 0 && left + width > rootView.getRight()) {
                    params.leftMargin = rootView.getRight() - width;
                } else {
                    params.leftMargin = left;
                }
                params.topMargin = top;
                rootView.addView(btn, params);
                mMapSubViews.put(subViewId, btn);
                onAddSubViewCallBack(true, "成功", subViewId, tag);
            }
        });

        return subViewId;
    }

    /**
     * Only the handle and tag are put in the event; result and errMsg are not sent.
     */
    private void onAddSubViewCallBack(boolean result, String errMsg, int iSubViewHandle, String tag) {
        WritableMap event = Arguments.createMap();
        event.putInt("handle", iSubViewHandle);
        event.putString("tag", tag);
        mReactCtx.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(), "onAddSubView", event);
    }

    /**
     * No event is sent, and an id that is not in the table is ignored.
     */
    public void removeMapSubView(final FrameLayout rootView, final int subViewId) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button target = mMapSubViews.get(subViewId);
                if (target != null) {
                    rootView.removeView(target);
                    mMapSubViews.remove(subViewId);
                }
            }
        });
    }

    /**
     * True means no first click is waiting for a possible second one.
     */
    private boolean waitDouble = true;
    /**
     * Tells single clicks from double clicks. A first click clears the flag and starts a thread
     * that sleeps 350 ms. A second click in that window sets the flag back and sends a
     * double-click, so the sleeping thread finds it true and sends nothing. For example, clicks at
     * 0 and 200 ms give one double-click, while clicks at 0 and 500 ms give two single clicks.
     */
    private View.OnClickListener mViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = (int) v.getTag();
            if (waitDouble) {
                waitDouble = false;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(350);
                            // Still false means no second click came, so a single click is
                            // reported from this background thread.
                            if (!waitDouble) {
                                waitDouble = true;
                                WritableMap event = Arguments.createMap();
                                event.putDouble("handle", id);
                                sendViewEvent(mReactCtx, "onMapSubViewClicked", event);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                waitDouble = true;
                WritableMap event = Arguments.createMap();
                event.putDouble("handle", id);
                sendViewEvent(mReactCtx, "onMapSubViewDoubleClick", event);
            }
        }
    };
    private View.OnLongClickListener mViewLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int id = (int) v.getTag();
            WritableMap event = Arguments.createMap();
            event.putDouble("handle", id);
            sendViewEvent(mReactCtx, "onMapSubViewLongClick", event);
            // Returning false leaves the event unconsumed, so the click listener can still run
            // when the press is released.
            return false;
        }
    };

    public void setMapSubViewHidden(int subViewHandle, boolean isHidden) {
        // A handle of 0 is ignored and sends no event. Unlike adding and removing, this method
        // works directly on the calling thread.
        if(subViewHandle!=0) {

            int visibility = isHidden ? View.GONE : View.VISIBLE;
            Button target = mMapSubViews.get(subViewHandle);
            if (target != null) {
                // Visibility is changed only when it differs, but the success event is sent either
                // way.
                if (target.getVisibility() != visibility) {
                    target.setVisibility(visibility);
                }
                onSetSubViewHiddenCallBack(true, "成功", subViewHandle, isHidden);
            } else {
                onSetSubViewHiddenCallBack(false, "失败,句柄未找到", subViewHandle, isHidden);
            }
        }
    }

    private void onSetSubViewHiddenCallBack(boolean result, String errMsg, int iSubViewHandle, boolean isHidden) {
        WritableMap event = Arguments.createMap();
        event.putInt("handle", iSubViewHandle);
        event.putString("errMsg", errMsg);
        event.putBoolean("result", result);
        event.putBoolean("isHidden", isHidden);
        mReactCtx.getJSModule(RCTEventEmitter.class).receiveEvent(mRootView.getId(), "onSetSubViewHidden", event);
    }

    public void moveCenterCoordinateTo(double latitude, double longitude) {
        if(mMapView!=null) {
            LatLng coor = new LatLng(latitude, longitude);
            MapStatus.Builder builder = new MapStatus.Builder();
            // Reuses the current zoom so that only the centre moves.
            builder.target(coor).zoom(mMapView.getMap().getMapStatus().zoom);
            mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
        }
    }

    public void snapshotScope(int x, int y, int width, int height) {

        if(mMapView!=null) {
            Rect rect = null;
            // When all four values are zero, null is passed instead of a rect. Otherwise, for
            // example, 10, 20, 100, 50 becomes Rect(10, 20, 110, 70).
            if (x != 0 || y != 0 || width != 0 || height != 0) {
                rect = new Rect(x, y, x + width, y + height);
            }
            mMapView.getMap().snapshotScope(rect, new BaiduMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    String sdCardPath = InnerTools.GetSDCardPath(mReactCtx);
                    File dirFile = new File(sdCardPath + "/" + mReactCtx.getPackageName() + "/cache_image");
                    if (!dirFile.exists() || !dirFile.isDirectory()) {
                        dirFile.mkdirs();
                    }
                    // The file name is fixed, so each snapshot overwrites the previous one in
                    // <sdcard path>/<package>/cache_image.
                    File file = new File(dirFile, "baidu_snapshot.png");
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        // PNG is lossless, so the quality argument of 100 has no effect on the
                        // output.
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                            out.flush();
                            out.close();
                        }
                        WritableMap event = Arguments.createMap();
                        event.putString("savePath", file.getAbsolutePath());
                        sendViewEvent(mReactCtx, "onMapSnapshotScopeFinish", event);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, " snapshotScope " + e.getMessage());
                        WritableMap event = Arguments.createMap();
                        event.putString("savePath", null);
                        sendViewEvent(mReactCtx, "onMapSnapshotScopeFinish", event);
                    }
                }
            });
        }
    }

    public void centerCoordinateScroll(int translateX, int translateY, int duration) {

        if(mMapView!=null) {
            // A duration of 0 applies the scroll at once; any other value animates it over that
            // duration.
            if(duration==0){
                mMapView.getMap().setMapStatus(MapStatusUpdateFactory.scrollBy(translateX, translateY));
            }else {
                mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.scrollBy(translateX, translateY),duration);
            }
        }
    }

    // 设置点标注的图标
    public void setPointAnnotationIcon(final int iAnnotationHandle, String icon, ReadableMap options) {

        // Checks happen on the calling thread and report an errCode on
        // onMapSetPointAnnotationIcon: -1 for a handle of 0 or less, -2 for no stored marker, -3
        // for a missing map view, and 0 for success.
        if (iAnnotationHandle <= 0) {
            // 非法句柄
            WritableMap event = Arguments.createMap();
            event.putInt("handle", iAnnotationHandle);
            event.putInt("errCode", -1); // 非法的handle
            event.putString("errMsg", "非法的handle");
            sendViewEvent(mReactCtx, "onMapSetPointAnnotationIcon", event);
            return;
        }

        final Marker maker = mOverlayItems.get(iAnnotationHandle);
        if (maker == null) {
            // 找不到句柄
            WritableMap event = Arguments.createMap();
            event.putInt("handle", iAnnotationHandle);
            event.putInt("errCode", -2); // 通过handle找不到对应的标记
            event.putString("errMsg", "找不到handle对应的标记");
            sendViewEvent(mReactCtx, "onMapSetPointAnnotationIcon", event);
            return;
        }

        // Uses the same icon pipeline as addPointAnnotation, but takes the alpha that is baked
        // into the pixels from the marker's current alpha rather than from a parameter.
        BitmapDescriptor icontemp = null;
        Bitmap bitmap = null;
        Bitmap newBitmap = null;
        if (icon != null) {
            if (icon.contains("/")) {
                bitmap = BitmapFactory.decodeFile(icon);
            } else {
                icontemp = BitmapDescriptorFactory.fromResource(mActivity.getResources().getIdentifier(icon, "drawable", mActivity.getPackageName()));
            }
        }
        if (bitmap != null && icontemp == null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (mCanvas == null) {
                mCanvas = new Canvas(newBitmap);
            } else {
                mCanvas.setBitmap(newBitmap);
            }
            resetPaint();
            mPaint.setAlpha((int) (maker.getAlpha() * 255));
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, width, height), mPaint);
            bitmap.recycle();
        }
        if (icontemp == null) {
            if (newBitmap == null) {
                icontemp = BitmapDescriptorFactory.fromResource(mActivity.getResources().getIdentifier("baidu_icon_gcoding", "drawable", mActivity.getPackageName()));// 兜底处理
            } else {
                icontemp = BitmapDescriptorFactory.fromBitmap(newBitmap);
                newBitmap.recycle();
            }
        }

        // A final copy so the UI-thread runnable can capture the descriptor that was chosen.
        final BitmapDescriptor icontemp2 = icontemp;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // maker has already been checked for null above, so only a null mMapView leads to
                // the -3 branch.
                if (mMapView != null && maker != null) {
                    maker.setIcon(icontemp2);

                    WritableMap event = Arguments.createMap();
                    event.putInt("errCode", 0);
                    event.putString("errMsg", "成功");
                    event.putInt("handle", iAnnotationHandle);
                    // Reads back the tag that addOverlayItem stored in the marker's extra bundle.
                    event.putString("tag", maker.getExtraInfo().getString("tag"));
                    sendViewEvent(mReactCtx, "onMapSetPointAnnotationIcon", event);
                    return;

                }
                // 句柄为空
                WritableMap event = Arguments.createMap();
                event.putInt("errCode", -3); // 句柄为空
                event.putString("errMsg", "句柄为空");
                event.putInt("handle", iAnnotationHandle);
                sendViewEvent(mReactCtx, "onMapSetPointAnnotationIcon", event);
            }
        });
    }

    public void fakeUserLocation(double latitude, double longitude, ReadableMap options) {
        // Feeds a synthetic fix to the location layer, using the accuracy value shared from
        // TTBaiduMapUtility, and then pans to that point with newLatLng, which leaves the zoom
        // unchanged.
        MyLocationData locData = new MyLocationData.Builder().accuracy(TTBaiduMapUtility.mCurrentAccracy).latitude(latitude).longitude(longitude).build();
        mMapView.getMap().setMyLocationData(locData);
        LatLng landLng = new LatLng(latitude, longitude);
        mMapView.getMap().animateMapStatus(MapStatusUpdateFactory.newLatLng(landLng));
    }
}
