/*
 * Shows a progress dialog that neither back nor an outside touch can cancel, then starts a
 * ReportWorker on a new thread with a new ReportBuilder and that dialog.
 */
package unnamed;

import android.app.ProgressDialog;

import java.util.Objects;

import pl.elnobex.lbx_android.activity.ReportActivity;

public final class ShowReportProgressTask implements Runnable {
    public final ReportActivity activity;

    public ShowReportProgressTask(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ReportActivity activity = this.activity;
        Objects.requireNonNull(activity);
        ReportBuilder builder = new ReportBuilder(activity);
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(2131886211));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before the thread starts, so it is already visible when the worker
        // begins.
        dialog.show();
        (new Thread(new ReportWorker(activity, builder, dialog))).start();
    }
}
