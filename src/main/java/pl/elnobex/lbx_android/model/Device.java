/*
 * Plain holder for a Bluetooth device with its name and address strings.
 */
package pl.elnobex.lbx_android.model;

import android.bluetooth.BluetoothDevice;

public class Device {
    public BluetoothDevice bluetoothDevice;
    public String name;
    public String address;
}
