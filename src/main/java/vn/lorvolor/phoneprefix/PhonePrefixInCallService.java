package vn.lorvolor.phoneprefix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.TelecomManager;
import android.util.Log;
import app.util.ParcelTrialUtils;

/**
 * In-call service used while this app is the default dialer. The static fields let activities and
 * listeners reach the current service and call without a binding. They are volatile so a write
 * from one thread is seen by the others.
 */
public final class PhonePrefixInCallService extends InCallService {
    private static final String TAG = "PhonePrefixDialer";
    private static final String PREFS = "settings";
    private static final long REWRITE_WINDOW_MS = 6000;

    private static volatile String lastRewriteSource = "";
    private static volatile long lastRewriteAt = 0;
    static volatile PhonePrefixInCallService instance;
    static volatile Call activeCall;
    static volatile boolean muted;
    static volatile boolean speaker;
    private static volatile String pendingSource = "";
    static volatile String activeSource = "";
    static volatile String activeTarget = "";

    @Override public void onCallAdded(Call call) {
        // Set on every added call, because toggleMute and toggleSpeaker do nothing while this is
        // null.
        instance = this;
        super.onCallAdded(call);
        Log.i(TAG, "onCallAdded state=" + call.getState());
        activeCall = call;
        rewriteOutgoingCall(call);
        if (isTargetCall(call)) {
            activeSource = pendingSource;
            activeTarget = call.getDetails().getHandle().getSchemeSpecificPart();
        }
        startActivity(new Intent(this, InCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    @Override public void onCallRemoved(Call call) {
        Log.i(TAG, "onCallRemoved");
        // Cleared only when the removed call is the tracked one, so ending some other call leaves
        // the tracked call controllable.
        if (activeCall == call) activeCall = null;
        // Once no call is left, the flags go back to their start, so the next call starts unmuted on the earpiece.
        if (getCalls().isEmpty()) { muted = false; speaker = false; }
        super.onCallRemoved(call);
    }

    private boolean isTargetCall(Call call) {
        if (call.getDetails() == null || call.getDetails().getHandle() == null) return false;
        String dest = getSharedPreferences(PREFS, MODE_PRIVATE).getString("destination", "198");
        return "tel".equals(call.getDetails().getHandle().getScheme()) && dest.equals(call.getDetails().getHandle().getSchemeSpecificPart());
    }

    @Override public void onDestroy() {
        // Only our own reference is cleared, since a newer instance may already have replaced it.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void rewriteOutgoingCall(Call call) {
        // Acts only while the call is still being set up. Active and incoming calls are left
        // alone.
        if (call.getDetails() == null || (call.getState() != Call.STATE_DIALING && call.getState() != Call.STATE_CONNECTING)) return;
        Uri handle = call.getDetails().getHandle();
        if (handle == null || !"tel".equals(handle.getScheme())) return;
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (!p.getBoolean("enabled", false) || p.getBoolean("server_locked", false)) return;
        if (!ParcelTrialUtils.verifyLicenseToken(this, p.getString("license", "")) && !ParcelTrialUtils.hasRemainingTrial(this)) return;
        String source = handle.getSchemeSpecificPart();
        String target = p.getString("destination", "198");
        // Example: source "+84901234567" with destination "5551234" gives target "5551234". A
        // source containing non-digits fails the pattern, so target falls back to source and the
        // call is untouched.
        if (source == null || target == null || !source.matches("\\+?[0-9]+") || !target.matches("\\+?[0-9]{1,20}")) target = source;

        // When the placed target call comes back through here, its source equals the destination
        // and it stops at this check, so it is never rewritten twice.
        if (target == null || target.equals(source)) return;
        long now = System.currentTimeMillis();
        // The original call re-created shortly after a rewrite is dropped instead of rewritten again.
        if (source.equals(lastRewriteSource) && now - lastRewriteAt < REWRITE_WINDOW_MS) {
            Log.i(TAG, "suppress recreated original source=" + source + " elapsedMs=" + (now - lastRewriteAt));
            call.disconnect();
            return;
        }
        Bundle extras = new Bundle();
        if (call.getDetails().getAccountHandle() != null)
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, call.getDetails().getAccountHandle());
        p.edit().putString("lastSource", source)
                .putString("lastResult", "InCallService: ngắt số gốc, gọi số đích ".concat(target))
                .putString("lastEvent", "Đã bắt cuộc gọi đi trong InCallService")
                .putLong("lastTime", System.currentTimeMillis())
                .putLong("lastEventTime", System.currentTimeMillis())
                .apply();
        Log.i(TAG, "direct rewrite source=" + source + " target=" + target + " account=" + call.getDetails().getAccountHandle());
        // Recorded before disconnecting, so a re-created original arriving within 6000 ms is
        // dropped by the check above.
        lastRewriteSource = source;
        lastRewriteAt = now;
        pendingSource = source;
        call.disconnect();
        // The new call is placed 250 ms after the disconnect is requested, on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new DialogRunnable(this, target, extras, 2), 250);
    }

    // Entry point used by DialogRunnable mode 2.
    public static void startDirectCall(PhonePrefixInCallService service, String target, Bundle extras) {
        service.placeDirectCall(target, extras);
    }

    private void placeDirectCall(String target, Bundle extras) {
        TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
        // No call is placed if the Telecom service is unavailable. The extras carry the original
        // account handle only when the original call had one.
        if (tm != null) { tm.placeCall(Uri.fromParts("tel", target, null), extras); Log.i(TAG, "direct target placed=" + target); }
    }

    public static void sendDtmf(char key) {
        if (activeCall == null) return;
        activeCall.playDtmfTone(key);
        // Stopping right after starting sends one short tone per key press.
        activeCall.stopDtmfTone();
    }
    public static void toggleMute() {
        if (instance == null) return;
        // The flag is this class's own record, not read back from CallAudioState, and it starts
        // false.
        muted = !muted;
        instance.setMuted(muted);
    }
    public static void toggleSpeaker() {
        if (instance == null) return;
        speaker = !speaker;
        // Toggles only between speaker and earpiece.
        instance.setAudioRoute(speaker ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_EARPIECE);
    }
}
