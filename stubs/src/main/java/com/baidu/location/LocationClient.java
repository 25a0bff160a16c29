// Stand-in for the Baidu location SDK's LocationClient (not served; it needs Baidu's positioning servers).
// It hands on to Android's LocationManager: start() asks the GPS provider (when the option opens GPS) and
// the network provider for updates every scan span, and reports the last known fix, then each new one, to
// the registered listeners as a BDLocation on the main thread, until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static final String TAG = "LocationClient";

    private final Context context;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private final LocationListener updates = this::report;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = option.openGps
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER};
        Location last = null;
        for (String provider : providers) {
            try {
                // The scan span goes to Android as the least time between updates, so a span of 0
                // keeps reporting; the SDK locates only once when the span is under 1000.
                manager.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, provider + ": " + e.getMessage());
            }
        }
        if (last != null) {
            final Location first = last;
            new Handler(Looper.getMainLooper()).post(() -> report(first));
        }
    }

    /** Ends the updates that start() asked for. */
    public void stop() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
    }

    private void report(Location fix) {
        BDLocation location = new BDLocation(fix);
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }
}
