package unnamed;

import android.widget.TextView;

import java.util.Locale;

import pl.elnobex.lbx_android.activities.ScanActivity;

/**
 * One scanned code on the UI thread: stored as an extra entry of type 2 and appended as "n. code".
 */
public final class ShowMessageRunnable implements Runnable {
    public final ScanActivity activity;
    public final String code;

    public ShowMessageRunnable(ScanActivity activity, String code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void run() {
        TrackDatabase db = new TrackDatabase(activity);
        db.insertExtra(2, System.currentTimeMillis(), code);
        db.close();
        TextView view = ScanActivity.getScanDataView(activity);
        view.setText(view.getText().toString() + String.format(Locale.getDefault(), "%d. %s\n", ScanActivity.incrementScanCount(activity), code));
    }
}
