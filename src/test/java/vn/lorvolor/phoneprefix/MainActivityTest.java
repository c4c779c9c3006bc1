/*
 * Robolectric tests for the main screen: switching among the three tabs, the dial pad editing at
 * the cursor, the call buttons, the forwarding switch and its menu toggle, copying the device
 * code, the refresh diagnostics, the default-dialer role flow, the guide sections and the menu's
 * links and restart. Each test starts the launcher activity through Screen.start() after
 * Screen.servers(Screen.NO_SERVER) and drives it by clicking and finding views by their visible
 * text or hint.
 */
package vn.lorvolor.phoneprefix;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.util.ParcelTrialUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void noServers() {
        Screen.servers(Screen.NO_SERVER);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text as a phone does
    public void launcherOpensMainScreenWithThreeTabs() {
        Activity activity = Screen.start();
        assertTrue(activity instanceof MainActivity);
        // Each tab label must fit on one line under real text measurement.
        for (String tab : new String[]{"ĐIỆN THOẠI", "AFF", "VỊ TRÍ"}) {
            TextView label = Screen.find(activity, tab);
            assertTrue(label.isShown());
            assertEquals(tab, 1, label.getLineCount());
        }
        assertTrue(Screen.find(activity, "GỌI").isShown());
    }

    @Test
    public void eachTabShowsItsOwnPanel() {
        MainActivity activity = Screen.start();
        Screen.click(activity, "VỊ TRÍ");
        assertTrue(Screen.find(activity, "TÌM").isShown());
        assertFalse(Screen.find(activity, "GỌI").isShown());
        assertFalse(Screen.find(activity, "RÚT TIỀN").isShown());
        // The selected tab's button text turns white.
        assertEquals(Color.WHITE, ((Button) Screen.find(activity, "VỊ TRÍ")).getCurrentTextColor());
        Screen.click(activity, "AFF");
        assertTrue(Screen.find(activity, "RÚT TIỀN").isShown());
        assertFalse(Screen.find(activity, "TÌM").isShown());
        Screen.click(activity, "ĐIỆN THOẠI");
        assertTrue(Screen.find(activity, "GỌI").isShown());
        assertFalse(Screen.find(activity, "RÚT TIỀN").isShown());
    }

    @Test
    public void keysInsertAtTheCursorAndBackspaceDeletesBeforeIt() {
        MainActivity activity = Screen.start();
        EditText number = Screen.find(activity, "Số điện thoại");
        // Typing 0, 9, 1 gives "091"; with the cursor set to 1, # goes in there to give "0#91",
        // and backspace removes the character before the cursor, leaving "091" with the cursor
        // back at 1.
        for (String key : new String[]{"0", "9", "1"}) Screen.click(activity, key);
        number.setSelection(1);
        Screen.click(activity, "#");
        assertEquals("0#91", number.getText().toString());
        Screen.click(activity, "⌫");
        assertEquals("091", number.getText().toString());
        assertEquals(1, number.getSelectionStart());
    }

    @Test
    public void callButtonsCallTheNumberAndABlankBoxOnlyWarns() {
        // With CALL_PHONE granted, GỌI starts ACTION_CALL directly; a blank box only toasts and
        // starts nothing.
        shadowOf(Screen.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity activity = Screen.start();
        Screen.click(activity, "GỌI");
        assertEquals("Nhập số cần gọi", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        ((EditText) Screen.find(activity, "Số điện thoại")).setText(" 0901234567 ");
        Screen.click(activity, "GỌI");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:0901234567"), call.getData());
        // GỌI 198 puts 198 into the number box and calls tel:198.
        Screen.click(activity, "GỌI 198");
        assertEquals("198", ((EditText) Screen.find(activity, "198")).getText().toString());
        assertEquals(Uri.parse("tel:198"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void forwardSwitchSavesEnabledAndTheMenuTogglesIt() {
        MainActivity activity = Screen.start();
        Switch forward = Screen.find(activity, "Chuyển hướng cuộc gọi đi sang 198");
        // The switch writes enabled at once; the menu item flips both the switch and the saved
        // value.
        forward.performClick();
        assertTrue(activity.prefs.getBoolean("enabled", false));
        Screen.click(activity, "BẬT/TẮT CHUYỂN HƯỚNG");
        assertFalse(forward.isChecked());
        assertFalse(activity.prefs.getBoolean("enabled", true));
    }

    @Test
    public void copyButtonPutsTheShownDeviceCodeOnTheClipboard() {
        // ANDROID_ID is set before the activity starts, because the device code is derived from
        // it; the test pins the code for this id.
        Settings.Secure.putString(Screen.app().getContentResolver(), Settings.Secure.ANDROID_ID, "stub-device-1");
        MainActivity activity = Screen.start();
        String code = ParcelTrialUtils.deviceIdHash(activity);
        assertEquals("A860338FE7BA69B4", code);
        assertTrue(activity.statusView.getText().toString().contains(code));
        Screen.click(activity, "SAO CHÉP MÃ MÁY");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void refreshShowsTheLastCallTheServiceRecordedAndTheRoles() {
        MainActivity activity = Screen.start();
        PrefixRedirectionService service = Robolectric.setupService(PrefixRedirectionService.class);
        // The service records the last call in the shared settings, which LÀM MỚI reads back; a
        // null account is accepted.
        shadowOf(service).placeCall(Uri.parse("tel:0901234567"), null, true);
        Screen.idle();
        shadowOf(activity.roleManager).addHeldRole(RoleManager.ROLE_DIALER);
        Screen.click(activity, "LÀM MỚI");
        String lastCall = activity.lastCallView.getText().toString();
        assertTrue(lastCall, lastCall.contains("0901234567") && lastCall.contains("chuyển hướng đang tắt"));
        String diagnostics = activity.diagnosticsView.getText().toString();
        // Holding ROLE_DIALER shows as default "có" (yes), while the call redirection role, not
        // held, shows "không" (no).
        assertTrue(diagnostics, diagnostics.contains("tel:0901234567") && diagnostics.contains("mặc định: có") && diagnostics.contains("chuyển hướng cuộc gọi: không"));
    }

    @Test
    public void defaultDialerAsksForPermissionsThenTheDialerAndRedirectionRoles() {
        MainActivity activity = Screen.start();
        // The order matters: the first press only asks for permissions with request code 44, the
        // second asks for the dialer role, and RESULT_OK from that request leads to the call
        // redirection role request.
        shadowOf(activity.roleManager).addAvailableRole(RoleManager.ROLE_DIALER);
        Screen.click(activity, "APP ĐIỆN THOẠI MẶC ĐỊNH");
        assertEquals(44, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(Screen.app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        Screen.click(activity, "APP ĐIỆN THOẠI MẶC ĐỊNH");
        Intent dialerRole = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoleManager.ROLE_DIALER, dialerRole.getStringExtra(Intent.EXTRA_ROLE_NAME));
        shadowOf(activity).receiveResult(dialerRole, Activity.RESULT_OK, null);
        assertEquals(RoleManager.ROLE_CALL_REDIRECTION, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_ROLE_NAME));
    }

    @Test
    public void guideOpensTheWebsiteAndItsSectionsStartAtTheChosenOne() {
        MainActivity activity = Screen.start();
        // The collapsed header's arrow changes from ▸ to ▾ when opened; tapping the opened header
        // opens getWebsiteUrl().
        Screen.click(activity, "▸  HƯỚNG DẪN");
        assertTrue(Screen.find(activity, "▾  HƯỚNG DẪN & MUA KEY TRÊN WEBSITE").isShown());
        Screen.click(activity, "▾  HƯỚNG DẪN & MUA KEY TRÊN WEBSITE");
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(activity.getWebsiteUrl()), website.getData());
        // Choosing a section tab hides the other sections' text and turns that tab's text white.
        Screen.click(activity, "GIỚI THIỆU");
        TextView settingsSection = Screen.find(activity, "1. Cài đặt: bấm APP ĐIỆN THOẠI MẶC ĐỊNH, cho phép các quyền, rồi bật công tắc chuyển hướng.");
        assertFalse(settingsSection.isShown());
        assertTrue(((TextView) Screen.find(activity, "3. AFF: chia sẻ link giới thiệu; rút tiền từ 50.000 VNĐ mỗi lần.")).isShown());
        assertEquals(Color.WHITE, ((Button) Screen.find(activity, "GIỚI THIỆU")).getCurrentTextColor());
        Screen.click(activity, "CÀI ĐẶT");
        assertTrue(settingsSection.isShown());
    }

    @Test
    public void menuOpensZaloLinksAndRestartsTheScreen() {
        MainActivity activity = Screen.start();
        // The two chat menu items open their links, and restart starts a new MainActivity and
        // finishes this one.
        Screen.click(activity, "ZALO");
        assertEquals(Uri.parse("https://zalo.me/0900000000"), shadowOf(activity).getNextStartedActivity().getData());
        Screen.click(activity, "CỘNG ĐỒNG ZALO");
        assertEquals(Uri.parse("https://zalo.me/g/examplegroup"), shadowOf(activity).getNextStartedActivity().getData());
        Screen.click(activity, "KHỞI ĐỘNG LẠI");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
