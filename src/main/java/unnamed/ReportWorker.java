/*
 * Runs a print job against the activity's Datecs printer stream, logs a missing printer or any
 * failure as a warning, and always dismisses the progress dialog on the UI thread.
 */
package unnamed;

import android.app.ProgressDialog;

import java.io.IOException;

import pl.elnobex.lbx_android.activity.ReportActivity;

/**
 * Runs a print job on the connected Datecs printer off the UI thread, then closes the progress
 * dialog.
 */
public final class ReportWorker implements Runnable {
    public final ReportActivity activity;
    public final ReportActivity.PrintJob job;
    public final ProgressDialog dialog;

    public ReportWorker(ReportActivity activity, ReportActivity.PrintJob job, ProgressDialog dialog) {
        this.activity = activity;
        this.job = job;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            // PrinterListener sets escPos to null when the connection breaks.
            if (activity.escPos == null) {
                activity.logWarning("Printer is not connected");
            } else {
                job.run(dialog, activity.escPos);
            }
        } catch (IOException e) {
            activity.logWarning("I/O error occurs: " + e.getMessage());
        } catch (Exception e) {
            // Any other exception is logged too, so nothing escapes the worker thread.
            activity.logWarning("Critical error occurs: " + e.getMessage());
        } finally {
            // In finally, so the dialog closes even when the job failed or never ran.
            activity.runOnUiThread(dialog::dismiss);
        }
    }
}
