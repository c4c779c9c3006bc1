/*
 * Copies or shares the referral link held by this listener; action 0 copies it and any other value
 * opens the share chooser. Both branches do nothing unless the referral code has at least 8
 * characters.
 */
package vn.lorvolor.phoneprefix;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

public final class ShareLinkClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    /**
     * Only the length of the code is checked; the link is what gets copied or shared.
     */
    public final String referralCode;
    public final String referralLink;

    public ShareLinkClickListener(MainActivity activity, String referralCode, String referralLink, int action) {
        this.action = action;
        this.activity = activity;
        this.referralCode = referralCode;
        this.referralLink = referralLink;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                // Copies the referral link to the clipboard.
                if (referralCode.length() >= 8) {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
                    clipboard.setPrimaryClip(ClipData.newPlainText("Link AFF", referralLink));
                    Toast.makeText(activity, "Đã sao chép link giới thiệu", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: {
                // Shares the referral link through the system chooser.
                if (referralCode.length() >= 8) {
                    Intent sendIntent = new Intent("android.intent.action.SEND");
                    sendIntent.setType("text/plain");
                    // The shared text is a fixed invitation followed by the link.
                    sendIntent.putExtra("android.intent.extra.TEXT", "Mời bạn trải nghiệm PhonePrefix. Mở link để tải ứng dụng và ủng hộ mình nhé: " + referralLink);
                    try {
                        // The chooser asks the user to pick a target each time; if it cannot
                        // start, a toast is shown.
                        Intent chooser = Intent.createChooser(sendIntent, "Chia sẻ link giới thiệu");
                        activity.startActivity(chooser);
                    } catch (Exception e) {
                        Toast.makeText(activity, "Không mở được bảng chia sẻ", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
