/*
 * Robolectric tests for call handling: the redirection service's answer for each setting, the
 * trial and license checks, the in-call service rewriting dialled calls as default dialer, and the
 * in-call screen's controls. They share the app's "settings" preferences, which each test writes
 * before placing a call. bindInCallService must run before any addCall, because it stores the
 * service in inCallService and installs the proxy adapter that fills adapterCalls, the list the
 * assertions read.
 */
package vn.lorvolor.phoneprefix;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCallRedirectionService.RedirectionResult;
import org.robolectric.shadows.ShadowCallRedirectionService.RedirectionResult.RedirectionResultType;

import app.util.ParcelTrialUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Back-dating trial_start by 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms makes hasRemainingTrial
     * false, so these tests assume a trial shorter than four days; the L keeps the product in
     * long.
     */
    private static final long FOUR_DAYS = 4L * 24 * 60 * 60 * 1000;
    /**
     * The account every fake call is placed on; tests compare it with the redirected or re-placed
     * call's account to check that the SIM is kept.
     */
    private static final PhoneAccountHandle SIM = new PhoneAccountHandle(new ComponentName("com.android.phone", "Sim"), "sim1");

    private SharedPreferences prefs;
    /**
     * Each entry is the adapter method's name, a space and its first argument (empty when it has
     * none), in call order, e.g. "disconnectCall 1".
     */
    private final List<String> adapterCalls = new ArrayList<>();
    private PhonePrefixInCallService inCallService;

    @Before
    public void setUp() {
        Screen.servers(Screen.NO_SERVER);
        // The same preferences file name MockLocationService reads; tests put enabled, license and
        // trial_start here before a call.
        prefs = Screen.app().getSharedPreferences("settings", 0);
    }

    /**
     * A fresh service per call; the result may come from a background RedirectionTask, so the test
     * waits until the shadow holds a result before returning it.
     */
    private RedirectionResult placeCall(String handle) throws InterruptedException {
        PrefixRedirectionService service = Robolectric.setupService(PrefixRedirectionService.class);
        shadowOf(service).placeCall(Uri.parse(handle), SIM, true);
        Screen.waitFor(() -> shadowOf(service).getRedirectionResult().isPresent());
        return shadowOf(service).getRedirectionResult().get();
    }

    // Binds the in-call service as Telecom does, with an adapter that records what the app asks of it.
    private IInCallService bindInCallService() throws Exception {
        inCallService = Robolectric.setupService(PhonePrefixInCallService.class);
        // asInterface wraps the binder from onBind so the test can call setInCallAdapter and
        // addCall as Telecom would.
        IInCallService binder = IInCallService.Stub.asInterface(inCallService.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
        // One dynamic-proxy handler serves every IInCallAdapter method, so whatever the app asks
        // is recorded without a real Telecom behind it, and the handler returns null.
        binder.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(), new Class<?>[]{IInCallAdapter.class},
                (proxy, method, args) -> {
                    adapterCalls.add(method.getName() + " " + (args == null ? "" : args[0]));
                    return null;
                }));
        // Idles so the adapter is in place before the test adds calls.
        Screen.idle();
        return binder;
    }

    private static ParcelableCall dialing(String id, String number) {
        // A DIALING call on SIM with a tel: handle; the child and conferenceable id lists are
        // given as empty lists.
        return new ParcelableCall.ParcelableCallBuilder().setId(id).setState(Call.STATE_DIALING)
                .setHandle(Uri.fromParts("tel", number, null)).setAccountHandle(SIM)
                .setChildCallIds(List.of()).setConferenceableCallIds(List.of()).createParcelableCall();
    }

    @Test
    public void redirectsAnOutgoingCallToTheDestinationDuringTheTrial() throws Exception {
        // With no trial_start the trial is still running (the trial test checks this), so turning
        // enabled on is enough for the call to go to tel:198 on the same SIM.
        prefs.edit().putBoolean("enabled", true).commit();
        RedirectionResult result = placeCall("tel:0901234567");
        assertEquals(RedirectionResultType.REDIRECT_CALL, result.getRedirectionResultType());
        assertEquals(Uri.parse("tel:198"), result.getRedirectCallArgs().get().getHandle());
        assertEquals(SIM, result.getRedirectCallArgs().get().getTargetPhoneAccount());
    }

    @Test
    public void placesTheCallUnmodifiedWhenDisabledOrNotADialledNumber() throws Exception {
        // With enabled unset, the call goes through unchanged and lastResult records that
        // redirection is off.
        assertEquals(RedirectionResultType.PLACE_CALL_UNMODIFIED, placeCall("tel:0901234567").getRedirectionResultType());
        assertTrue(prefs.getString("lastResult", "").contains("chuyển hướng đang tắt"));
        prefs.edit().putBoolean("enabled", true).commit();
        // Even with redirection on, a service code is left unchanged; tel:*100%23 decodes to
        // *100#, which is what lastSource holds.
        assertEquals(RedirectionResultType.PLACE_CALL_UNMODIFIED, placeCall("tel:*100%23").getRedirectionResultType());
        assertEquals("*100#", prefs.getString("lastSource", ""));
    }

    @Test
    public void anEndedTrialWithoutAKeyChecksInTheBackgroundThenPlacesTheCallUnmodified() throws Exception {
        // The ended trial sends the call to the background license check; the stored token is one
        // verifyLicenseToken rejects (see the next test), so the call is placed unchanged and
        // lastResult says the trial has ended.
        prefs.edit().putBoolean("enabled", true).putString("license", "bm90LWEta2V5").putLong("trial_start", System.currentTimeMillis() - FOUR_DAYS).commit();
        assertEquals(RedirectionResultType.PLACE_CALL_UNMODIFIED, placeCall("tel:0901234567").getRedirectionResultType());
        assertTrue(prefs.getString("lastResult", "").contains("đã hết dùng thử"));
    }

    @Test
    public void trialRunsForItsLengthAndOnlyTheMakersSignatureVerifies() {
        assertTrue(ParcelTrialUtils.hasRemainingTrial(Screen.app()));
        prefs.edit().putLong("trial_start", System.currentTimeMillis() - FOUR_DAYS).commit();
        assertFalse(ParcelTrialUtils.hasRemainingTrial(Screen.app()));
        // An empty token, a Base64-shaped token and text that is not Base64 must each return false
        // rather than throw.
        for (String token : new String[]{"", "bm90LWEta2V5", "%%not base64%%"}) {
            assertFalse(ParcelTrialUtils.verifyLicenseToken(Screen.app(), token));
        }
    }

    @Test
    public void defaultDialerRewritesTheCallToTheDestinationOnce() throws Exception {
        prefs.edit().putBoolean("enabled", true).commit();
        IInCallService telecom = bindInCallService();
        // The first dialled call is disconnected through the adapter, and no replacement call
        // exists yet.
        telecom.addCall(dialing("1", "0907654321"));
        Screen.idle();
        assertEquals(List.of("disconnectCall 1"), adapterCalls);
        TelecomManager telecomManager = Screen.app().getSystemService(TelecomManager.class);
        assertTrue(shadowOf(telecomManager).getAllOutgoingCalls().isEmpty());
        // The replacement call to tel:198, on the same SIM, appears only after 250 ms of delayed
        // main-looper work has run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(Uri.parse("tel:198"), shadowOf(telecomManager).getOnlyOutgoingCall().address);
        assertEquals(SIM, shadowOf(telecomManager).getOnlyOutgoingCall().extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        // After a second call to the same number and a call to 198 itself, only calls 1 and 2 have
        // been disconnected and still only one call has been placed, so the 198 call is left alone
        // and no second redial is made.
        telecom.addCall(dialing("2", "0907654321"));
        telecom.addCall(dialing("3", "198"));
        Screen.idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("disconnectCall 1", "disconnectCall 2"), adapterCalls);
        assertEquals(1, shadowOf(telecomManager).getAllOutgoingCalls().size());
        // The static activeSource and activeTarget hold the pair last rewritten.
        assertEquals("0907654321", PhonePrefixInCallService.activeSource);
        assertEquals("198", PhonePrefixInCallService.activeTarget);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text as a phone does
    public void inCallScreenShowsTheCallAndControlsIt() throws Exception {
        IInCallService telecom = bindInCallService();
        telecom.addCall(dialing("7", "0912345678"));
        Screen.idle();
        // Adding a call makes the service start InCallActivity; the test builds the activity from
        // that very intent, as the system would.
        Intent screen = shadowOf(inCallService).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), screen.getComponent().getClassName());
        InCallActivity activity = Robolectric.buildActivity(InCallActivity.class, screen).setup().get();
        assertEquals("0912345678", activity.numberView.getText().toString());
        TextView phone = Screen.find(activity, "Điện thoại");
        // The label's right edge plus its parent's left offset must lie within the window width.
        assertTrue(phone.getRight() + ((View) phone.getParent()).getLeft() <= activity.getWindow().getDecorView().getWidth());
        assertTrue(phone.getLineCount() <= 2);

        // muted and speaker are static, so the test reads their current values rather than
        // assuming false.
        boolean wasMuted = PhonePrefixInCallService.muted;
        activity.muteButton.performClick();
        // The first adapter call carries the flipped mute flag, and the button label then shows
        // the action for the new state.
        assertEquals("mute " + !wasMuted, adapterCalls.get(0));
        assertEquals(wasMuted ? "Tắt tiếng" : "Bật tiếng", activity.muteButton.getText().toString());
        boolean wasSpeaker = PhonePrefixInCallService.speaker;
        activity.speakerButton.performClick();
        // The argument is the route constant, so turning the speaker on records "setAudioRoute 8"
        // (ROUTE_SPEAKER) and turning it off records "setAudioRoute 1" (ROUTE_EARPIECE).
        assertEquals("setAudioRoute " + (wasSpeaker ? CallAudioState.ROUTE_EARPIECE : CallAudioState.ROUTE_SPEAKER), adapterCalls.get(1));
        assertEquals(wasSpeaker ? "Loa ngoài" : "Loa ngoài: BẬT", activity.speakerButton.getText().toString());

        Screen.click(activity, "Bàn phím");
        assertEquals(View.VISIBLE, activity.keypadPanel.getVisibility());
        Screen.find(activity.keypadPanel, "5").performClick();
        // Pressing 5 records a play and then a stop request; both show 7 because the proxy records
        // args[0], the call id, not the digit.
        assertEquals(List.of("playDtmfTone 7", "stopDtmfTone 7"), adapterCalls.subList(2, 4));
        Screen.click(activity, "Kết thúc");
        // Ending the call disconnects call 7, finishes the screen and starts no other activity.
        assertEquals("disconnectCall 7", adapterCalls.get(4));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
