/*
 * Handles a device picked from the Bluetooth list. It stores the device's address, shows the
 * printer dialog and then starts the connection; starting a new selection does nothing.
 */
package unnamed;

import pl.elnobex.lbx_android.activities.ReportActivity;
import pl.elnobex.lbx_android.dialog.DeviceListener;
import pl.elnobex.lbx_android.model.Device;

/**
 * Connects to the picked Bluetooth device; UiHandler starts the export once it is connected.
 */
public final class ExportCallback implements DeviceListener {
    public final ReportActivity activity;

    public ExportCallback(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDeviceSelected(Device device) {
        // The address is stored statically before the connection starts.
        ReportActivity.setBtAddress(device.address);
        ReportActivity.callShowPrinterDialog(activity);
        ReportActivity.callConnectBluetoothDevice(activity);
    }

    @Override
    public void onStartDeviceSelection() {
    }
}
