package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.util.Locale;

import pl.elnobex.lbx_android.activities.UHFActivity;

/**
 * Tags from the UHF reader: each message's obj (the EPC text) is appended as "n. EPC".
 */
public final class UhfHandler extends Handler {
    public final UHFActivity activity;

    public UhfHandler(UHFActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        TextView view = UHFActivity.getUhfTextView(activity);
        view.setText(view.getText().toString() + String.format(Locale.getDefault(), "%d. %s\n", UHFActivity.nextScanNumber(activity), msg.obj));
    }
}
