package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activity.ReportActivity;

/**
 * Save button of the report: builds the PDF and CSV and offers them to the share sheet.
 */
public final class SaveReportClickListener implements View.OnClickListener {
    public final ReportActivity activity;

    public SaveReportClickListener(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.new ShareChooserTask().execute();
    }
}
