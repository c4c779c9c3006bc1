/*
 * Sets four numbered stat lines from values passed in as strings, adding a currency suffix to the
 * two money lines. The strings are shown as given, with no number formatting, so "00" stays "00".
 */
package vn.lorvolor.phoneprefix;

import android.widget.Button;
import android.widget.TextView;

public final class StatsUpdater implements Runnable {

    public final TextView clicksView;
    public final String clicks;
    public final TextView paidView;
    public final String paid;
    public final TextView withdrawableView;
    public final String withdrawable;
    public final TextView withdrawnView;
    public final String withdrawn;
    public final Button button;

    public StatsUpdater(TextView clicksView, String clicks, TextView paidView, String paid, TextView withdrawableView, String withdrawable, TextView withdrawnView, String withdrawn, Button button) {
        this.clicksView = clicksView;
        this.clicks = clicks;
        this.paidView = paidView;
        this.paid = paid;
        this.withdrawableView = withdrawableView;
        this.withdrawable = withdrawable;
        this.withdrawnView = withdrawnView;
        this.withdrawn = withdrawn;
        this.button = button;
    }

    @Override
    public final void run() {
        clicksView.setText("1. Khách mở link/tải: " + clicks);
        paidView.setText("2. Khách đã thanh toán: " + paid);
        withdrawableView.setText("3. Số tiền có thể rút: " + withdrawable + " VNĐ");
        withdrawnView.setText("4. Số tiền đã rút: " + withdrawn + " VNĐ");
        // The withdrawable amount is also stored as the button's tag, so reading that tag gives
        // the same string shown on the third line.
        button.setTag(withdrawable);
    }
}
