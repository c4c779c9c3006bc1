package vn.lorvolor.phoneprefix;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;
import android.util.Log;
import app.util.ParcelTrialUtils;

/**
 * Telecom hands each outgoing call to onPlaceCall before it is placed. Every path must answer with
 * exactly one placeCallUnmodified or redirectCall, or Telecom calls onRedirectionTimeout.
 */
public final class PrefixRedirectionService extends CallRedirectionService {
    private static final String TAG = "PhonePrefixRedirect";

    // Entry points used by RedirectionTask.
    public static void runLicenseCheck(PrefixRedirectionService service, Uri handle, PhoneAccountHandle account, boolean allowInteractiveResponse) {
        service.checkLicense(handle, account, allowInteractiveResponse);
    }

    public static void runHandleCall(PrefixRedirectionService service, Uri handle, PhoneAccountHandle account, boolean allowInteractiveResponse) {
        service.continueCall(handle, account, allowInteractiveResponse);
    }

    @Override
    public void onPlaceCall(Uri handle, PhoneAccountHandle account, boolean allowInteractiveResponse) {
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // When redirection is enabled but there is no valid key and no trial left, the answer
        // comes later from a RedirectionTask on a new thread instead of here. When redirection is
        // disabled, the license check is skipped entirely.
        if (prefs.getBoolean("enabled", false)
                && !ParcelTrialUtils.verifyLicenseToken(this, prefs.getString("license", ""))
                && !ParcelTrialUtils.hasRemainingTrial(this)) {
            new Thread(new RedirectionTask(this, handle, account, allowInteractiveResponse, 1), "PhonePrefix-TrialCheck").start();
            return;
        }
        handleCall(handle, account, allowInteractiveResponse);
    }

    @Override
    public void onRedirectionTimeout() {
        // Only records the timeout so it can be shown to the user.
        getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putString("lastResult", "Android Telecom timeout khi chuyển hướng")
                .putString("lastEvent", "Android Telecom gọi dịch vụ nhưng không nhận được phản hồi kịp thời")
                .putLong("lastEventTime", System.currentTimeMillis())
                .putLong("lastTime", System.currentTimeMillis()).apply();
        Log.e(TAG, "onRedirectionTimeout");
    }

    private void handleCall(Uri handle, PhoneAccountHandle account, boolean allowInteractiveResponse) {
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        String source = handle == null ? "(không có số)" : handle.toString();
        Log.i(TAG, "onPlaceCall source=" + source + ", account=" + account + ", interactive=" + allowInteractiveResponse);
        prefs.edit().putString("lastEvent", "Đã nhận yêu cầu từ Android Telecom: " + source)
                .putLong("lastEventTime", System.currentTimeMillis()).apply();
        if (!prefs.getBoolean("enabled", false)) {
            record(prefs, handle, "Giữ nguyên: chuyển hướng đang tắt");
            placeCallUnmodified();
            return;
        }
        // Checked again here because the trial may still be over after the background check. Such
        // calls go out unchanged.
        if (prefs.getBoolean("server_locked", false)
                || (!ParcelTrialUtils.verifyLicenseToken(this, prefs.getString("license", "")) && !ParcelTrialUtils.hasRemainingTrial(this))) {
            record(prefs, handle, "Giữ nguyên: đã hết dùng thử, chưa có key hợp lệ cho máy này");
            placeCallUnmodified();
            return;
        }
        if (handle == null || !"tel".equals(handle.getScheme())) {
            record(prefs, handle, "Giữ nguyên: cuộc gọi không phải số điện thoại");
            placeCallUnmodified();
            return;
        }
        String original = handle.getSchemeSpecificPart();
        String destination = prefs.getString("destination", "198");
        String number;
        // Same rule as the in-call path. For example, "+84901234567" with destination "5551234"
        // becomes "5551234", while a handle with non-digits keeps its original number.
        if (original != null && destination != null && original.matches("\\+?[0-9]+")
                && destination.matches("\\+?[0-9]{1,20}")) {
            number = destination;
        } else {
            number = original;
        }
        // This also covers dialing the destination itself.
        if (number == null || number.equals(original)) {
            record(prefs, handle, "Giữ nguyên: số không phù hợp hoặc đã là số đích " + destination);
            placeCallUnmodified();
            return;
        }
        // redirectCall needs an account, so without one the call goes out unchanged.
        if (account == null) {
            record(prefs, handle, "Giữ nguyên: Android không cung cấp SIM/PhoneAccount");
            placeCallUnmodified();
            return;
        }
        record(prefs, handle, "Đang yêu cầu gọi qua: " + number + " | SIM=" + account.getId());
        try {
            Uri target = Uri.fromParts("tel", number, null);
            // false asks Telecom not to confirm with the user first.
            redirectCall(target, account, false);
            Log.i(TAG, "redirectCall accepted target=" + target + ", api=" + Build.VERSION.SDK_INT);
        } catch (RuntimeException error) {
            record(prefs, handle, "Android từ chối redirect: ".concat(error.getClass().getSimpleName()));
            Log.e(TAG, "redirectCall failed target=".concat(number), error);
            placeCallUnmodified();
        }
    }

    private void continueCall(Uri handle, PhoneAccountHandle account, boolean allowInteractiveResponse) {
        handleCall(handle, account, allowInteractiveResponse);
    }

    private void checkLicense(Uri handle, PhoneAccountHandle account, boolean allowInteractiveResponse) {
        synchronized (ParcelTrialUtils.class) {
            // Locked on the class so concurrent checks don't overlap. checkTrialStatus runs only
            // when no trial remains, and the result is then handed back to the main looper.
            if (!ParcelTrialUtils.hasRemainingTrial(this)) ParcelTrialUtils.checkTrialStatus(this);
        }
        new Handler(Looper.getMainLooper()).post(new RedirectionTask(this, handle, account, allowInteractiveResponse, 0));
    }

    private void record(SharedPreferences p, Uri handle, String result) {
        // Stores the bare number, whereas handleCall's event line logs the full URI including its
        // scheme.
        String source = handle == null ? "(không có số)" : handle.getSchemeSpecificPart();
        p.edit().putString("lastSource", source).putString("lastResult", result).putLong("lastTime", System.currentTimeMillis()).apply();
    }
}
