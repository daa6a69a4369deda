package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.SettingsActivity;
import pl.elnobex.lbx_android.dialog.DeviceListener;
import pl.elnobex.lbx_android.model.Device;

/**
 * Lets the user pick the Bluetooth printer through a BluetoothScanner: "none", the paired devices
 * and, while discovery runs, the devices found nearby. The choice is kept in btAddress/btName and
 * shown on the button.
 */
public final class BluetoothPickClickListener implements View.OnClickListener, DeviceListener {
    public final SettingsActivity activity;

    public BluetoothPickClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BluetoothScanner scanner = new BluetoothScanner(this.activity, this, false);
        Device none = new Device();
        none.name = this.activity.getString(R.string.bluethooth_print_none);
        none.address = "";
        scanner.devices.add(none);
        scanner.scan();
    }

    @Override
    public void onStartDeviceSelection() {
    }

    @Override
    public void onDeviceSelected(Device device) {
        this.activity.btAddress = device.address;
        this.activity.btName = device.address.length() > 0 ? device.name : "";
        if (this.activity.btAddress.length() == 0) {
            this.activity.bluetoothButton.setText(this.activity.getString(R.string.bluethooth_print_none));
        } else if (this.activity.btName.length() == 0) {
            this.activity.bluetoothButton.setText(this.activity.btAddress);
        } else {
            this.activity.bluetoothButton.setText(this.activity.btName + " (" + this.activity.btAddress + ")");
        }
    }
}
