package unnamed;

import android.app.ProgressDialog;

import java.io.IOException;

import pl.elnobex.lbx_android.activity.ReportActivity;

/**
 * The report print job for the Datecs printer, run by ReportWorker.
 */
public final class ReportBuilder implements ReportActivity.PrintJob {
    public final ReportActivity activity;

    public ReportBuilder(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(ProgressDialog dialog, EscPosStream printer) throws IOException {
        activity.printProtocolReport(dialog, printer);
    }
}
