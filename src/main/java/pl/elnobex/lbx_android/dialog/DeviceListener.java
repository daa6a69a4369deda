/*
 * Callback contract with two events: a device chosen, and selection started.
 */
package pl.elnobex.lbx_android.dialog;

import pl.elnobex.lbx_android.model.Device;

public interface DeviceListener {
    void onDeviceSelected(Device device);

    void onStartDeviceSelection();
}
