/*
 * Handles three click actions whose target and payload types differ: 0 copies a device code from
 * MainActivity, 1 inserts text into an EditText, and any other value dials the number typed into
 * an EditText through MainActivity.callNumber.
 */
package vn.lorvolor.phoneprefix;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public final class PhoneCodeClickListener implements View.OnClickListener {
    public final int action;
    public final KeyEvent.Callback target;
    public final Object payload;

    public PhoneCodeClickListener(KeyEvent.Callback target, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                // Copies the device code to the clipboard.
                MainActivity activity = (MainActivity) target;
                String code = (String) payload;
                // An empty code leaves the clipboard untouched and shows no toast.
                if (!code.isEmpty()) {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
                    clipboard.setPrimaryClip(ClipData.newPlainText("Mã máy", code));
                    Toast.makeText(activity, "Đã sao chép mã máy", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 1: {
                // Inserts the text at the cursor, or at the end when there is no cursor.
                EditText editText = (EditText) target;
                int selectionStart = editText.getSelectionStart();
                // getSelectionStart returns -1 when there is no cursor. Example: "123" with no
                // cursor inserts at position 3, the end.
                int position = selectionStart < 0 ? editText.length() : selectionStart;
                editText.getText().insert(position, (String) payload);
                return;
            }
            default: {
                MainActivity activity = (MainActivity) target;
                // The number is read at click time, so the latest typed text is dialled.
                String number = ((EditText) payload).getText().toString();
                activity.callNumber(number);
            }
        }
    }
}
