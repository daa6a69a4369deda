package unnamed;

import pl.elnobex.lbx_android.activity.ScanActivity;

/**
 * Runs on the UI thread with a code read from the serial scanner: beeps and powers the scanner off
 * (HDX), then delivers the code like a vendor scanner result.
 */
public final class ScanResultTask implements Runnable {
    public final ScanActivity activity;
    public final String text;

    public ScanResultTask(ScanActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        if (this.activity.buzzerHandler != null) {
            this.activity.buzzerHandler.sendEmptyMessage(1);
        }
        this.activity.resultHandler.obtainMessage(10, this.text).sendToTarget();
    }
}
