package unnamed;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import pl.elnobex.lbx_android.activity.ReportActivity;

/**
 * Opens the RFCOMM (SPP) socket to the Datecs printer and hands its streams to the report screen.
 */
public final class ConnectRunnable implements Runnable {
    public final ReportActivity activity;
    public final String address;
    public final BluetoothAdapter adapter;
    public final ProgressDialog dialog;
    public final boolean showProgress;

    public ConnectRunnable(ReportActivity activity, String address, BluetoothAdapter adapter, ProgressDialog dialog, boolean showProgress) {
        this.activity = activity;
        this.address = address;
        this.adapter = adapter;
        this.dialog = dialog;
        this.showProgress = showProgress;
    }

    @Override
    public void run() {
        try {
            adapter.cancelDiscovery();
            BluetoothSocket socket = adapter.getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            socket.connect();
            activity.bluetoothSocket = socket;
            activity.initPrinter(socket.getInputStream(), socket.getOutputStream());
        } catch (IOException e) {
            activity.logWarning("Failed to connect: " + e.getMessage());
        } finally {
            if (showProgress) {
                activity.runOnUiThread(dialog::dismiss);
            }
        }
    }
}
