/*
 * Handles a location search: empty input only shows a toast, input that already holds coordinates
 * is applied at once, and anything else goes to a GeocodeTask on a named background thread.
 */
package vn.lorvolor.phoneprefix;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

public final class LocateClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final EditText inputField;
    public final EditText latField;
    public final EditText lonField;

    public LocateClickListener(MainActivity activity, EditText inputField, EditText latField, EditText lonField) {
        this.activity = activity;
        this.inputField = inputField;
        this.latField = latField;
        this.lonField = lonField;
    }

    @Override
    public final void onClick(View v) {
        String query = inputField.getText().toString().trim();
        if (query.isEmpty()) { Toast.makeText(activity, "Nhập địa điểm cần tìm", Toast.LENGTH_SHORT).show(); return; }
        // Parsing locally avoids a network call when the text holds coordinates; this branch
        // matches CoordinatesUpdater's mode 0, zoom 16 included.
        double[] coords = MainActivity.extractCoordinates(query);
        if (coords != null) {
            latField.setText(String.format(Locale.US, "%.6f", coords[0]));
            lonField.setText(String.format(Locale.US, "%.6f", coords[1]));
            activity.moveMapTo(coords[0], coords[1], 16);
            activity.mapHintView.setText(String.format(Locale.US, "Đã tìm từ link: %.6f, %.6f", coords[0], coords[1]));
            Toast.makeText(activity, "Đã đưa bản đồ tới vị trí trong link", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(activity, "Đang tìm địa điểm...", Toast.LENGTH_SHORT).show();
        // The lookup runs off the UI thread and reports back through runOnUiThread.
        new Thread(new GeocodeTask(activity, query, latField, lonField, 1), "PhonePrefix-Geocoder").start();
    }
}
