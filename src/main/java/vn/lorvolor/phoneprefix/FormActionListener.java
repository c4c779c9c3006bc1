/*
 * One click handler with two roles chosen by mode, where the generic constructor arguments are
 * cast to different widget types in each role, so the caller must pass matching objects. Mode 0
 * reads a province spinner and two text fields, rejects blanks, then starts an affiliate task on a
 * new thread. Any other mode shows a layout's sections from a chosen one onward, scrolls to the
 * top and highlights a button.
 */
package vn.lorvolor.phoneprefix;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

public final class FormActionListener implements View.OnClickListener {

    public final int mode;   // 0 = submit the form, otherwise = show sections from the selected one on
    public final MainActivity activity;
    public final ViewGroup formGroup;
    public final View firstField;
    public final View scrollView;
    public final Object firstArg;
    public final Object secondArg;
    public final KeyEvent.Callback target;

    public FormActionListener(MainActivity activity,
                       ViewGroup formGroup,
                       View firstField,
                       View scrollView,
                       Object firstArg,
                       Object secondArg,
                       KeyEvent.Callback target,
                       int mode) {
        this.activity = activity;
        this.formGroup = formGroup;
        this.firstField = firstField;
        this.scrollView = scrollView;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                // In this mode formGroup, firstField and scrollView must be a Spinner and two
                // EditTexts, or the casts throw ClassCastException on click.
                Spinner province = (Spinner) formGroup;
                // the first spinner entry is a placeholder
                String provinceText = province.getSelectedItemPosition() == 0 ? "" : String.valueOf(province.getSelectedItem()).trim();
                String nameText = ((EditText) firstField).getText().toString().trim();
                String phoneText = ((EditText) scrollView).getText().toString().trim();

                // Any blank value, including the placeholder mapped to an empty string, stops here
                // with a toast and no thread is started.
                if (provinceText.isEmpty() || nameText.isEmpty() || phoneText.isEmpty()) {
                    Toast.makeText(activity, "Vui lòng nhập đủ thông tin", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The task runs on its own thread so the click returns at once; firstArg and
                // secondArg must be Strings and target a Dialog.
                new Thread(new AffiliateTaskRunnable(activity,
                        (String) firstArg,
                        (String) secondArg,
                        provinceText,
                        nameText,
                        phoneText,
                        (Dialog) target,
                        1)).start();
                break;
            }
            default: {
                LinearLayout root = (LinearLayout) formGroup;
                // Children before the selected one are hidden and it and all later ones shown;
                // with five children and the selection at index 2, children 0 and 1 become GONE
                // and 2 to 4 VISIBLE. If firstField is not a child, indexOfChild gives -1 and
                // every child is shown.
                int selected = root.indexOfChild(firstField);
                for (int index = 0; index < root.getChildCount(); index++) {
                    root.getChildAt(index).setVisibility(index < selected ? View.GONE : View.VISIBLE);
                }
                ((ScrollView) scrollView).scrollTo(0, 0);
                activity.highlightSelected((Button) firstArg, new Button[]{(Button) secondArg, (Button) target});
                break;
            }
        }
    }
}
