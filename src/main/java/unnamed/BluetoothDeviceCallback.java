package unnamed;

import pl.elnobex.lbx_android.activities.SettingsActivity;
import pl.elnobex.lbx_android.dialog.DeviceListener;
import pl.elnobex.lbx_android.model.Device;

/**
 * Keeps the picked Bluetooth printer and shows it on the printer button.
 */
public final class BluetoothDeviceCallback implements DeviceListener {
    public final SettingsActivity activity;

    public BluetoothDeviceCallback(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDeviceSelected(Device device) {
        SettingsActivity.setBtAddress(activity, device.address);
        SettingsActivity.setBtName(activity, device.name);
        if (device.name == null || device.name.length() == 0) {
            SettingsActivity.getPrinterButton(activity).setText(device.address);
        } else {
            SettingsActivity.getPrinterButton(activity).setText(device.name + " (" + device.address + ")");
        }
        SettingsActivity.getBuildinPrinterCheck(activity).setChecked(false);
    }

    @Override
    public void onStartDeviceSelection() {
    }
}
