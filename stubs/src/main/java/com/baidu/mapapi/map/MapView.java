// Stand-in for the Baidu map SDK's MapView (not served; the real one renders Baidu's map tiles). A plain
// Android view: no tiles are served, so it draws the map in one colour for its type (normal, satellite,
// blank), then the markers' icons and the user's location with its accuracy circle where the map's
// projection puts them. Touches become the map's clicks, double clicks (zooming in when zoom gestures are
// on), long clicks, marker clicks and marker drags (long press on a draggable marker, then move), and
// scrolls (when scroll gestures are on). Its first layout with a size is the map having loaded.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
    private static final int NORMAL_COLOR = 0xFFF2EFE9;
    private static final int SATELLITE_COLOR = 0xFF3B5B3F;
    private static final int BLANK_COLOR = Color.WHITE;
    private static final int MARKER_COLOR = 0xFFE53935;
    private static final int LOCATION_COLOR = 0xFF1E88E5;
    private static final int LOCATION_FILL_COLOR = 0x331E88E5;

    private final BaiduMap map;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean loaded;
    private boolean scrolling;
    private Marker dragged;
    boolean zoomControls = true;
    boolean scaleControl = true;
    LogoPosition logoPosition = LogoPosition.logoPostionleftBottom;

    public MapView(Context context) {
        super(context);
        BitmapDescriptorFactory.context = context.getApplicationContext();
        map = new BaiduMap(this);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                map.tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                map.doubleTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                dragged = map.longPress(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent from, MotionEvent e, float dx, float dy) {
                if (map.getUiSettings().scrollGestures) {
                    map.scroll(dx, dy, !scrolling);
                    scrolling = true;
                }
                return true;
            }
        });
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * The flag is only stored: this view draws no zoom controls, scale bar or logo, where the
     * SDK's map view shows them.
     */
    public void showZoomControls(boolean show) {
        zoomControls = show;
    }

    public void showScaleControl(boolean show) {
        scaleControl = show;
    }

    public void setLogoPosition(LogoPosition position) {
        logoPosition = position;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!loaded && w > 0 && h > 0) {
            loaded = true;
            map.loaded();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (dragged != null) {
            map.drag(dragged, event.getX(), event.getY(), up);
            if (up) {
                dragged = null;
            }
            return true;
        }
        gestures.onTouchEvent(event);
        if (up && scrolling) {
            scrolling = false;
            map.scrollEnd();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.mapType == 1 ? NORMAL_COLOR : map.mapType == 2 ? SATELLITE_COLOR : BLANK_COLOR);
        for (Marker marker : map.markers) {
            PointF at = map.toScreen(marker.position);
            paint.setColor(MARKER_COLOR);
            paint.setAlpha((int) (marker.alpha * 255));
            if (marker.icon != null) {
                Bitmap icon = marker.icon.bitmap;
                canvas.drawBitmap(icon, at.x - icon.getWidth() / 2f, at.y - icon.getHeight(), paint);
            } else {
                canvas.drawCircle(at.x, at.y, 8, paint);
            }
        }
        MyLocationData location = map.myLocationData;
        if (map.myLocationEnabled && location != null) {
            MyLocationConfiguration shown = map.myLocationConfiguration;
            PointF at = map.toScreen(location.location);
            float radius = location.accuracy / map.metersPerPixel(location.location.latitude);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(shown != null ? shown.accuracyCircleFillColor : LOCATION_FILL_COLOR);
            canvas.drawCircle(at.x, at.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(shown != null ? shown.accuracyCircleStrokeColor : LOCATION_COLOR);
            canvas.drawCircle(at.x, at.y, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            if (shown != null && shown.customMarker != null) {
                Bitmap icon = shown.customMarker.bitmap;
                canvas.drawBitmap(icon, at.x - icon.getWidth() / 2f, at.y - icon.getHeight() / 2f, null);
            } else {
                paint.setColor(LOCATION_COLOR);
                canvas.drawCircle(at.x, at.y, 6, paint);
            }
        }
    }

    /** The view drawn into a bitmap and cut to rect (the whole view when null), or null when that leaves nothing. */
    Bitmap snapshot(Rect rect) {
        Rect scope = new Rect(0, 0, getWidth(), getHeight());
        if (scope.isEmpty() || (rect != null && !scope.intersect(rect))) {
            return null;
        }
        Bitmap whole = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(whole));
        return Bitmap.createBitmap(whole, scope.left, scope.top, scope.width(), scope.height());
    }
}
