/*
 * Lets the user pick a Wi-Fi network on the settings screen. A click opens a
 * DevicesDialogFragment, registers this object as the activity's scanResultsCallback and starts a
 * scan. onResults turns each network into a Device, with the SSID as name and the BSSID as
 * address, and hands the list to the dialog. Choosing a network writes its SSID into ssidInput.
 * Choosing or cancelling unregisters the callback so later scan results no longer reach this
 * dialog.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.SettingsActivity;
import pl.elnobex.lbx_android.dialog.DevicesDialogFragment;
import pl.elnobex.lbx_android.dialog.DevicesDialogListener;
import pl.elnobex.lbx_android.model.Device;

/**
 * Starts a Wi-Fi scan and lists the networks found; picking one fills the client SSID field.
 */
public final class ScanButtonClickListener implements View.OnClickListener, ScanResultsCallback, DevicesDialogListener {
    public final SettingsActivity activity;
    public DevicesDialogFragment dialog;

    public ScanButtonClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        dialog = new DevicesDialogFragment(this.activity.getString(R.string.select_wifi), null, false, this, false);
        // The callback is registered before the scan starts, so results from this scan can reach
        // onResults.
        this.activity.scanResultsCallback = this;
        dialog.show(this.activity.getFragmentManager(), "DevicesDialog");
        onScanClick();
    }

    @Override
    public void onResults(ArrayList<WifiNetworkInfo> networks) {
        ArrayList<Device> devices = new ArrayList<>();
        for (WifiNetworkInfo network : networks) {
            Device device = new Device();
            device.name = network.ssid;
            device.address = network.bssid;
            devices.add(device);
        }
        // getActivity is null once the fragment is detached, for example after it was dismissed,
        // and the results are then dropped.
        if (dialog.getActivity() != null) {
            dialog.refreshDevices(devices);
            dialog.stopRefreshing();
        }
    }

    @Override
    public void onScanClick() {
        this.activity.wifiManager.startScan();
    }

    @Override
    public void onCancelClick() {
        this.activity.scanResultsCallback = null;
    }

    @Override
    public void onSelectDeviceClick(Device device) {
        this.activity.scanResultsCallback = null;
        this.activity.ssidInput.setText(device.name);
    }
}
