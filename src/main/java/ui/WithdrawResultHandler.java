package ui;

import android.app.Dialog;
import android.widget.Toast;

import vn.lorvolor.phoneprefix.MainActivity;

/**
 * Runs on the UI thread with the server's answer to a withdrawal: 200 closes the dialog, any
 * other status says why it was refused and leaves the dialog open.
 */
public final class WithdrawResultHandler implements Runnable {

    public final MainActivity activity;
    public final int responseCode;
    public final Dialog dialog;
    public final int mode;

    public WithdrawResultHandler(MainActivity activity, int responseCode, Dialog dialog, int mode) {
        this.activity = activity;
        this.responseCode = responseCode;
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public final void run() {
        String message;
        switch (responseCode) {
            case 200:
                dialog.dismiss();
                message = "Đã gửi lệnh rút tiền, admin sẽ xử lý";
                break;
            case 400:
                message = "Thông tin ngân hàng không hợp lệ";
                break;
            case 409:
                message = "Số tiền vượt quá số dư có thể rút";
                break;
            case 422:
                message = "Tối thiểu 50.000 VNĐ mỗi lần rút";
                break;
            default:
                message = "Máy chủ từ chối lệnh rút (" + responseCode + ")";
                break;
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
