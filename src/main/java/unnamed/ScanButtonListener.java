package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activities.UHFActivity;

/**
 * Scan button of the UHF screen: one more inventory round.
 */
public final class ScanButtonListener implements View.OnClickListener {
    public final UHFActivity activity;

    public ScanButtonListener(UHFActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startScan();
    }
}
