package vn.lorvolor.phoneprefix;

import android.location.Location;
import android.location.LocationListener;

/**
 * Waits for one real GPS fix and moves the map there.
 */
public final class SingleLocationListener implements LocationListener {

    public final MainActivity activity;

    public SingleLocationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLocationChanged(Location location) {
        activity.moveMapTo(location.getLatitude(), location.getLongitude(), 15);
    }
}
