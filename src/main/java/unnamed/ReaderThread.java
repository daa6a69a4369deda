package unnamed;

import java.io.IOException;

import pl.elnobex.lbx_android.activities.ScanActivity;

/**
 * Reads the HDX scanner's serial port in 128-byte chunks, 10 ms apart, until a read returns 0 or
 * -1; the joined text is shown as one code and the next trigger is allowed.
 */
public final class ReaderThread extends Thread {
    public final ScanActivity activity;

    public ReaderThread(ScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                if (activity.inputStream == null) return;

                byte[] buffer = new byte[128];
                String result = "";
                int readSize;
                do {
                    readSize = activity.inputStream.read(buffer);
                    if (readSize > 0) result += new String(buffer, 0, readSize);
                    Thread.sleep(10);
                } while (readSize > 0);

                if (result.length() > 0) {
                    activity.showMessage(result);
                    if (activity.scanReceiver != null) activity.scanReceiver.sendEmptyMessage(1);
                }
                activity.scanTriggered = false;
                if (readSize < 0) return;
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }
}
