package unnamed;

import android.hardware.uhf.magic.reader;

import pl.elnobex.lbx_android.activities.UHFActivity;

/**
 * One inventory round of the UHF reader; each tag found reaches the handler in reader.a.
 */
public final class ScanTask implements Runnable {
    public final UHFActivity activity;

    public ScanTask(UHFActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        reader.Inventory();
    }
}
