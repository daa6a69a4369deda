package unnamed;

import android.widget.Toast;

import pl.elnobex.lbx_android.activity.ReportActivity;

/**
 * Shows a printer message as a short toast while the report screen is open.
 */
public final class LogOnUiRunnable implements Runnable {
    public final ReportActivity activity;
    public final String message;

    public LogOnUiRunnable(ReportActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
