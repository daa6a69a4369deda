/*
 * Wraps one serial port and a background reader. open closes any previous port and thread, opens
 * the device at the given baud rate and starts a thread that reads up to 64 bytes at a time and
 * passes each non-empty read to readCallback. write sends bytes to the open port, and close
 * interrupts the thread and closes the port. The three methods are synchronized on the instance,
 * but the read thread is not.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import android_serialport_api.SerialPort;

/**
 * A serial device opened at a baud rate, with a read thread that hands every read to
 * readCallback.
 */
public class SerialPortConnection {
    public SerialPort port;
    public ReadCallback readCallback;
    public Thread readThread;

    public synchronized boolean open(String device, int baudRate) {
        // Calling close first stops the previous reader and releases the previous port before a
        // new one is opened.
        close();
        try {
            port = new SerialPort(new File(device), baudRate, 0);
        } catch (IOException | SecurityException e) {
            Log.w("SerialPortConnection", "open " + device + ": " + e.getMessage());
            port = null;
            return false;
        }
        final InputStream input = port.getInputStream();
        readThread = new Thread() {
            @Override
            public void run() {
                byte[] buffer = new byte[64];
                while (!isInterrupted()) {
                    try {
                        int length = input.read(buffer);
                        if (length > 0 && readCallback != null) {
                            // The buffer is reused by the next read, so the callback gets a copy,
                            // and only its first length bytes are meaningful.
                            readCallback.onRead(buffer.clone(), length);
                        } else {
                            // A read of zero or less, or a missing callback, waits 50 ms before
                            // the next read, and an interrupt or I/O error ends the thread.
                            Thread.sleep(50);
                        }
                    } catch (IOException | InterruptedException e) {
                        return;
                    }
                }
            }
        };
        readThread.start();
        return true;
    }

    public synchronized boolean write(byte[] bytes) {
        if (port == null) {
            return false;
        }
        try {
            port.getOutputStream().write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void close() {
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        if (port != null) {
            port.close();
            port = null;
        }
    }
}
