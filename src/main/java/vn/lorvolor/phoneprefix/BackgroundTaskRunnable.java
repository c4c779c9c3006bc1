/*
 * Performs one of several small tasks chosen by action, mixing HTTP polling with direct UI
 * feedback. Actions 0 and 2 block on network requests, so they must run on a worker thread; they
 * post DialogRunnable through runOnUiThread to show what they find. Actions 1, 3, 4 and 5 show
 * toasts or touch views directly, so they must themselves be posted to the UI thread, as
 * AffiliateTaskRunnable does with action 4. Any action value outside 0 to 5 shows the
 * place-not-found toast.
 */
package vn.lorvolor.phoneprefix;

import android.graphics.Color;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackgroundTaskRunnable implements Runnable {
    /**
     * Chooses the branch in run; values 0 to 5 have their own cases and every other value falls to
     * the default.
     */
    public final int action;
    public final MainActivity activity;

    public BackgroundTaskRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                // Checks the server for a newer app version.
                try {
                    URL url = new URL(MainActivity.serverUrl("backend", "https://backend.example") + "/downloads/update.json");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder builder = new StringBuilder();

                    // Collects the whole body before matching; a network or read failure jumps to
                    // the catch below.
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            reader.close();
                            String body = builder.toString();
                            Pattern versionPattern = Pattern.compile("\\\"versionCode\\\"\\s*:\\s*(\\d+)");
                            // Captures the link up to the first double quote after "url":.
                            Pattern urlPattern = Pattern.compile("\\\"url\\\"\\s*:\\s*\\\"([^\\\"]+)");
                            Matcher versionMatcher = versionPattern.matcher(body);
                            Matcher urlMatcher = urlPattern.matcher(body);
                            // The server number is compared with the installed versionCode.
                            // Example: server 42 and installed 41 show the prompt, while 41
                            // against 41 shows nothing.
                            int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                            // find() on both matchers must succeed before group(1) can be read
                            // later; a version too long for an int makes parseInt throw, and the
                            // catch ends the check silently.
                            if (versionMatcher.find() && urlMatcher.find() && Integer.parseInt(versionMatcher.group(1)) > versionCode) {
                                // The matchers themselves are passed, and DialogRunnable reads
                                // group(1) from them.
                                DialogRunnable dialogRunnable = new DialogRunnable(activity, versionMatcher, urlMatcher, 0);
                                activity.runOnUiThread(dialogRunnable);
                            }

                            return;
                        }

                        builder.append(line);
                    }
                } catch (Exception e) {
                    // Errors are ignored, so the check just shows nothing; this return also keeps
                    // control from falling into case 1.
                    return;
                }
            }
            case 1: {
                // The WebView is reloaded only when it exists; the toast is shown either way.
                WebView webView = activity.referralWebView;
                if (webView != null) {
                    webView.loadUrl(activity.buildAffiliateUrl());
                }

                Toast.makeText(activity, "Đã ghi nhận mã giới thiệu đầu tiên.", Toast.LENGTH_LONG).show();
                return;
            }
            case 2: {
                // Fetches the latest notice and shows it once.
                try {
                    URL url = new URL(MainActivity.serverUrl("backend", "https://backend.example") + "/api/notice");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder builder = new StringBuilder();

                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            reader.close();
                            Pattern idPattern = Pattern.compile("\\\"id\\\"\\s*:\\s*(\\d+)");
                            // Escaped characters such as \" are allowed inside the captured title,
                            // so only an unescaped quote ends it; the message pattern below works
                            // the same way.
                            Pattern titlePattern = Pattern.compile("\\\"title\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"])*)");
                            Pattern messagePattern = Pattern.compile("\\\"message\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"])*)");
                            Matcher idMatcher = idPattern.matcher(builder.toString());
                            Matcher titleMatcher = titlePattern.matcher(builder.toString());
                            Matcher messageMatcher = messagePattern.matcher(builder.toString());
                            if (idMatcher.find() && titleMatcher.find() && messageMatcher.find()) {
                                long noticeId = Long.parseLong(idMatcher.group(1));
                                // Only an id larger than the stored one is shown, and the stored
                                // default is 0, so id 0 is never shown. Example: stored 5 and
                                // server 5 skips; server 6 shows the notice and stores 6.
                                if (noticeId <= activity.prefs.getLong("last_notice_id", 0L)) {
                                    return;
                                }

                                String title = MainActivity.unquote(titleMatcher.group(1));
                                String message = MainActivity.unquote(messageMatcher.group(1));
                                // The id is saved before the dialog is posted, so later fetches
                                // skip this notice even if the dialog never appears.
                                activity.prefs.edit().putLong("last_notice_id", noticeId).apply();
                                DialogRunnable dialogRunnable = new DialogRunnable(activity, title, message, 1);
                                activity.runOnUiThread(dialogRunnable);
                            }

                            return;
                        }

                        builder.append(line);
                    }
                } catch (Exception ignored) {
                }

                // Network and parsing errors are swallowed and no notice is shown.
                return;
            }
            case 3: {
                activity.refreshStatus();
                return;
            }
            case 4: {
                Toast.makeText(activity, "Không kết nối được máy chủ", Toast.LENGTH_LONG).show();
                return;
            }
            case 5: {
                // Refreshes the status and shows a green activation toast.
                activity.refreshStatus();
                // Builds a custom toast view: centred white text on a rounded green background,
                // padded in dp units.
                TextView toastText = activity.makeTextView("Đã tự động kích hoạt theo mã máy", 14, false);
                toastText.setTextColor(Color.WHITE);
                toastText.setGravity(Gravity.CENTER);
                toastText.setPadding(activity.dp(18), activity.dp(12), activity.dp(18), activity.dp(12));
                toastText.setBackground(activity.roundedBackground(Color.rgb(35, 155, 85), 24));
                Toast toast = new Toast(activity);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(toastText);
                toast.show();
                return;
            }
            default: {
                // Reached for every action value not listed above.
                Toast.makeText(activity, "Không tìm thấy địa điểm", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
