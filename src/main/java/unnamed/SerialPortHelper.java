/*
 * Opens the scanner's serial port lazily. The first open creates /dev/ttyS1 at 9600 baud and
 * writes PrinterBridge.initData in chunks of at most 500 bytes, pausing 10 ms after each. Later
 * calls return the same port until close releases it.
 */
package unnamed;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;

import pl.elnobex.lbx_android.activities.ScanActivity;

/**
 * The HDX scanner's serial port (/dev/ttyS1, 9600 baud), opened once and sent the scanner's
 * set-up bytes in 500-byte parts.
 */
public final class SerialPortHelper {
    public final ScanActivity activity;
    public SerialPort serialPort = null;

    public SerialPortHelper(ScanActivity activity) {
        this.activity = activity;
    }

    public SerialPort open() throws IOException {
        if (serialPort == null) {
            serialPort = new SerialPort(new File("/dev/ttyS1"), 9600, 0);

            byte[] data = PrinterBridge.initData;
            for (int i = 0; i < data.length; i += 500) {
                // Math.min trims the last chunk, so for 1200 bytes the writes are 500, 500 and
                // 200.
                serialPort.getOutputStream().write(data, i, Math.min(500, data.length - i));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return serialPort;
    }

    public void close() {
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
    }
}
