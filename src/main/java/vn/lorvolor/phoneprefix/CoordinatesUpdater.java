/*
 * Writes a found latitude and longitude into two text fields, moves the activity's map there and
 * updates its hint line, as a Runnable meant for the UI thread. The mode picks the zoom level and
 * message set, and mode 0 also shows a toast.
 */
package vn.lorvolor.phoneprefix;

import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

public final class CoordinatesUpdater implements Runnable {

    public final int mode; // 0 = zoom 16 ("Đã tìm từ link"), otherwise zoom 15 ("Đã tìm")
    public final MainActivity activity;
    public final EditText latField;
    public final double lat;
    public final EditText lonField;
    public final double lon;

    public CoordinatesUpdater(MainActivity activity, EditText latField, double lat, EditText lonField, double lon, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.latField = latField;
        this.lat = lat;
        this.lonField = lonField;
        this.lon = lon;
    }

    @Override
    public final void run() {
        // Both branches format with Locale.US and six decimals, so 10.5 becomes "10.500000" with a
        // dot separator whatever the device locale.
        switch (mode) {
            case 0:
                latField.setText(String.format(Locale.US, "%.6f", lat));
                lonField.setText(String.format(Locale.US, "%.6f", lon));
                activity.moveMapTo(lat, lon, 16);
                activity.mapHintView.setText(String.format(Locale.US, "Đã tìm từ link: %.6f, %.6f", lat, lon));
                Toast.makeText(activity, "Đã đưa bản đồ tới vị trí trong link", Toast.LENGTH_SHORT).show();
                break;
            default:
                latField.setText(String.format(Locale.US, "%.6f", lat));
                lonField.setText(String.format(Locale.US, "%.6f", lon));
                activity.moveMapTo(lat, lon, 15);
                activity.mapHintView.setText(String.format(Locale.US, "Đã tìm: %.6f, %.6f", lat, lon));
                break;
        }
    }
}
