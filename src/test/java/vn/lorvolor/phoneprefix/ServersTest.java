/*
 * Each test launches MainActivity under Robolectric with every server property aimed at the shared
 * stub process and ANDROID_ID set to stub-device-1. It then polls the main looper for what the
 * app's background jobs post: dialogs, toasts, preference keys, status text and affiliate stats.
 * Tests that need another device or an unreachable server change that setting before the launch,
 * or before the click that starts the job. The stub keeps its state in memory for the whole run,
 * so a successful withdrawal stays recorded for later tests.
 */
package vn.lorvolor.phoneprefix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that talk to the servers, against stubs/StubServer.java on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * The stub's base address, used to build the referral link the app is expected to copy and
     * share.
     */
    private String stub;

    @Before
    public void setUp() throws Exception {
        stub = Screen.stub();
        Screen.servers(stub);
        // Every test starts as stub-device-1; tests that need another device call device() again
        // before Screen.start().
        device("stub-device-1");
    }

    private static void device(String androidId) {
        Settings.Secure.putString(Screen.app().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    private static Dialog noticeDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // AlertDialogs are skipped so that the update offer, which is also shown at launch, is
            // not taken for the notice. The first other shown dialog containing "THÔNG BÁO" wins,
            // and null means none is shown.
            if (!(dialog instanceof AlertDialog) && Screen.find(dialog.getWindow().getDecorView(), "THÔNG BÁO") != null) return dialog;
        }
        return null;
    }

    @Test
    public void startOffersANewerVersion() throws Exception {
        MainActivity activity = Screen.start();
        // The update check runs off the main thread, so the test polls until an alert appears; its
        // message carries the stub's version code.
        Screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Phiên bản mới: 2", shadowOf(update).getMessage().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        // Pressing the positive button is expected to start an activity whose data is the download
        // URL from the stub's update.json.
        assertEquals(Uri.parse("https://backend.example/downloads/phoneprefix-2.apk"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void newestNoticeShowsUnescapedOnceOnly() throws Exception {
        MainActivity first = Screen.start();
        Screen.waitFor(() -> noticeDialog() != null && first.prefs.contains("server_locked"));
        View notice = noticeDialog().getWindow().getDecorView();
        // The stub sends quotes and non-ASCII characters as JSON escapes, so these exact strings
        // show that the app decoded them.
        assertNotNull(Screen.find(notice, "Bảo trì \"máy chủ\""));
        assertNotNull(Screen.find(notice, "Máy chủ bảo trì lúc 23:00.\nVui lòng thử lại sau."));
        Screen.find(notice, "ĐÃ HIỂU").performClick();
        // Clearing the shown dialogs and the server_locked key lets the second launch be judged on
        // its own. Once server_locked is stored again, that launch has reached the server, and no
        // notice dialog means the same notice is not shown twice.
        ShadowDialog.reset();
        first.prefs.edit().remove("server_locked").commit();
        Screen.start();
        Screen.waitFor(() -> first.prefs.contains("server_locked"));
        assertNull(noticeDialog());
    }

    @Test
    public void serverLockIsSavedAndShown() throws Exception {
        // This test relies on stub-device-2 being locked in the stub's data.
        device("stub-device-2");
        MainActivity activity = Screen.start();
        Screen.waitFor(() -> activity.statusView.getText().toString().contains("máy đã bị khóa bởi máy chủ"));
        assertTrue(activity.prefs.getBoolean("server_locked", false));
    }

    @Test
    public void licensedDeviceAsksTheLicenceServerWhichRefuses() throws Exception {
        MainActivity activity = Screen.start();
        Screen.waitFor(() -> activity.prefs.contains("server_locked"));
        // The default of true makes this pass only if false was actually stored. The stub refuses
        // the licence check, so no licence is saved and the trial text shows.
        assertFalse(activity.prefs.getBoolean("server_locked", true));
        assertFalse(activity.prefs.contains("license"));
        assertTrue(activity.statusView.getText().toString().contains("đang dùng thử"));
    }

    @Test
    public void affiliatePanelShowsStatsAndResetsWhenTheServerFails() throws Exception {
        device("stub-device-2");
        MainActivity activity = Screen.start();
        Screen.click(activity, "AFF");
        // Stats arrive from a background request, so the first line is polled; the withdraw
        // button's tag then holds the available amount as a string.
        Screen.waitFor(() -> "1. Khách mở link/tải: 2".contentEquals(activity.affiliateStats[0].getText()));
        assertEquals("3. Số tiền có thể rút: 20000 VNĐ", activity.affiliateStats[2].getText().toString());
        assertEquals("20000", activity.withdrawButton.getTag());
        // With the servers pointed at an address nothing answers, a refresh is expected to fail
        // and reset the stats to their "00" placeholders.
        Screen.servers(Screen.NO_SERVER);
        Screen.click(activity, "LÀM MỚI AFF");
        Screen.waitFor(() -> "1. Khách mở link/tải: 00".contentEquals(activity.affiliateStats[0].getText()));
    }

    // Opens the withdrawal dialog, filled in with a bank, a holder and an account number or blank.
    private static Dialog withdrawalForm(MainActivity activity, boolean filled) {
        Screen.click(activity, "RÚT TIỀN");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();
        if (filled) {
            // The bank spinner has no text to search for, so it is reached as the sibling just
            // before the holder field in the same parent.
            EditText holder = Screen.find(form, "Tên chủ tài khoản");
            ViewGroup content = (ViewGroup) holder.getParent();
            ((Spinner) content.getChildAt(content.indexOfChild(holder) - 1)).setSelection(4);
            holder.setText("Nguyen Van A");
            ((EditText) Screen.find(form, "Số tài khoản")).setText("0123456789");
        }
        return dialog;
    }

    private static void send(Dialog dialog) {
        Screen.find(dialog.getWindow().getDecorView(), "GỬI LỆNH").performClick();
    }

    @Test
    public void withdrawalSendsTheAvailableAmountAndClosesOnSuccess() throws Exception {
        MainActivity activity = Screen.start();
        Screen.click(activity, "AFF");
        Screen.waitFor(() -> "150000".equals(activity.withdrawButton.getTag()));
        // An unfilled form is refused at once with a toast, without waiting. The test then fills a
        // fresh dialog and sends 150000, which is above the stub's 50000 minimum.
        send(withdrawalForm(activity, false));
        assertEquals("Vui lòng nhập đủ thông tin", ShadowToast.getTextOfLatestToast());
        Dialog dialog = withdrawalForm(activity, true);
        send(dialog);
        // The dialog closes only after the stub accepts the withdrawal.
        Screen.waitFor(() -> !dialog.isShowing());
        assertEquals("Đã gửi lệnh rút tiền, admin sẽ xử lý", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withdrawalRefusedBelowTheMinimumOrWithoutAServerKeepsTheDialog() throws Exception {
        device("stub-device-2");
        MainActivity activity = Screen.start();
        Screen.click(activity, "AFF");
        Screen.waitFor(() -> "20000".equals(activity.withdrawButton.getTag()));
        Dialog dialog = withdrawalForm(activity, true);
        send(dialog);
        // 20000 is under the stub's 50000 minimum, so the stub answers 422 and the app shows the
        // minimum message. The same dialog is then sent again with no server reachable.
        Screen.waitFor(() -> "Tối thiểu 50.000 VNĐ mỗi lần rút".equals(ShadowToast.getTextOfLatestToast()));
        Screen.servers(Screen.NO_SERVER);
        send(dialog);
        Screen.waitFor(() -> "Không kết nối được máy chủ".equals(ShadowToast.getTextOfLatestToast()));
        // Neither failure may close the dialog.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void referralLinkIsCopiedAndSharedAndAHandoffIsClaimed() throws Exception {
        // The deep link carries a handoff token that the stub's data must map to a referral code.
        // The app claims it, stores the code and drops the pending token.
        MainActivity activity = Screen.start(new Intent(Intent.ACTION_VIEW, Uri.parse("phoneprefix://aff?handoff=welcome-1")));
        Screen.waitFor(() -> "Đã ghi nhận mã giới thiệu đầu tiên.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("PPA860338F", activity.prefs.getString("incoming_aff_ref", ""));
        assertFalse(activity.prefs.contains("pending_aff_handoff"));
        assertEquals(activity.buildAffiliateUrl(), shadowOf(activity.referralWebView).getLastLoadedUrl());
        assertTrue(activity.buildAffiliateUrl().endsWith("?ref=PPA860338F&incoming_aff_ref=PPA860338F"));
        Screen.click(activity, "AFF");
        Screen.click(activity, "SAO CHÉP LINK");
        // The link is the stub address plus /r/ and the code, which is the form the stub redirects
        // back into the app.
        String link = stub + "/r/PPA860338F";
        assertEquals(link, activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        Screen.click(activity, "CHIA SẺ LINK");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing wraps a send intent in a chooser; the shared text only has to end with the link.
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }
}
