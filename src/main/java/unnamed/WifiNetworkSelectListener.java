/*
 * Network picker callback for the settings screen. Only a selection does anything: it copies the
 * network's name into the access-point SSID field and moves focus to the password field. Scan and
 * cancel do nothing.
 */
package unnamed;

import pl.elnobex.lbx_android.activities.SettingsActivity;
import pl.elnobex.lbx_android.dialog.DevicesDialogListener;
import pl.elnobex.lbx_android.model.Device;

/**
 * The picked network fills the AP-client SSID; the password field gets the focus.
 */
public final class WifiNetworkSelectListener implements DevicesDialogListener {
    public final SettingsActivity activity;

    public WifiNetworkSelectListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScanClick() {
    }

    @Override
    public void onCancelClick() {
    }

    @Override
    public void onSelectDeviceClick(Device network) {
        // The picked Device's name is used as the SSID text.
        SettingsActivity.getApSsidEdit(activity).setText(network.name);
        SettingsActivity.getApPassEdit(activity).requestFocus();
    }
}
