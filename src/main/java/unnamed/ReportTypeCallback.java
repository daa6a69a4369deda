/*
 * Stores the chosen report type in the activity and then starts either the export or the print
 * task, depending on the export flag.
 */
package unnamed;

import pl.elnobex.lbx_android.activities.ReportActivity;

/**
 * Short (0) or full (1) report, then export or print.
 */
public final class ReportTypeCallback implements DialogCallback {
    public final ReportActivity activity;

    public ReportTypeCallback(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelectedItem(int selectedItem) {
        ReportActivity.setReportMode(activity, selectedItem);
        // PrintListener resets this flag before printing, so it is set only on the export path.
        if (ReportActivity.isExported(activity)) {
            ReportActivity.callStartExport(activity);
        } else {
            ReportActivity.callStartPrintTask(activity);
        }
    }
}
