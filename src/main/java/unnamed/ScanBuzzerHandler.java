package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import hdx.HdxUtil;

import pl.elnobex.lbx_android.activities.ScanActivity;

/**
 * HDX scanner after a read: message 1 beeps and powers the scan engine off, message 2 (500 ms
 * later) ends the beep.
 */
public final class ScanBuzzerHandler extends Handler {
    public final ScanActivity activity;

    public ScanBuzzerHandler(ScanActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                removeMessages(2);
                HdxUtil.buzzerControl(1);
                HdxUtil.PowerOffScan();
                sendEmptyMessageDelayed(2, 500);
                break;

            case 2:
                HdxUtil.buzzerControl(0);
                break;
        }
    }
}
