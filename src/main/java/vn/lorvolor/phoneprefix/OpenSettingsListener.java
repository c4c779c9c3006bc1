/*
 * Dialog button handler that opens the developer options screen, or general settings when that
 * fails.
 */
package vn.lorvolor.phoneprefix;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public final class OpenSettingsListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public OpenSettingsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            // When no activity handles this action, startActivity throws and the catch opens the
            // general settings screen instead.
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (Exception ignored) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }
}
