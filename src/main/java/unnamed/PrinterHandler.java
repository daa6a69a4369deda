/*
 * Turns messages from the built-in printer into user feedback. A fault byte marks printing as
 * stopped, shows an error, interrupts the current serial writer's thread, drops the writer and
 * reconnects the printer. Connection states only show a toast.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.activities.ReportActivity;

/**
 * Built-in printer replies: message 2 carries the status byte (8 voltage, 4 no paper, 2
 * overheat: printing stops and the printer is reopened); message 1 its connection state.
 */
public final class PrinterHandler extends Handler {
    public final ReportActivity activity;

    public PrinterHandler(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        // Message 2 carries the status bytes in obj; only the first byte is read.
        if (message.what == 2) {
            byte[] status = (byte[]) message.obj;
            String error = null;
            // Each status is compared as a whole byte, so a byte with several fault bits set, such
            // as 12, matches none of them.
            if (status[0] == 8) {
                error = activity.getString(R.string.status_printer_voltage);
            } else if (status[0] == 4) {
                error = activity.getString(R.string.status_printer_no_paper);
            } else if (status[0] == 2) {
                error = activity.getString(R.string.status_printer_overheat);
            }
            if (error != null) {
                // PrintTask reads this flag after the run to show its error.
                ReportActivity.setStopped(activity, true);
                ReportActivity.callShowErrorDialog(activity, error);
                SerialPrinterWriter writer = ReportActivity.getSerialPrinter(activity);
                if (writer != null && writer.writeThread != null) {
                    writer.writeThread.interrupt();
                }
                // The writer is dropped before callConnectPrinter, which connects the printer
                // again.
                ReportActivity.setSerialPrinter(activity, null);
                ReportActivity.callConnectPrinter(activity);
            }
        } else if (message.what == 1) {
            // States other than 2, 4, 5 and 6 are ignored.
            int state = message.arg1;
            if (state == 2) {
                Toast.makeText(activity, activity.getString(R.string.connecting_with_printer), Toast.LENGTH_SHORT).show();
            } else if (state == 4) {
                Toast.makeText(activity, activity.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
            } else if (state == 5) {
                Toast.makeText(activity, activity.getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
            } else if (state == 6) {
                Toast.makeText(activity, activity.getString(R.string.connected_with_printer), Toast.LENGTH_SHORT).show();
            }
        }
        super.handleMessage(message);
    }
}
