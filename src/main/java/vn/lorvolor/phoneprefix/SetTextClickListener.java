/*
 * Click listener that puts a fixed number into an edit field and asks the activity to call it;
 * both mode branches run the same three steps.
 */
package vn.lorvolor.phoneprefix;

import android.view.View;
import android.widget.EditText;

public final class SetTextClickListener implements View.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final EditText editText;
    public final String text;

    public SetTextClickListener(MainActivity activity, EditText editText, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.editText = editText;
        this.text = text;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                // put the number in the box, cursor at the end, then call it
                editText.setText(text);
                // Setting the selection to the text length leaves the cursor after the last
                // character, so further typing appends.
                editText.setSelection(editText.length());
                activity.callNumber(text);
                break;
            }
            default: {
                editText.setText(text);
                editText.setSelection(editText.length());
                activity.callNumber(text);
                break;
            }
        }
    }
}
