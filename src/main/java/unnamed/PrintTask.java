/*
 * Runs one print or export of the report in the background behind a non-cancelable progress
 * dialog; the activity's busy flag keeps a second run from starting while one is in progress.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.activities.ReportActivity;

/**
 * Prints (or exports) the report off the UI thread; one print at a time.
 */
public final class PrintTask extends AsyncTask<String, Void, Void> {
    public final ReportActivity activity;
    public ProgressDialog dialog;

    public PrintTask(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        if (ReportActivity.isBusy(activity)) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the busy flag of
            // the running print is left as it is.
            cancel(false);
            return;
        }
        ReportActivity.setBusy(activity, true);
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.date_printing));
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected Void doInBackground(String... strings) {
        // The export flag chooses between exporting and printing.
        ReportActivity.callPrintReport(activity, ReportActivity.isExported(activity));
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (dialog != null) {
            dialog.dismiss();
        }
        ReportActivity.setBusy(activity, false);
        // The stopped flag is set by PrinterHandler when the printer reports a fault.
        if (ReportActivity.isStopped(activity)) {
            ReportActivity.callShowErrorDialog(activity, activity.getString(R.string.error));
        }
        // Returns to plain printing for the next run.
        ReportActivity.setExported(activity, false);
    }
}
