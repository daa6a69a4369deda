/*
 * Queues printer commands from any thread and writes them in order on one background thread.
 * addCommand and the writer share pendingCommands under its own lock, and wait and notify hand the
 * work over. tryOpen must succeed before anything queued is written, since only it starts the
 * writer.
 */
package unnamed;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes ESC/POS commands to the HDX built-in printer from a queue, on its own thread. A port that
 * does not open is reported to the handler as message 1 with state 5 (connection failed).
 */
public class UsbPrinterWriter {
    public final Handler handler;
    /**
     * Guarded by its own monitor; commands leave in the order they were added.
     */
    public final List<byte[]> pendingCommands = new ArrayList<>();
    public WriteThread writeThread;

    public UsbPrinterWriter(Handler handler) {
        this.handler = handler;
    }

    public boolean tryOpen() {
        SerialPortConnection session = UsbDeviceManager.instance.session;
        // An already open port is reused; only a closed port is opened, with the device and baud
        // rate from PrinterBridge.
        if (session.port == null && !session.open(PrinterBridge.usbDevice, PrinterBridge.baudRate)) {
            handler.obtainMessage(1, 5, -1).sendToTarget();
            return false;
        }
        writeThread = new WriteThread();
        writeThread.start();
        return true;
    }

    public void addCommand(byte[] command) {
        synchronized (pendingCommands) {
            pendingCommands.add(command);
            // Wakes the writer if it is waiting on an empty queue.
            pendingCommands.notify();
        }
    }

    public class WriteThread extends Thread {
        @Override
        public void run() {
            while (!isInterrupted()) {
                byte[] command;
                synchronized (pendingCommands) {
                    if (pendingCommands.isEmpty()) {
                        try {
                            pendingCommands.wait();
                        } catch (InterruptedException e) {
                            // Interrupting the thread while it waits ends it.
                            return;
                        }
                        // After a wake-up the loop checks the queue again, so a wake-up with
                        // nothing queued just waits again.
                        continue;
                    }
                    command = pendingCommands.remove(0);
                }
                // Written outside the lock, so addCommand is not held up by a slow write.
                UsbDeviceManager.instance.session.write(command);
            }
        }
    }
}
