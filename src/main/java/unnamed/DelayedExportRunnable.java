package unnamed;

import pl.elnobex.lbx_android.activities.ReportActivity;

/**
 * Asks which full report to export once the type dialog has closed.
 */
public final class DelayedExportRunnable implements Runnable {
    public final ReportActivity activity;

    public DelayedExportRunnable(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ReportActivity.callShowFullReportTypeDialog(activity);
    }
}
