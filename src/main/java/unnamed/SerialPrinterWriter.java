/*
 * Queues printer commands and sends them over the serial or USB port held by PrinterBridge, using
 * a background thread. The constructor opens the bridge's port if it has none and switches the
 * bridge to comPrinter mode. It then starts WriteThread and installs a read callback. The callback
 * sets the static ready flag from the first byte of each reply and forwards every non-empty read
 * to the handler. WriteThread drains pendingCommands in order, writing queryCommand before each
 * one, while callers append with addCommand.
 */
package unnamed;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


public class SerialPrinterWriter {


    /**
     * This is a synchronized list because addCommand appends from the caller's thread while
     * WriteThread reads and removes entries.
     */
    public List<byte[]> pendingCommands;
    /**
     * ESC followed by 'v', written ahead of every queued command.
     */
    public byte[] queryCommand = {27, 'v'};

    /**
     * This flag is static, so every instance and its callback share a single value.
     */
    public static boolean ready = true;

    public boolean waitingForAck = false;




    public SerialPortConnection serialPort;
    public Handler handler;
    public WriteThread writeThread;


    /**
     * Tries the USB device first when DeviceUtils.useUsb() allows it, then the serial device, and
     * returns true on the first open that succeeds. If both fail, it still switches the bridge to
     * comPrinter mode with a 200 ms pause, then returns false.
     */
    public boolean tryOpen(){
        if (DeviceUtils.useUsb()){
            if (PrinterBridge.serialPort.open(PrinterBridge.usbDevice, PrinterBridge.baudRate)) {
                return true;
            }
        }
        if(PrinterBridge.serialPort.open(PrinterBridge.serialDevice, PrinterBridge.baudRate)) {
            return true;
        }


        if (!PrinterBridge.printerType.equals(PrinterBridge.PrinterType.comPrinter)) {
            PrinterBridge.printerType = PrinterBridge.PrinterType.comPrinter;
            PrinterBridge.serialPort.write(PrinterBridge.queryCommand);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    public SerialPrinterWriter(Handler handler){
        serialPort = new SerialPortConnection();
        pendingCommands = Collections.synchronizedList(new ArrayList<byte[]>());

        // The port is opened only when the bridge has none yet; the result of open is not checked
        // here.
        if (PrinterBridge.serialPort.port == null) {
            if (DeviceUtils.useUsb()){
                PrinterBridge.serialPort.open(PrinterBridge.usbDevice, PrinterBridge.baudRate);
            } else {
                PrinterBridge.serialPort.open(PrinterBridge.serialDevice, PrinterBridge.baudRate);
            }
        }

        // The mode switch writes the bridge's query command once and waits 200 ms. Later checks
        // skip it because the type is now comPrinter.
        if (!PrinterBridge.printerType.equals(PrinterBridge.PrinterType.comPrinter)) {
            PrinterBridge.printerType = PrinterBridge.PrinterType.comPrinter;
            PrinterBridge.serialPort.write(PrinterBridge.queryCommand);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        this.handler = handler;

        writeThread = new WriteThread();
        writeThread.start();

        // This replaces any callback already set on the shared port.
        PrinterBridge.serialPort.readCallback = new ReadCallback() {
            @Override
            public void onRead(byte[] bytes, int length) {
                if (length > 0) {
                    // A first byte of 8, 1, 4 or 2 marks the printer ready whether or not a reply
                    // was awaited.
                    if (bytes[0] == 8 || bytes[0] == 1 || bytes[0] == 4 ||bytes[0] == 2) {
                        ready = true;
                    } else {
                        // While a reply is awaited, 0 means ready. Any other byte, such as 5,
                        // clears ready and writes a line feed (10). In both cases the wait ends.
                        if (waitingForAck) {
                            if (bytes[0] == 0) {
                                ready = true;
                            } else {
                                ready = false;
                                PrinterBridge.serialPort.write(new byte[]{10});
                            }
                            waitingForAck = false;
                        } else {
                            ready = true;
                        }
                    }

                    // The message carries what=2, arg1=length, arg2=-1 and the raw buffer as obj.
                    SerialPrinterWriter.this.handler.obtainMessage(2, length, -1, bytes).sendToTarget();
                }
            }
        };
    }

    /**
     * The mode switch here can block the caller for 200 ms. The return value is the list's add
     * result.
     */
    public boolean addCommand(byte[] command){
        if (!PrinterBridge.printerType.equals(PrinterBridge.PrinterType.comPrinter)) {
            PrinterBridge.printerType = PrinterBridge.PrinterType.comPrinter;
            PrinterBridge.serialPort.write(PrinterBridge.queryCommand);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return pendingCommands.add(command);
    }

    public class WriteThread extends Thread{
        @Override
        public void run() {
            // Polls every 10 ms; an interrupt during the sleep ends the thread.
            while (!isInterrupted()){
                // The size is re-read on each pass, so commands added mid-loop are sent in the
                // same sweep.
                for (int i = 0;i<pendingCommands.size();i++) {
                    byte[] command = pendingCommands.get(i);
                    waitingForAck = true;

                    PrinterBridge.serialPort.write(queryCommand);

                    int offset = 0;

                    if (offset < 300) {
                        ready = false;
                        waitingForAck = false;
                        Log.i("PrinterClassSerialPort", "Wait state time"+offset);
                        if (PrinterBridge.serialPort.write(command)) {
                            // A command leaves the queue only when its write succeeds; the next
                            // one shifts into index i and is sent next, keeping the order.
                            pendingCommands.remove(i);
                            i--;
                        }
                    }
                    // Both flags are cleared after every attempt. A command whose write failed
                    // stays at index i, is skipped for now, and is retried on the next sweep.
                    ready = false;
                    waitingForAck = false;

                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
