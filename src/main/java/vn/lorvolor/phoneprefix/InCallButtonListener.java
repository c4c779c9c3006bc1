package vn.lorvolor.phoneprefix;

import android.content.Intent;
import android.telecom.Call;
import android.view.View;

/**
 * One listener class serves several in-call buttons. mode 0 toggles the speaker, 1 toggles mute, 2
 * hangs up, 3 shows or hides the keypad, and any other value opens the dialer.
 */
public final class InCallButtonListener implements View.OnClickListener {
    public final int mode;
    public final InCallActivity activity;

    public InCallButtonListener(final InCallActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.mode) {
            case 0: {
                PhonePrefixInCallService.toggleSpeaker();
                // The label is read after the toggle, so it shows the new state. With no service
                // instance, both the flag and the label stay as they were.
                activity.speakerButton.setText(PhonePrefixInCallService.speaker ? "Loa ngo\u00e0i: B\u1eacT" : "Loa ngo\u00e0i");
                return;
            }
            case 1: {
                PhonePrefixInCallService.toggleMute();
                activity.muteButton.setText(PhonePrefixInCallService.muted ? "B\u1eadt ti\u1ebfng" : "T\u1eaft ti\u1ebfng");
                return;
            }
            case 2: {
                final Call activeCall = PhonePrefixInCallService.activeCall;
                if (activeCall != null) {
                    activeCall.disconnect();
                }
                // The screen closes even when there is no active call.
                activity.finish();
                return;
            }
            case 3: {
                final View keypadPanel = this.activity.keypadPanel;
                keypadPanel.setVisibility(keypadPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return;
            }
            default: {
                try {
                    // A failure to start a dialer, such as no matching activity, is ignored.
                    activity.startActivity(new Intent("android.intent.action.DIAL"));
                } catch (Exception ignored) {
                }
                return;
            }
        }
    }
}
