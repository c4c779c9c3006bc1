package vn.lorvolor.phoneprefix;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shared click handler for the main screen. kind picks the action, and view and view2 hold
 * different types for each kind, cast in each case.
 */
public final class MainScreenClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object view;
    public final TextView view2;

    public MainScreenClickListener(final MainActivity activity, final Object view, final TextView view2, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
        this.view2 = view2;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            case 0: {
                final TextView guide = (TextView)this.view;
                // The first tap shows the guide and relabels the button. A tap while the guide is
                // visible opens the website.
                if (guide.getVisibility() == View.GONE) {
                    guide.setVisibility(View.VISIBLE);
                    ((Button)this.view2).setText("\u25be  H\u01af\u1edaNG D\u1eaaN & MUA KEY TR\u00caN WEBSITE");
                }
                else {
                    final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(activity.getWebsiteUrl()));
                    try {
                        activity.startActivity(intent);
                    }
                    catch (Exception ex) {
                        Toast.makeText(activity, "Kh\u00f4ng m\u1edf \u0111\u01b0\u1ee3c website", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            case 1: {
                final Button button = (Button)this.view2;
                // The button's tag is passed on as text, or "0" when unset.
                final String tagValue = String.valueOf((button.getTag() == null) ? "0" : button.getTag());
                final String affiliateId = (String)this.view;
                // No dialog opens for an empty affiliate id.
                if (!affiliateId.isEmpty()) {
                    final Dialog dialog = new Dialog(activity);
                    final LinearLayout content = new LinearLayout(activity);
                    content.setOrientation(LinearLayout.VERTICAL);
                    content.setPadding(activity.dp(17), activity.dp(15), activity.dp(17), activity.dp(9));
                    content.setBackground(activity.roundedBackground(Color.WHITE, 20));
                    final TextView title = activity.makeTextView("G\u1eedi l\u1ec7nh r\u00fat ti\u1ec1n AFF", 18, true);
                    title.setTextColor(Color.rgb(24, 39, 58));
                    content.addView(title);
                    final TextView notice = activity.makeTextView("T\u1ed1i thi\u1ec3u 50.000 VN\u0110 m\u1ed7i l\u1ea7n r\u00fat.\nAdmin s\u1ebd ki\u1ec3m tra v\u00e0 x\u1eed l\u00fd.", 11, false);
                    notice.setTextColor(Color.rgb(95, 78, 35));
                    notice.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8));
                    notice.setBackground(activity.roundedBackground(Color.rgb(255, 247, 218), 11));
                    final LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    noticeParams.setMargins(0, activity.dp(12), 0, activity.dp(10));
                    content.addView(notice, noticeParams);
                    final Spinner spinner = new Spinner(activity);
                    // The first entry is a prompt, not a bank.
                    final String[] banks = { "Ch\u1ecdn ng\u00e2n h\u00e0ng", "Vietcombank", "VietinBank", "Techcombank", "MB", "BIDV", "Agribank", "ACB", "VPBank", "HDBank", "Sacombank" };
                    final ArrayAdapter arrayAdapter = new PrefixSpinnerAdapter(activity, activity, banks);
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(arrayAdapter);
                    spinner.setBackground(activity.roundedBackground(Color.rgb(247, 249, 252), 12));
                    final LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(50));
                    spinnerParams.setMargins(0, activity.dp(4), 0, activity.dp(4));
                    content.addView(spinner, spinnerParams);
                    final TextView holderNameInput = activity.makeInputField("T\u00ean ch\u1ee7 t\u00e0i kho\u1ea3n");
                    final TextView accountNumberInput = activity.makeInputField("S\u1ed1 t\u00e0i kho\u1ea3n");
                    holderNameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    accountNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    content.addView(holderNameInput);
                    content.addView(accountNumberInput);
                    final LinearLayout buttonRow = new LinearLayout(activity);
                    // The buttons sit at the right end of the row.
                    buttonRow.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    final Button cancelButton = activity.makeButton("H\u1ee6Y", false);
                    cancelButton.setText("H\u1ee6Y");
                    cancelButton.setTextSize(13.0f);
                    cancelButton.setTextColor(Color.rgb(90, 105, 123));
                    cancelButton.setBackgroundColor(Color.TRANSPARENT);
                    final Button sendButton = activity.makeButton("G\u1eecI L\u1ec6NH", false);
                    sendButton.setText("G\u1eecI L\u1ec6NH");
                    sendButton.setTextSize(13.0f);
                    sendButton.setTextColor(Color.rgb(23, 125, 99));
                    sendButton.setBackgroundColor(Color.TRANSPARENT);
                    buttonRow.addView(cancelButton, new LinearLayout.LayoutParams(activity.dp(82), activity.dp(42)));
                    buttonRow.addView(sendButton, new LinearLayout.LayoutParams(activity.dp(108), activity.dp(42)));
                    final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(46));
                    rowParams.setMargins(0, activity.dp(3), 0, 0);
                    content.addView(buttonRow, rowParams);
                    // Cancel only dismisses the dialog. Send receives every input, the tag value
                    // and the dialog itself.
                    cancelButton.setOnClickListener(new DismissDialogListener(dialog, 0));
                    sendButton.setOnClickListener(new FormActionListener(activity, spinner, holderNameInput, accountNumberInput, affiliateId, tagValue, dialog, 0));
                    dialog.setContentView(content);
                    final Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawableResource(android.R.color.transparent);
                        // dimAmount 0.58 sets how dark the screen behind becomes.
                        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        final WindowManager.LayoutParams attributes = window.getAttributes();
                        attributes.dimAmount = 0.58f;
                        window.setAttributes(attributes);
                    }
                    dialog.show();
                    if (dialog.getWindow() != null) {
                        // Sized after show(), at 82% of the screen width. For example, a 1080 px
                        // wide screen gives 885 px.
                        dialog.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.82f), WindowManager.LayoutParams.WRAP_CONTENT);
                    }
                }
                return;
            }
            default: {
                final EditText latitudeInput = (EditText)this.view;
                final EditText longitudeInput = (EditText)this.view2;
                try {
                    // When mock location is not enabled, the setup dialog opens instead and
                    // nothing is parsed.
                    if (!activity.isMockLocationEnabled()) {
                        activity.showMockSetupDialog();
                    }
                    else {
                        // Blank or non-numeric text throws NumberFormatException, which ends in
                        // the invalid-coordinate toast.
                        final double latitude = Double.parseDouble(latitudeInput.getText().toString().trim());
                        final double longitude = Double.parseDouble(longitudeInput.getText().toString().trim());
                        // Out-of-range values such as latitude 91.0 reuse that same toast by
                        // throwing IllegalArgumentException.
                        if (latitude < -90.0 || latitude > 90.0 || longitude < -180.0 || longitude > 180.0) {
                            throw new IllegalArgumentException();
                        }
                        // The coordinates are saved only after startMockLocation returns, so a
                        // SecurityException leaves the stored position unchanged.
                        activity.startMockLocation(latitude, longitude);
                        activity.prefs.edit().putString("mock_lat", String.valueOf(latitude)).putString("mock_lon", String.valueOf(longitude)).apply();
                        activity.moveMapTo(latitude, longitude, 15);
                        Toast.makeText(activity, "\u0110\u00e3 \u00e1p d\u1ee5ng v\u1ecb tr\u00ed: " + latitude + ", " + longitude, Toast.LENGTH_LONG).show();
                    }
                }
                catch (SecurityException ex) {
                    // SecurityException must be caught before Exception, as its subclass. It lands
                    // here when the app is not chosen as the mock location app.
                    Toast.makeText(activity, "H\u00e3y ch\u1ecdn PhonePrefix trong '\u1ee8ng d\u1ee5ng v\u1ecb tr\u00ed m\u00f4 ph\u1ecfng' tr\u01b0\u1edbc.", Toast.LENGTH_LONG).show();
                }
                catch (Exception ex2) {
                    Toast.makeText(activity, "T\u1ecda \u0111\u1ed9 kh\u00f4ng h\u1ee3p l\u1ec7.", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
