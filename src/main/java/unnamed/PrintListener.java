/*
 * Decides what the print button leads to: nothing without Bluetooth or a built-in printer, the
 * report type choice when a printer can print, a Bluetooth connection when an address is stored,
 * and the export dialog otherwise.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.activities.ReportActivity;

/**
 * Print button: with a ready printer the report type is asked; a Bluetooth printer is connected
 * first, or picked when none is set.
 */
public final class PrintListener implements View.OnClickListener {
    public final ReportActivity activity;

    public PrintListener(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // A built-in printer needs no Bluetooth, so only the absence of both stops here.
        if (!ReportActivity.callIsBluetoothEnabled(activity) && !ReportActivity.isBuildinPrinter(activity)) {
            Toast.makeText(activity, activity.getString(R.string.bluetooth_not_enabled), Toast.LENGTH_LONG).show();
            return;
        }
        // Resetting the export flag makes ReportTypeCallback start printing rather than exporting.
        ReportActivity.setExported(activity, false);
        if (ReportActivity.isBuildinPrinter(activity) || ReportActivity.isPrinterReady()) {
            ReportActivity.callShowReportTypeDialog(activity);
        } else if (ReportActivity.getBtAddress() != null && ReportActivity.getBtAddress().length() > 0) {
            ReportActivity.callShowPrinterDialog(activity);
            // The printer dialog is shown before the connection attempt is started.
            ReportActivity.callConnectBluetoothDevice(activity);
        } else {
            ReportActivity.callShowExportDialog(activity);
        }
    }
}
