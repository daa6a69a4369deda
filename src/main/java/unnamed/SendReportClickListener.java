package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activity.ReportActivity;

/**
 * Send button of the report: builds the PDF and CSV and offers the e-mail apps.
 */
public final class SendReportClickListener implements View.OnClickListener {
    public final ReportActivity activity;

    public SendReportClickListener(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.new ShareMailTask().execute();
    }
}
