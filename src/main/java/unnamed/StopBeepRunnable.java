package unnamed;

import hdx.HdxUtil;

import pl.elnobex.lbx_android.activities.NfcTagActivity;

/**
 * 500 ms after a tag read on HDX: ends the beep.
 */
public final class StopBeepRunnable implements Runnable {
    public final NfcTagActivity activity;

    public StopBeepRunnable(NfcTagActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        HdxUtil.buzzerControl(0);
    }
}
