/*
 * Turns Bluetooth printer state messages into changes of ReportActivity's printer dialog and keeps
 * the shared printer-ready flag in step. Once a connection is made, it starts an export that was
 * already waiting.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.activities.ReportActivity;

/**
 * Bluetooth printer states (message 1, arg1 = BluetoothService state): 3 connected, 2
 * connecting; messages 5 and 6 = connection lost and failed. A pending export starts on connect.
 */
public final class UiHandler extends Handler {
    public final ReportActivity activity;

    /**
     * The no-argument Handler constructor binds this handler to the looper of the thread that
     * creates it, so messages are handled on that thread.
     */
    public UiHandler(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == 1) {
            if (message.arg1 == 3) {
                ReportActivity.callHidePrinterDialog(activity);
                ReportActivity.setPrinterReady(true);
                // Only an export that was already asked for starts here; otherwise the connection
                // just stays ready.
                if (ReportActivity.isExported(activity)) {
                    ReportActivity.callStartExport(activity);
                }
            } else if (message.arg1 == 2) {
                ReportActivity.callShowPrinterDialog(activity);
            }
        } else if (message.what == 5 || message.what == 6) {
            ReportActivity.callHidePrinterDialog(activity);
            // Cleared so that later prints do not assume a connection after it was lost or failed.
            ReportActivity.setPrinterReady(false);
            Toast.makeText(activity, activity.getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
        }
    }
}
