// Stand-in for the Baidu map SDK's BaiduMap (not served; the real map is a renderer fed by Baidu's tile
// servers). It keeps the map's state in objects: type, status (centre and zoom), zoom limits, UI settings,
// markers, the user's location and how it is shown. Status changes are applied on the main thread, as the
// SDK does, and reported to the status listener; the map view's touches reach the click, marker and drag
// listeners through it. Points and pixels meet in a Web Mercator projection around the centre.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapDoubleClickListener {
        void onMapDoubleClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);

        void onMarkerDragStart(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final float ZOOM_MIN = 3;
    private static final float ZOOM_MAX = 21;
    private static final double TILE_SIZE = 256;
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137;

    final MapView view;
    final List<Marker> markers = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12);
    int mapType = 1;
    private float maxZoom = ZOOM_MAX;
    private float minZoom = ZOOM_MIN;
    boolean myLocationEnabled;
    MyLocationData myLocationData;
    MyLocationConfiguration myLocationConfiguration;

    private boolean loaded;
    // The project sets its listeners from a worker thread.
    private volatile OnMapLoadedCallback loadedCallback;
    private volatile OnMapStatusChangeListener statusListener;
    private volatile OnMapClickListener clickListener;
    private volatile OnMapDoubleClickListener doubleClickListener;
    private volatile OnMapLongClickListener longClickListener;
    private volatile OnMarkerClickListener markerClickListener;
    private volatile OnMarkerDragListener markerDragListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    /** A callback set after the map has loaded (the project sets it from a worker thread) hears it at once. */
    public synchronized void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loaded && callback != null) {
            main.post(callback::onMapLoaded);
        }
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapDoubleClickListener(OnMapDoubleClickListener listener) {
        doubleClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        view.postInvalidate();
    }

    public void setMapStatus(MapStatusUpdate update) {
        change(update, 0);
    }

    /**
     * Applied in one step on the main thread, where the SDK animates the move.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        change(update, 0);
    }

    /** The new status is reached after durationMs. */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        // Waits durationMs and then jumps to the new status, where the SDK animates the move over
        // that time.
        change(update, durationMs);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Each limit is kept within the map's own range; a maximum below the minimum is ignored. */
    public void setMaxAndMinZoomLevel(float max, float min) {
        max = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, max));
        min = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, min));
        if (max < min) {
            return;
        }
        maxZoom = max;
        minZoom = min;
        status = new MapStatus(status.target, clampZoom(status.zoom));
        view.postInvalidate();
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.postInvalidate();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        if (data != null && myLocationConfiguration != null && myLocationConfiguration.mode != MyLocationConfiguration.LocationMode.NORMAL) {
            change(MapStatusUpdateFactory.newLatLng(data.location), 0);
        }
        view.postInvalidate();
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
        view.postInvalidate();
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.build(this);
        // Only markers are kept: an overlay of any other type fails this cast, where the SDK's map
        // also takes polylines, circles and other shapes.
        markers.add((Marker) overlay);
        view.postInvalidate();
        return overlay;
    }

    /** Removes every overlay. */
    public void clear() {
        markers.clear();
        view.postInvalidate();
    }

    /** Draws the map view into a bitmap, cut to rect (the whole view when null); null when nothing is left to draw. */
    public void snapshotScope(final Rect rect, final SnapshotReadyCallback callback) {
        main.post(() -> callback.onSnapshotReady(view.snapshot(rect)));
    }

    void remove(Marker marker) {
        markers.remove(marker);
        view.postInvalidate();
    }

    void loaded() {
        main.post(() -> {
            OnMapLoadedCallback callback;
            synchronized (this) {
                loaded = true;
                callback = loadedCallback;
            }
            if (callback != null) {
                callback.onMapLoaded();
            }
        });
    }

    private void change(final MapStatusUpdate update, long delayMs) {
        main.postDelayed(() -> {
            MapStatus from = status;
            status = update.apply(this, from);
            view.invalidate();
            OnMapStatusChangeListener listener = statusListener;
            if (listener != null) {
                listener.onMapStatusChangeStart(from);
                listener.onMapStatusChange(status);
                listener.onMapStatusChangeFinish(status);
            }
        }, delayMs);
    }

    float clampZoom(float zoom) {
        return Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    // Projection: world pixels at the current zoom, and the view's pixels around the centre.

    private static double worldSize(float zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private static double worldX(double longitude, float zoom) {
        return (longitude + 180) / 360 * worldSize(zoom);
    }

    private static double worldY(double latitude, float zoom) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
    }

    /** The point at dx, dy pixels from the centre of the given status. */
    LatLng offset(MapStatus from, double dx, double dy) {
        double size = worldSize(from.zoom);
        double x = worldX(from.target.longitude, from.zoom) + dx;
        double y = worldY(from.target.latitude, from.zoom) + dy;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))), x / size * 360 - 180);
    }

    LatLng fromScreen(float x, float y) {
        return offset(status, x - view.getWidth() / 2.0, y - view.getHeight() / 2.0);
    }

    PointF toScreen(LatLng point) {
        float zoom = status.zoom;
        return new PointF(
                (float) (view.getWidth() / 2.0 + worldX(point.longitude, zoom) - worldX(status.target.longitude, zoom)),
                (float) (view.getHeight() / 2.0 + worldY(point.latitude, zoom) - worldY(status.target.latitude, zoom)));
    }

    float metersPerPixel(double latitude) {
        return (float) (EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude)) / worldSize(status.zoom));
    }

    // Touches on the map view.

    /** The topmost marker whose icon covers the pixel. */
    Marker markerAt(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.icon == null) {
                continue;
            }
            PointF at = toScreen(marker.position);
            Bitmap icon = marker.icon.bitmap;
            if (Math.abs(x - at.x) <= icon.getWidth() / 2f && y <= at.y && y >= at.y - icon.getHeight()) {
                return marker;
            }
        }
        return null;
    }

    void tap(float x, float y) {
        Marker marker = markerAt(x, y);
        OnMarkerClickListener markerListener = markerClickListener;
        OnMapClickListener mapListener = clickListener;
        if (marker != null) {
            if (markerListener != null) {
                markerListener.onMarkerClick(marker);
            }
        } else if (mapListener != null) {
            mapListener.onMapClick(fromScreen(x, y));
        }
    }

    void doubleTap(float x, float y) {
        OnMapDoubleClickListener listener = doubleClickListener;
        if (listener != null) {
            listener.onMapDoubleClick(fromScreen(x, y));
        }
        if (uiSettings.zoomGestures) {
            change(MapStatusUpdateFactory.zoomTo(status.zoom + 1), 0);
        }
    }

    /** Starts dragging a draggable marker under the pixel and answers it, or reports a long click on the map. */
    Marker longPress(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null && marker.draggable) {
            OnMarkerDragListener listener = markerDragListener;
            if (listener != null) {
                listener.onMarkerDragStart(marker);
            }
            return marker;
        }
        OnMapLongClickListener listener = longClickListener;
        if (listener != null) {
            listener.onMapLongClick(fromScreen(x, y));
        }
        return null;
    }

    void drag(Marker marker, float x, float y, boolean end) {
        marker.position = fromScreen(x, y);
        view.invalidate();
        OnMarkerDragListener listener = markerDragListener;
        if (listener != null) {
            if (end) {
                listener.onMarkerDragEnd(marker);
            } else {
                listener.onMarkerDrag(marker);
            }
        }
    }

    /** Moves the centre by the finger's dx, dy pixels; the first step of a gesture starts the change. */
    void scroll(float dx, float dy, boolean first) {
        MapStatus from = status;
        status = new MapStatus(offset(from, dx, dy), from.zoom);
        view.invalidate();
        OnMapStatusChangeListener listener = statusListener;
        if (listener != null) {
            if (first) {
                listener.onMapStatusChangeStart(from);
            }
            listener.onMapStatusChange(status);
        }
    }

    void scrollEnd() {
        OnMapStatusChangeListener listener = statusListener;
        if (listener != null) {
            listener.onMapStatusChangeFinish(status);
        }
    }
}
