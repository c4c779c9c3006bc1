/*
 * Dialog button handler that opens the text captured by group 1 of the given match as a URI with
 * ACTION_VIEW. The matcher must hold a successful match by then, or group throws
 * IllegalStateException.
 */
package vn.lorvolor.phoneprefix;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.regex.Matcher;

public final class OpenLinkDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final Matcher matcher;

    public OpenLinkDialogListener(MainActivity activity, Matcher matcher) {
        this.activity = activity;
        this.matcher = matcher;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(matcher.group(1))));
    }
}
