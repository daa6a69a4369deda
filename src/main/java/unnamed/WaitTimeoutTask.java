package unnamed;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.MainActivity;

/**
 * Posted 60 s after a start in hotspot mode; "connected" cancels it. Closes the wait dialog and
 * tells the user that no logger connected. The service keeps waiting.
 */
public final class WaitTimeoutTask implements Runnable {
    public final MainActivity activity;

    public WaitTimeoutTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.dismissWaitDialog();
        this.activity.showMessage(this.activity.getString(R.string.errorDescriptionConn));
    }
}
