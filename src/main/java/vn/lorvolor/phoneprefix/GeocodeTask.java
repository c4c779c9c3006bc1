/*
 * Runnable with two jobs chosen by mode. Mode 0 resets four stat lines to zero text. Other modes
 * look for coordinates in the page MainActivity.fetchPage returns for the query, then fall back to
 * a geocoder search endpoint (OpenStreetMap Nominatim by default). They post a CoordinatesUpdater,
 * or on any failure a BackgroundTaskRunnable, to the UI thread.
 */
package vn.lorvolor.phoneprefix;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;

public final class GeocodeTask implements Runnable {

    public final int mode;   // 0 = reset stat lines, otherwise = forward geocode query to lat/lon fields
    public final KeyEvent.Callback primaryView;
    public final Object secondaryView;
    public final TextView latField;
    public final TextView lonField;

    public GeocodeTask(KeyEvent.Callback primaryView,
                Object secondaryView,
                TextView latField,
                TextView lonField,
                int mode) {
        this.mode = mode;
        this.primaryView = primaryView;
        this.secondaryView = secondaryView;
        this.latField = latField;
        this.lonField = lonField;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Here primaryView and secondaryView must be TextViews, and latField and lonField
                // receive the third and fourth stat lines rather than coordinates.
                TextView clicks = (TextView) primaryView;
                TextView paid = (TextView) secondaryView;
                clicks.setText("1. Khách mở link/tải: 00");
                paid.setText("2. Khách đã thanh toán: 00");
                latField.setText("3. Số tiền có thể rút: 00 VNĐ");
                lonField.setText("4. Số tiền đã rút: 00 VNĐ");
                break;
            }
            default: {
                // In this mode primaryView must be the activity and secondaryView the query
                // string.
                MainActivity activity = (MainActivity) primaryView;
                String query = (String) secondaryView;
                try {
                    // Coordinates found in the fetched page are posted with mode 0, the link
                    // variant, and the geocoder request is skipped.
                    double[] coords = MainActivity.extractCoordinates(MainActivity.fetchPage(query));
                    if (coords != null) {
                        activity.runOnUiThread(new CoordinatesUpdater(activity, (EditText) latField, coords[0], (EditText) lonField, coords[1], 0));
                        break;
                    }
                    // Encoding keeps spaces and commas intact in the q parameter, and limit=1 asks
                    // for a single match; both timeouts are ten seconds.
                    String encoded = URLEncoder.encode(query, "UTF-8");
                    URL url = new URL(MainActivity.serverUrl("geocoder", "https://nominatim.openstreetmap.org") + "/search?format=jsonv2&limit=1&q=" + encoded);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("User-Agent", "PhonePrefix/1.0");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // The reader is closed however the read ends, a failure included.
                    try (reader) {
                        while ((line = reader.readLine()) != null) {
                            builder.append(line);
                        }
                    }
                    JSONArray results = new JSONArray(builder.toString());
                    // An empty result array is turned into an exception so it takes the same path
                    // as network and parse errors.
                    if (results.length() == 0) throw new Exception("not found");
                    double lat = results.getJSONObject(0).getDouble("lat");
                    double lon = results.getJSONObject(0).getDouble("lon");
                    activity.runOnUiThread(new CoordinatesUpdater(activity, (EditText) latField, lat, (EditText) lonField, lon, 1));
                } catch (Exception ignored) {
                    // Every failure, from fetching to JSON parsing, ends in mode 6 of
                    // BackgroundTaskRunnable on the UI thread.
                    activity.runOnUiThread(new BackgroundTaskRunnable(activity, 6));
                }
                break;
            }
        }
    }
}
