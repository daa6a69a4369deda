/*
 * Callbacks from the device picker: scan, cancel, or device chosen.
 */
package pl.elnobex.lbx_android.dialog;

import pl.elnobex.lbx_android.model.Device;

public interface DevicesDialogListener{
    void onScanClick();
    void onCancelClick();
    void onSelectDeviceClick(Device mDevice);
}
