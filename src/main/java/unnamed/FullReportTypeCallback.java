/*
 * Handles the full-report type dialog. It stores the picked index as the report subtype, then
 * starts either an export or a print, depending on the activity's exported flag.
 */
package unnamed;

import pl.elnobex.lbx_android.activities.ReportActivity;

/**
 * Which full report, then export or print.
 */
public final class FullReportTypeCallback implements DialogCallback {
    public final ReportActivity activity;

    public FullReportTypeCallback(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelectedItem(int selectedItem) {
        // The subtype is stored before either task starts, so both of them see the choice.
        ReportActivity.setReportSubtype(activity, selectedItem);
        if (ReportActivity.isExported(activity)) {
            ReportActivity.callStartExport(activity);
        } else {
            ReportActivity.callStartPrintTask(activity);
        }
    }
}
