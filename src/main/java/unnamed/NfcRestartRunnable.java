package unnamed;

import hdx.HdxUtil;

import pl.elnobex.lbx_android.activities.NfcTagActivity;

/**
 * 500 ms after a tag read on HDX: ends the beep.
 */
public final class NfcRestartRunnable implements Runnable {
    public final NfcTagActivity activity;

    public NfcRestartRunnable(NfcTagActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        HdxUtil.buzzerControl(0);
    }
}
