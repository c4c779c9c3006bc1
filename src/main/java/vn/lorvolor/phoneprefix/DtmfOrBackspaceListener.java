package vn.lorvolor.phoneprefix;

import android.view.View;
import android.widget.EditText;

/**
 * For kind 0, view holds the key as a String and its first character is sent as DTMF. For any
 * other kind, view holds an EditText and the click acts as backspace.
 */
public final class DtmfOrBackspaceListener implements View.OnClickListener {
    public final int kind;
    public final Object view;

    public DtmfOrBackspaceListener(final int kind, final Object view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            case 0: {
                PhonePrefixInCallService.sendDtmf(((String)this.view).charAt(0));
                return;
            }
            default: {
                final EditText editText = (EditText)this.view;
                final int selectionStart = editText.getSelectionStart();
                int selectionEnd = editText.getSelectionEnd();
                // With no selection, delete the character before the cursor.
                if (selectionEnd == selectionStart && selectionStart > 0) {
                    selectionEnd = selectionStart - 1;
                }
                // Example: a cursor at 5 deletes range 4..5, and a cursor at 0 deletes nothing. A
                // selection removes its range in either direction: 5 and 2, or 2 and 5, removes 2..5.
                if (selectionEnd >= 0 && selectionStart != selectionEnd) {
                    editText.getText().delete(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd));
                }
                return;
            }
        }
    }
}
