package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import java.util.ArrayList;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.SettingsActivity;
import pl.elnobex.lbx_android.dialog.DevicesDialogFragment;
import pl.elnobex.lbx_android.dialog.DevicesDialogListener;
import pl.elnobex.lbx_android.model.Device;

/**
 * Lets the user pick the Bluetooth printer: "none", the paired devices and, while discovery runs,
 * the devices found nearby. The choice is kept in btAddress/btName and shown on the button.
 */
public final class BluetoothPickClickListener implements View.OnClickListener, DevicesDialogListener {
    public final SettingsActivity activity;
    public DevicesDialogFragment dialog;
    public ArrayList<Device> devices;
    public boolean receiverRegistered = false;

    public final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                for (Device device : devices) {
                    if (device.address.equals(bluetoothDevice.getAddress())) {
                        return;
                    }
                }
                devices.add(toDevice(bluetoothDevice));
                dialog.refreshDevices(devices);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                if (dialog.getActivity() != null) {
                    dialog.stopRefreshing();
                }
            }
        }
    };

    public BluetoothPickClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    public static Device toDevice(BluetoothDevice bluetoothDevice) {
        Device device = new Device();
        device.object = bluetoothDevice;
        device.name = bluetoothDevice.getName() != null ? bluetoothDevice.getName() : "";
        device.address = bluetoothDevice.getAddress();
        return device;
    }

    @Override
    public final void onClick(View view) {
        devices = new ArrayList<>();
        Device none = new Device();
        none.name = this.activity.getString(R.string.bluethooth_print_none);
        none.address = "";
        devices.add(none);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice bluetoothDevice : adapter.getBondedDevices()) {
                devices.add(toDevice(bluetoothDevice));
            }
        }
        dialog = new DevicesDialogFragment(this.activity.getString(R.string.select_printer), devices, true, this, false);
        dialog.show(this.activity.getFragmentManager(), "DevicesDialog");
        onScanClick();
    }

    @Override
    public void onScanClick() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            this.activity.registerReceiver(discoveryReceiver, filter);
            receiverRegistered = true;
        }
        adapter.startDiscovery();
    }

    @Override
    public void onCancelClick() {
        stopDiscovery();
    }

    @Override
    public void onSelectDeviceClick(Device device) {
        stopDiscovery();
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

    public void stopDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        if (receiverRegistered) {
            this.activity.unregisterReceiver(discoveryReceiver);
            receiverRegistered = false;
        }
    }
}
