package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.dialog.DeviceListener;
import pl.elnobex.lbx_android.dialog.DevicesDialogFragment;
import pl.elnobex.lbx_android.dialog.DevicesDialogListener;
import pl.elnobex.lbx_android.model.Device;

/**
 * Lets the user pick a Bluetooth device from the paired ones and, while discovery runs, those
 * found nearby; the choice goes to the callback. show() opens the list, scan() also starts
 * discovery at once. showDefault adds the "use as default" box.
 */
public final class BluetoothScanner implements DevicesDialogListener {
    public final Activity activity;
    public final DeviceListener callback;
    public final boolean showDefault;
    public DevicesDialogFragment dialog;
    public ArrayList<Device> devices = new ArrayList<>();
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

    public BluetoothScanner(Activity activity, DeviceListener callback, boolean showDefault) {
        this.activity = activity;
        this.callback = callback;
        this.showDefault = showDefault;
    }

    public static Device toDevice(BluetoothDevice bluetoothDevice) {
        Device device = new Device();
        device.bluetoothDevice = bluetoothDevice;
        device.name = bluetoothDevice.getName() != null ? bluetoothDevice.getName() : "";
        device.address = bluetoothDevice.getAddress();
        return device;
    }

    public void show() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice bluetoothDevice : adapter.getBondedDevices()) {
                devices.add(toDevice(bluetoothDevice));
            }
        }
        callback.onStartDeviceSelection();
        dialog = new DevicesDialogFragment(activity.getString(R.string.choose_printer), devices, true, this, showDefault);
        dialog.show(activity.getFragmentManager(), "DevicesDialog");
    }

    public void scan() {
        show();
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
            activity.registerReceiver(discoveryReceiver, filter);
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
        callback.onDeviceSelected(device);
    }

    public void stopDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        if (receiverRegistered) {
            activity.unregisterReceiver(discoveryReceiver);
            receiverRegistered = false;
        }
    }
}
