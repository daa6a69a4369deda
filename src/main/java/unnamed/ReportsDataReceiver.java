/*
 * Handles the broadcast that ends a report upload. When ReportsActivity still holds a progress
 * dialog, it dismisses and clears the dialog, shows a short toast for success or failure, and
 * reloads the report list. With no dialog held the broadcast is ignored, so a second delivery
 * after the first has cleared the dialog does nothing.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.activities.ReportsActivity;

/**
 * Result of sending the reports to the LBX server ("lbx-data-trans", boolean extra "status").
 */
public final class ReportsDataReceiver extends BroadcastReceiver {
    public final ReportsActivity activity;

    public ReportsDataReceiver(ReportsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ReportsActivity.getProgressDialog(activity) != null) {
            try {
                ReportsActivity.getProgressDialog(activity).dismiss();
            } catch (Exception ignore) {}
            ReportsActivity.setProgressDialog(activity, null);

            // A missing status extra counts as failure.
            if (intent.getBooleanExtra("status", false)) {
                Toast.makeText(context, activity.getString(R.string.text_reports_sent), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, activity.getString(R.string.text_sending_reports_fail), Toast.LENGTH_SHORT).show();
            }
            ReportsActivity.refreshReports(activity);
        }
    }
}
