/*
 * Click listener that closes the dialog it was built with, keeping the mode value it was given.
 */
package vn.lorvolor.phoneprefix;

import android.app.Dialog;
import android.view.View;

public final class DismissDialogListener implements View.OnClickListener {

    public final Dialog dialog;
    public final int mode;   // every mode just dismisses the dialog

    public DismissDialogListener(Dialog dialog, int mode) {
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // dismiss is called on the held dialog, whichever view carries this listener.
        switch (mode) {
            case 0:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
