package unnamed;

import android.os.CountDownTimer;

import pl.elnobex.lbx_android.activities.ScanActivity;

/**
 * Time limit of one HDX trigger: when it runs out the scan is over and the next trigger is
 * allowed.
 */
public final class ScanTimer extends CountDownTimer {
    public final ScanActivity activity;

    public ScanTimer(ScanActivity activity, int millis) {
        super(millis, millis);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        activity.scanTriggered = false;
    }
}
