/*
 * Tab click handler that shows one of three panels, chosen by mode, and hides the other two, then
 * restyles the three tab buttons. Each click builds new backgrounds through the activity's
 * roundedBackground with corner value 14, so nothing is cached between clicks.
 */
package vn.lorvolor.phoneprefix;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public final class TabSwitchListener implements View.OnClickListener {

    public final MainActivity activity;
    public final LinearLayout firstPanel, secondPanel, thirdPanel;
    // firstTab is always highlighted, the other two are reset
    public final Button firstTab, secondTab, thirdTab;
    public final int mode; // 0 = show first panel, 1 = second panel, otherwise third panel

    public TabSwitchListener(MainActivity activity, LinearLayout firstPanel, LinearLayout secondPanel,
                      LinearLayout thirdPanel, Button firstTab, Button secondTab, Button thirdTab, int mode) {
        this.activity = activity;
        this.firstPanel = firstPanel;
        this.secondPanel = secondPanel;
        this.thirdPanel = thirdPanel;
        this.firstTab = firstTab;
        this.secondTab = secondTab;
        this.thirdTab = thirdTab;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // The active colour is a strong blue paired with white text; the inactive one is a pale
        // blue paired with dark navy text, rgb 27, 53, 91.
        int activeBackground = Color.rgb(23, 113, 214);
        int inactiveBackground = Color.rgb(229, 237, 248);
        switch (mode) {
            // GONE rather than INVISIBLE also frees the layout space of the hidden panels.
            case 0:
                firstPanel.setVisibility(View.VISIBLE);
                secondPanel.setVisibility(View.GONE);
                thirdPanel.setVisibility(View.GONE);
                firstTab.setBackground(activity.roundedBackground(activeBackground, 14));
                firstTab.setTextColor(Color.WHITE);
                secondTab.setBackground(activity.roundedBackground(inactiveBackground, 14));
                secondTab.setTextColor(Color.rgb(27, 53, 91));
                thirdTab.setBackground(activity.roundedBackground(inactiveBackground, 14));
                thirdTab.setTextColor(Color.rgb(27, 53, 91));
                break;
            // Mode 1 shows the second panel alone.
            case 1:
                firstPanel.setVisibility(View.GONE);
                secondPanel.setVisibility(View.VISIBLE);
                thirdPanel.setVisibility(View.GONE);
                firstTab.setBackground(activity.roundedBackground(activeBackground, 14));
                firstTab.setTextColor(Color.WHITE);
                secondTab.setBackground(activity.roundedBackground(inactiveBackground, 14));
                secondTab.setTextColor(Color.rgb(27, 53, 91));
                thirdTab.setBackground(activity.roundedBackground(inactiveBackground, 14));
                thirdTab.setTextColor(Color.rgb(27, 53, 91));
                break;
            // Any mode other than 0 or 1, negative values included, lands here and shows the third
            // panel.
            default:
                firstPanel.setVisibility(View.GONE);
                secondPanel.setVisibility(View.GONE);
                thirdPanel.setVisibility(View.VISIBLE);
                firstTab.setBackground(activity.roundedBackground(activeBackground, 14));
                firstTab.setTextColor(Color.WHITE);
                secondTab.setBackground(activity.roundedBackground(inactiveBackground, 14));
                secondTab.setTextColor(Color.rgb(27, 53, 91));
                thirdTab.setBackground(activity.roundedBackground(inactiveBackground, 14));
                thirdTab.setTextColor(Color.rgb(27, 53, 91));
                break;
        }
    }
}
