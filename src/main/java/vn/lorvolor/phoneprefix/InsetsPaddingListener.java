/*
 * Pads a container so its content starts below the system bars: 12dp on each side, the top bar
 * inset plus 8dp on top and none at the bottom. The insets are returned unchanged rather than
 * consumed.
 */
package vn.lorvolor.phoneprefix;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {

    public final MainActivity activity;
    public final LinearLayout container;

    public InsetsPaddingListener(MainActivity activity, LinearLayout container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        container.setPadding(activity.dp(12), bars.top + activity.dp(8), activity.dp(12), 0);
        return insets;
    }
}
