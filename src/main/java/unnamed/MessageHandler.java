/*
 * Runs on the main looper and turns scanner messages into UI actions. Message 10 shows its String
 * object through the activity; message 12 shows an error toast; other codes are ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import pl.elnobex.lbx_android.activities.ScanActivity;
import pl.label.trans_logger.R;

/**
 * Results of the vendor barcode scanner: message 10 carries the code, 12 reports a failed read.
 */
public final class MessageHandler extends Handler {
    public final ScanActivity activity;

    public MessageHandler(ScanActivity activity) {
        // The main looper makes handleMessage run on the UI thread, whichever thread sent the
        // message.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 10) {
            activity.showMessage((String) msg.obj);
        } else if (msg.what == 12) {
            Toast.makeText(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }
}
