package vn.lorvolor.phoneprefix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Started service that keeps the saved mock_lat/mock_lon set on the test providers, every few
 * seconds, until it is stopped.
 */
public final class MockLocationService extends Service {
    static final long REFRESH_MS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresher = this::refresh;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(refresher);
        refresh();
        return START_STICKY;
    }

    private void refresh() {
        setSavedPosition(this);
        handler.postDelayed(refresher, REFRESH_MS);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(refresher);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void setSavedPosition(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("settings", MODE_PRIVATE);
        try {
            setPosition((LocationManager) context.getSystemService(LOCATION_SERVICE),
                    Double.parseDouble(prefs.getString("mock_lat", "")), Double.parseDouble(prefs.getString("mock_lon", "")));
        } catch (RuntimeException ignored) {
            // nothing saved yet, or the app is no longer the mock location app
        }
    }

    // Sets the position on the gps and network test providers, and on fused where the device has
    // it. Throws SecurityException when the app is not the chosen mock location app.
    static void setPosition(LocationManager locationManager, double lat, double lon) {
        for (String provider : new String[]{"gps", "network", "fused"}) {
            if (provider.equals("fused") && !locationManager.getAllProviders().contains("fused")) continue;
            try {
                locationManager.addTestProvider(provider, false, false, false, false, true, true, true,
                        ProviderProperties.POWER_USAGE_LOW, ProviderProperties.ACCURACY_FINE);
            } catch (IllegalArgumentException alreadyAdded) {
                // older Android refuses a second add of the same test provider
            }
            locationManager.setTestProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAccuracy(3.0f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            locationManager.setTestProviderLocation(provider, location);
        }
    }
}
