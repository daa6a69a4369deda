package unnamed;

import pl.elnobex.lbx_android.activities.ReportActivity;

/**
 * Asks which full report to print once the type dialog has closed.
 */
public final class DelayedPrintRunnable implements Runnable {
    public final ReportActivity activity;

    public DelayedPrintRunnable(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ReportActivity.callShowFullReportTypeDialog(activity);
    }
}
