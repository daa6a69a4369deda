/*
 * Handles a broken Datecs printer connection by logging it, dropping the activity's printer stream
 * and clearing the shared connected flag.
 */
package unnamed;

import pl.elnobex.lbx_android.activity.ReportActivity;

/**
 * Told by EscPosStream when the Datecs printer connection breaks.
 */
public final class PrinterListener {
    public final ReportActivity activity;

    public PrinterListener(ReportActivity activity) {
        this.activity = activity;
    }

    public void onDisconnect() {
        ReportActivity.logOnUiThread(activity, "Printer is disconnected");
        // ReportWorker treats a null escPos as not connected and skips the job.
        activity.escPos = null;
        ReportActivity.printerConnected = false;
    }
}
