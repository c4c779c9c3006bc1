/*
 * Adapts a string array for a spinner and styles each collapsed row: position 0 gets a grey text
 * colour, every other position a dark blue-grey, and each row gets left and right padding of
 * activity.dp(12).
 */
package vn.lorvolor.phoneprefix;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The bank list of the withdrawal dialog. Its first entry is a prompt and is shown greyed.
 */
public final class PrefixSpinnerAdapter extends ArrayAdapter<String> {

    public final MainActivity activity;

    public PrefixSpinnerAdapter(Context context, MainActivity activity, String[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Only the closed spinner's row is styled here; getDropDownView is not overridden, so the
        // opened list keeps the default layout and colours.
        view.setTextColor(position == 0 ? Color.rgb(120, 130, 145) : Color.rgb(24, 39, 58));
        view.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        return view;
    }
}
