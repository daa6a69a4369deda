/*
 * Collects barcode scans and shows them as a numbered list. When DeviceUtils.isHdxDevice is true,
 * it switches the serial function and opens a serial port through SerialPortHolder. A
 * SerialReaderThread then reads the scanner output and hands each complete result to
 * ScanResultTask on the UI thread. Key 142 triggers a scan, and the scanning flag blocks a second
 * trigger until the reader finishes. On other devices, ResultHandler is given to Scanner before
 * InitSCA runs, and ResultHandler stores each result through TrackDatabase and appends it to
 * resultView.
 */
package pl.elnobex.lbx_android.activity;

import android.hardware.barcode.Scanner;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import android_serialport_api.SerialPort;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import hdx.HdxUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import pl.elnobex.lbx_android.R;
import unnamed.DeviceUtils;

import unnamed.ScanResultTask;
import unnamed.TrackDatabase;
import unnamed.ScannerTriggerTask;
import unnamed.PrinterBridge;

public class ScanActivity extends AppCompatActivity {

    static {
        try {
            MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public SerialPortHolder serialHolder;
    public SerialPort serialPort;
    public InputStream inputStream;
    public Handler resultHandler = new ResultHandler();
    /**
     * Set when key 142 triggers a scan and cleared by the reader thread after each result.
     */
    public boolean scanning = false;
    public SerialReaderThread readerThread;
    public TextView resultView;
    public BuzzerHandler buzzerHandler;
    /**
     * The number for the next line in resultView. It starts at 1 and goes up after each stored
     * result.
     */
    public int scanCount = 1;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        if (DeviceUtils.isHdxDevice()) {
            TextView scanningLabel = findViewById(R.id.tvSearching);
            scanningLabel.setText(getString(R.string.serialScanningWithTrigger));

            HdxUtil.SwitchSerialFunction(1);
            buzzerHandler = new BuzzerHandler();

            serialHolder = new SerialPortHolder();
            try {
                // Any failure while opening the port or starting the reader is ignored, which can
                // leave readerThread null; onDestroy checks for that.
                serialPort = serialHolder.open();
                inputStream = serialPort.getInputStream();

                readerThread = new SerialReaderThread();
                readerThread.start();

            } catch (Exception e) {

            }

        } else {
            // resultHandler is assigned to Scanner.b before InitSCA is called.
            Scanner.b = resultHandler;
            Scanner.InitSCA();
        }

        resultView = findViewById(R.id.tvScanResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(DeviceUtils.isHdxDevice()) {

            if (readerThread != null) {
                readerThread.interrupt();
            }

            // Closes the port through the holder's reference and clears it, so a later open()
            // would create and initialise a new port.
            SerialPort port = serialHolder.serialPort;
            if (port != null) {
                port.close();
                serialHolder.serialPort = null;
            }
            serialPort = null;
            inputStream = null;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() == 0) {

            // Scanner.a is set before the thread starts, so later key-ups skip this branch while
            // it stays true.
            if ((keyCode == 92 || keyCode == 220 || keyCode == 221) &&
                    !Scanner.a) {
                Scanner.a = Boolean.TRUE;
                new Thread(new ScannerTriggerTask()).start();

            } else if (keyCode == 142 && DeviceUtils.isHdxDevice()) {
                //start software trigger scan
                if (scanning) {
                    // Returning false here skips super.onKeyUp while a scan is in progress.
                    return false;
                }

                this.scanning = true;
                HdxUtil.TriggerScan();
            }
        }


        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();

                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    public class SerialReaderThread extends Thread {

        @Override
        public void run() {
            super.run();

            // Each outer pass reads until a read returns no data. A read of 0 bytes delivers the
            // collected text and starts a new result, positive reads append, and a negative return
            // ends the inner loop; any remaining text is then delivered. For example, reads of
            // "123" and then "456" followed by an empty read deliver "123456" once.
            while (!isInterrupted()) {
                //read scanner output
                try {
                    int readSize = 0;
                    byte[] buffer = new byte[128];

                    if (inputStream == null) return;

                    String result = "";
                    do {
                        readSize = inputStream.read(buffer);
                        if (readSize == 0) {
                            if (result.length() > 0) {
                                runOnUiThread(new ScanResultTask(ScanActivity.this, result));
                            }

                            scanning = false;
                            result = "";
                        }

                        if (readSize > 0) {
                            byte[] readBytes = new byte[readSize];
                            for (int i = 0; i < readSize; i++) {
                                readBytes[i] = buffer[i];
                            }

                            // The bytes are decoded with the platform's default charset.
                            result += new String(readBytes);
                        }

                        try {
                            // A 10 ms pause between reads; an interruption during the pause ends
                            // the thread.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    } while (readSize > 0);

                    if (result.length() > 0) {
                        runOnUiThread(new ScanResultTask(ScanActivity.this, result));
                    }

                    scanning = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException ends the thread.
                    break;
                }
            }
        }
    }

    /**
     * A message with what 1 turns the buzzer on and powers off the scan, then schedules what 2 for
     * 500 ms later to turn the buzzer off. Because pending 2 messages are removed first, a
     * repeated 1 restarts the 500 ms period.
     */
    public class BuzzerHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    removeMessages(2);
                    HdxUtil.buzzerControl(1);
                    HdxUtil.PowerOffScan();
                    sendMessageDelayed(obtainMessage(2, 1, 0, null), 500);
                    break;

                case 2:
                    HdxUtil.buzzerControl(0);
                    break;
            }
        }
    }

    public class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // Only what 10 is treated as a result, with a String in obj. A 12 shows a scan error
            // toast, and any other code is ignored.
            if (message.what != 10) {
                if (message.what == 12) {
                    Toast.makeText(ScanActivity.this, getString(R.string.scanError), Toast.LENGTH_SHORT).show();
                }

                return;
            }

            TrackDatabase db = new TrackDatabase(ScanActivity.this);
            db.insertExtra(2, System.currentTimeMillis(), (String) message.obj);
            db.close();
            // For example, with scanCount 1 and the text "ABC", the added line is "1. ABC" and
            // scanCount becomes 2.
            String s = resultView.getText().toString() + String.format(Locale.getDefault(), "%d. %s\n", scanCount++, message.obj);
            resultView.setText(s);
        }
    }

    public class SerialPortHolder {
        public SerialPort serialPort = null;

        public SerialPort open() throws IOException {
            // Opens the port at 9600 baud and writes the init data only on the first call; later
            // calls return the same port.
            if (serialPort == null) {
                serialPort = new SerialPort(new File("/dev/ttyS1"), 9600, 0);

                // send the init data in chunks of at most 500 bytes
                byte[] data = PrinterBridge.initData;
                if (data.length <= 500) {
                    serialPort.getOutputStream().write(data);
                } else {
                    // For example, 1200 bytes are written as 500, 500 and 200, with a 10 ms pause
                    // after each chunk. An interrupted pause is logged and writing continues.
                    for (int i = 0; i < data.length; i += 500) {
                        byte[] chunk = new byte[500];
                        if (data.length - i < 500) {
                            chunk = new byte[data.length - i];
                        }

                        System.arraycopy(data, i, chunk, 0, chunk.length);
                        serialPort.getOutputStream().write(chunk);

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return serialPort;
        }
    }
}
