/*
 * Builds one of two dialogs or starts a call, chosen by action. Actions 0 and 1 need activity to
 * be a MainActivity and show the update prompt or the notice dialog; any other action needs a
 * PhonePrefixInCallService and forwards to startDirectCall. primary and secondary are untyped and
 * cast per action, so callers must pass two Matchers for 0, two Strings for 1, and a String and a
 * Bundle otherwise. BackgroundTaskRunnable creates actions 0 and 1 and posts them to the UI
 * thread.
 */
package vn.lorvolor.phoneprefix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;

public final class DialogRunnable implements Runnable {
    public final int action;
    /**
     * Typed as ContextWrapper so either an activity or a service can be passed; each branch casts
     * it to the type it needs.
     */
    public final ContextWrapper activity;
    public final Object primary;
    public final Object secondary;

    public DialogRunnable(ContextWrapper activity, Object primary, Object secondary, int action) {
        this.action = action;
        this.activity = activity;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                // Offers the update; primary holds the version, secondary the download link.
                MainActivity mainActivity = (MainActivity) activity;
                // primary already had a successful find(), so group(1) is the version digits; the
                // null negative listener just closes the dialog, and the secondary matcher goes to
                // OpenLinkDialogListener for the download.
                new AlertDialog.Builder(mainActivity).setTitle("Có bản cập nhật mới").setMessage("Phiên bản mới: " + ((Matcher) primary).group(1)).setNegativeButton("Để sau", null).setPositiveButton("Tải cập nhật", new OpenLinkDialogListener(mainActivity, (Matcher) secondary)).show();
                return;
            }
            case 1: {
                // Shows a notice dialog with the title in primary and the message in secondary.
                MainActivity mainActivity = (MainActivity) activity;
                // The notice dialog is built by hand: a header row with icon and label, then the
                // title, the message and a right-aligned button.
                Dialog dialog = new Dialog(mainActivity);
                LinearLayout root = new LinearLayout(mainActivity);
                root.setOrientation(LinearLayout.VERTICAL);
                root.setPadding(mainActivity.dp(22), mainActivity.dp(16), mainActivity.dp(18), mainActivity.dp(10));
                root.setBackground(mainActivity.roundedBackground(Color.WHITE, 24));
                LinearLayout header = new LinearLayout(mainActivity);
                header.setGravity(Gravity.CENTER_VERTICAL);
                TextView bellIcon = mainActivity.makeTextView("🔔", 12, false);
                bellIcon.setGravity(Gravity.CENTER);
                bellIcon.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(mainActivity.dp(24), mainActivity.dp(24));
                header.addView(bellIcon, iconParams);
                TextView headerLabel = mainActivity.makeTextView("TH\u00d4NG B\u00c1O", 13, true);
                headerLabel.setTextColor(Color.rgb(31, 93, 176));
                headerLabel.setPadding(mainActivity.dp(6), 0, 0, 0);
                // Width 0 with weight 1 lets the label fill the header width left beside the 24 dp
                // icon.
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, mainActivity.dp(24), 1.0F);
                header.addView(headerLabel, labelParams);
                LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mainActivity.dp(24));
                root.addView(header, headerParams);
                TextView titleView = mainActivity.makeTextView((String) primary, 19, true);
                titleView.setTextColor(Color.rgb(23, 55, 95));
                titleView.setPadding(mainActivity.dp(0), mainActivity.dp(14), mainActivity.dp(0), mainActivity.dp(5));
                root.addView(titleView);
                TextView messageView = mainActivity.makeTextView((String) secondary, 15, false);
                messageView.setTextColor(Color.rgb(55, 65, 81));
                messageView.setPadding(0, mainActivity.dp(3), 0, mainActivity.dp(12));
                root.addView(messageView);
                Button okButton = mainActivity.makeButton("ĐÃ HIỂU", true);
                okButton.setTextColor(Color.rgb(23, 113, 214));
                okButton.setTextSize(14.0F);
                okButton.setAllCaps(false);
                okButton.setGravity(Gravity.CENTER);
                okButton.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mainActivity.dp(42));
                buttonParams.gravity = Gravity.RIGHT;
                root.addView(okButton, buttonParams);
                // The button closes this dialog through DismissDialogListener action 1.
                okButton.setOnClickListener(new DismissDialogListener(dialog, 1));
                dialog.setContentView(root);
                Window window = dialog.getWindow();
                if (window != null) {
                    // A transparent window background lets the rounded white background of root
                    // show its corners.
                    window.setBackgroundDrawableResource(android.R.color.transparent);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    // dimAmount takes effect only because FLAG_DIM_BEHIND is added above.
                    attributes.dimAmount = 0.62F;
                    window.setAttributes(attributes);
                    int screenWidth = mainActivity.getResources().getDisplayMetrics().widthPixels;
                    // The dialog is 86% of the screen width: 1080 px gives 928, since 928.8 is
                    // truncated by the int cast.
                    window.setLayout((int) (screenWidth * 0.86F), WindowManager.LayoutParams.WRAP_CONTENT);
                }

                dialog.show();
                // The same width is applied again once the dialog has been shown.
                if (dialog.getWindow() != null) {
                    int screenWidth = mainActivity.getResources().getDisplayMetrics().widthPixels;
                    dialog.getWindow().setLayout((int) (screenWidth * 0.86F), WindowManager.LayoutParams.WRAP_CONTENT);
                }
                return;
            }
            default: {
                // Any action other than 0 or 1 places a direct call through the in-call service
                // with the given number and extras.
                PhonePrefixInCallService service = (PhonePrefixInCallService) activity;
                String number = (String) primary;
                Bundle extras = (Bundle) secondary;
                PhonePrefixInCallService.startDirectCall(service, number, extras);
            }
        }
    }
}
