/*
 * Background Runnable for two server calls chosen by mode, both built on the base URL from
 * MainActivity.serverUrl. Mode 0 fetches the device's status, stores the lock flag in the activity
 * and in preferences, may request a license and then posts a UI refresh. Other modes POST the
 * token with a hashed device id to a claim endpoint and store a returned referral code. Failures
 * are swallowed in both.
 */
package vn.lorvolor.phoneprefix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.util.ParcelTrialUtils;

public final class ServerRequestTask implements Runnable {

    public final int mode;   // 0 = checkServer, otherwise = claimAffiliate
    public final MainActivity activity;
    public final String code;

    public ServerRequestTask(MainActivity activity, String code, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                try {
                    URL url = new URL(MainActivity.serverUrl("server", "https://server.example") + "/api/status?device_id=" + code);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                    String page = builder.toString();
                    // The reply is matched by substring, not parsed, so only the exact text
                    // "locked":true with no space after the colon counts as locked; anything else,
                    // a missing field included, unlocks.
                    activity.deviceLocked = page.contains("\"locked\":true");
                    // The flag is persisted here, and the catch below leaves that stored value
                    // untouched when the request fails.
                    activity.prefs.edit().putBoolean("server_locked", activity.deviceLocked).apply();
                    if (!activity.deviceLocked && page.contains("\"licensed\":true")) {
                        String stored = activity.prefs.getString("license", "");
                        // A license is requested only for an unlocked, licensed device whose
                        // stored token fails verification.
                        if (!ParcelTrialUtils.verifyLicenseToken(activity, stored)) {
                            activity.requestLicense(code);
                        }
                    }
                    activity.runOnUiThread(new BackgroundTaskRunnable(activity, 3));
                } catch (Exception ignored) {
                    // server unreachable: keep the stored lock state
                }
                break;
            }
            default: {
                HttpURLConnection connection = null;
                try {
                    String deviceId = ParcelTrialUtils.deviceIdHash(activity.getApplicationContext());
                    // Without a device id hash nothing is sent, but the finally block still runs
                    // and clears claimInProgress.
                    if (deviceId.isEmpty()) return;
                    String body = "token=" + URLEncoder.encode(code, "UTF-8")
                            + "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
                    connection = (HttpURLConnection) new URL(MainActivity.serverUrl("server", "https://server.example") + "/api/affiliate/claim").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    // Any status other than 200 ends the claim quietly, still passing through
                    // finally.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                    StringBuilder builder = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) builder.append(line);
                    }
                    String referralCode = new JSONObject(builder.toString()).optString("referral_code", "");
                    // Only "PP" followed by exactly eight uppercase hex digits, such as
                    // PP0A1B2C3D, is kept; it replaces incoming_aff_ref, pending_aff_handoff is
                    // removed in the same edit, and a UI refresh is posted.
                    if (referralCode.matches("PP[0-9A-F]{8}")) {
                        activity.prefs.edit().putString("incoming_aff_ref", referralCode).remove("pending_aff_handoff").apply();
                        activity.runOnUiThread(new BackgroundTaskRunnable(activity, 1));
                    }
                } catch (Exception ignored) {
                    // server or network unavailable: ignore
                } finally {
                    if (connection != null) connection.disconnect();
                    // Cleared on every exit path, early returns included, so a later claim can
                    // start.
                    activity.claimInProgress = false;
                }
                break;
            }
        }
    }
}
