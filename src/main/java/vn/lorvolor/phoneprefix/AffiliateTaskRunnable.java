/*
 * Runs one of two affiliate network calls, chosen by action: 0 fetches the device's affiliate
 * counts and any other value posts a withdrawal form. The four generic fields and the callback
 * field hold different types for each action and are cast inside run, so the constructor arguments
 * must match the action. Results and errors go back through runOnUiThread: statistics to
 * StatsUpdater or GeocodeTask, withdrawals to WithdrawResultHandler or BackgroundTaskRunnable
 * action 4. run blocks on HTTP, so it must run on a worker thread.
 */
package vn.lorvolor.phoneprefix;

import android.app.Dialog;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ui.WithdrawResultHandler;

public final class AffiliateTaskRunnable implements Runnable {
    /**
     * Selects the branch in run: 0 loads statistics, and every other value sends a withdrawal.
     */
    public final int action;
    public final MainActivity activity;
    public final String deviceId;
    /**
     * For action 0 these four fields are the downloads, paid, available and withdrawn TextViews;
     * for any other action they are the amount, bank name, account name and account number
     * strings.
     */
    public final Object firstField;
    public final Object secondField;
    public final Object thirdField;
    public final Object fourthField;
    /**
     * A Button for action 0 and a Dialog for withdrawals; a wrong type fails with
     * ClassCastException at the cast in run, before the try block.
     */
    public final KeyEvent.Callback dialogOrButton;

    public AffiliateTaskRunnable(MainActivity activity, String deviceId, Object firstField, Object secondField, Object thirdField, Object fourthField,
                          KeyEvent.Callback dialogOrButton, int action) {
        this.action = action;
        this.activity = activity;
        this.deviceId = deviceId;
        this.firstField = firstField;
        this.secondField = secondField;
        this.thirdField = thirdField;
        this.fourthField = fourthField;
        this.dialogOrButton = dialogOrButton;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                // Loads the affiliate statistics for this device.
                TextView downloadsView = (TextView) firstField;
                TextView paidView = (TextView) secondField;
                TextView availableView = (TextView) thirdField;
                TextView withdrawnView = (TextView) fourthField;
                Button button = (Button) dialogOrButton;

                try {
                    // The device id is URL-encoded so spaces or '&' cannot break the query string.
                    URL url = new URL(MainActivity.serverUrl("backend", "https://backend.example") + "/api/affiliate?device_id=" + Uri.encode(deviceId));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    // For an error status HttpURLConnection throws here, as a timeout does, and
                    // control lands in the catch block below.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder builder = new StringBuilder();

                    // Reads the whole body; line breaks are dropped, which the regex matching
                    // below does not need.
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            reader.close();
                            String body = builder.toString();
                            // The JSON is not parsed: each pattern finds the first "key": digits
                            // pair anywhere in the raw text. Example: {"download_count": 12,
                            // "available": -5} gives "12" downloads and "0" available, because a
                            // minus sign does not match \d+; a value of 12.5 would give "12".
                            Pattern downloadPattern = Pattern.compile("\\\"download_count\\\"\\s*:\\s*(\\d+)");
                            Pattern paidPattern = Pattern.compile("\\\"paid_count\\\"\\s*:\\s*(\\d+)");
                            Pattern availablePattern = Pattern.compile("\\\"available\\\"\\s*:\\s*(\\d+)");
                            Pattern withdrawnPattern = Pattern.compile("\\\"withdrawn_total\\\"\\s*:\\s*(\\d+)");
                            Matcher downloadMatcher = downloadPattern.matcher(body);
                            Matcher paidMatcher = paidPattern.matcher(body);
                            Matcher availableMatcher = availablePattern.matcher(body);
                            Matcher withdrawnMatcher = withdrawnPattern.matcher(body);
                            // A key that is missing or not all digits defaults to "0", so every
                            // view always receives a value.
                            String downloadCount = downloadMatcher.find() ? downloadMatcher.group(1) : "0";
                            String paidCount = paidMatcher.find() ? paidMatcher.group(1) : "0";
                            String available = availableMatcher.find() ? availableMatcher.group(1) : "0";
                            String withdrawnTotal = withdrawnMatcher.find() ? withdrawnMatcher.group(1) : "0";
                            StatsUpdater statsUpdater = new StatsUpdater(downloadsView, downloadCount, paidView,
                                    paidCount, availableView, available, withdrawnView, withdrawnTotal, button);
                            // Views may only be changed on the UI thread, so the values are handed
                            // to StatsUpdater and posted.
                            activity.runOnUiThread(statsUpdater);
                            return;
                        }

                        builder.append(line);
                    }
                } catch (Exception e) {
                    // Any exception during the request or the parsing posts GeocodeTask with the
                    // four views in place of the statistics.
                    GeocodeTask failureTask = new GeocodeTask(downloadsView, paidView, availableView, withdrawnView, 0);
                    activity.runOnUiThread(failureTask);
                }

                return;
            }
            default: {
                // Sends a withdrawal request with the entered bank details.
                String amount = (String) firstField;
                String bankName = (String) secondField;
                String accountName = (String) thirdField;
                String accountNumber = (String) fourthField;
                Dialog dialog = (Dialog) dialogOrButton;

                try {
                    URL url = new URL(MainActivity.serverUrl("backend", "https://backend.example") + "/api/affiliate/withdraw");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(7000);
                    connection.setReadTimeout(7000);
                    // Each value is form-encoded as UTF-8; a null field makes URLEncoder throw
                    // NullPointerException, which is caught below like a network error.
                    String form = "device_id=" + URLEncoder.encode(deviceId, "UTF-8") +
                            "&amount=" + URLEncoder.encode(amount, "UTF-8") +
                            "&bank_name=" + URLEncoder.encode(bankName, "UTF-8") +
                            "&account_name=" + URLEncoder.encode(accountName, "UTF-8") +
                            "&account_number=" + URLEncoder.encode(accountNumber, "UTF-8");
                    OutputStream output = connection.getOutputStream();
                    output.write(form.getBytes(StandardCharsets.UTF_8));
                    output.close();
                    // getResponseCode does not throw for error statuses, so 4xx and 5xx codes
                    // reach WithdrawResultHandler just as successes do; only I/O failures take the
                    // catch path.
                    int responseCode = connection.getResponseCode();
                    connection.disconnect();
                    WithdrawResultHandler resultHandler = new WithdrawResultHandler(activity, responseCode, dialog, 1);
                    activity.runOnUiThread(resultHandler);
                } catch (Exception e) {
                    // Action 4 shows the cannot-connect toast.
                    BackgroundTaskRunnable errorTask = new BackgroundTaskRunnable(activity, 4);
                    activity.runOnUiThread(errorTask);
                }
            }
        }
    }
}
