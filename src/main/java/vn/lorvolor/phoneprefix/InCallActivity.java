package vn.lorvolor.phoneprefix;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Call;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The in-call screen that PhonePrefixInCallService opens for each call, built in code.
 */
public final class InCallActivity extends Activity {

    public Button speakerButton;
    public Button muteButton;
    public GridLayout keypadPanel;
    public TextView numberView;
    public TextView sourceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.rgb(18, 32, 52));
        root.setPadding(24, 96, 24, 24);
        numberView = new TextView(this);
        numberView.setTextSize(30.0f);
        numberView.setTextColor(Color.WHITE);
        root.addView(numberView);
        sourceView = new TextView(this);
        sourceView.setTextColor(Color.rgb(170, 190, 215));
        root.addView(sourceView);
        LinearLayout controls = new LinearLayout(this);
        speakerButton = addButton(controls, PhonePrefixInCallService.speaker ? "Loa ngoài: BẬT" : "Loa ngoài", 0);
        muteButton = addButton(controls, PhonePrefixInCallService.muted ? "Bật tiếng" : "Tắt tiếng", 1);
        addButton(controls, "Bàn phím", 3);
        addButton(controls, "Điện thoại", 4);
        // The four buttons share the row's width, so all of them show on a 320 dp screen.
        for (int index = 0; index < controls.getChildCount(); index++) {
            controls.getChildAt(index).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        root.addView(controls);
        keypadPanel = new GridLayout(this);
        keypadPanel.setColumnCount(3);
        keypadPanel.setVisibility(View.GONE);
        for (String key : new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"}) {
            Button keyButton = new Button(this);
            keyButton.setText(key);
            keyButton.setOnClickListener(new DtmfOrBackspaceListener(0, key));
            keypadPanel.addView(keyButton);
        }
        root.addView(keypadPanel);
        Button hangUp = addButton(root, "Kết thúc", 2);
        hangUp.setTextColor(Color.WHITE);
        hangUp.setBackgroundColor(Color.rgb(211, 47, 47));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the tracked call, and the number it was rewritten from when it is the target.
        Call call = PhonePrefixInCallService.activeCall;
        Uri handle = call == null || call.getDetails() == null ? null : call.getDetails().getHandle();
        String number = handle == null ? "" : handle.getSchemeSpecificPart();
        numberView.setText(number);
        boolean rewritten = number.equals(PhonePrefixInCallService.activeTarget) && !PhonePrefixInCallService.activeSource.isEmpty();
        sourceView.setText(rewritten ? "Đổi từ số " + PhonePrefixInCallService.activeSource : "");
    }

    private Button addButton(LinearLayout row, String text, int mode) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(new InCallButtonListener(this, mode));
        row.addView(button);
        return button;
    }
}
