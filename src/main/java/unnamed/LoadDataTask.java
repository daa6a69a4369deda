/*
 * Loads every report device's samples off the UI thread. onPreExecute hides the layout and shows a
 * progress dialog that cannot be cancelled. doInBackground stores each device's data points by
 * device id. onPostExecute fills the info table, fades the layout in and dismisses the dialog.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.os.AsyncTask;

import java.util.ArrayList;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.activities.ReportActivity;
import pl.elnobex.lbx_android.model.LBDevice;

/**
 * Reads the samples of every device of the report, then fills the info table and fades the
 * report in.
 */
public final class LoadDataTask extends AsyncTask<String, Void, Void> {
    public final ReportActivity activity;

    public LoadDataTask(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Alpha 0 keeps the half-filled report hidden until the fade-in.
        ReportActivity.getMainLayout(activity).setAlpha(0);
        ReportActivity.getProgressDialog(activity).setMessage(activity.getString(R.string.loading));
        ReportActivity.getProgressDialog(activity).setCancelable(false);
        ReportActivity.getProgressDialog(activity).show();
    }

    @Override
    protected Void doInBackground(String... strings) {
        ArrayList devices = ReportActivity.getDevices(activity);
        for (int i = 0; i < devices.size(); i++) {
            LBDevice device = (LBDevice) devices.get(i);
            // The map is keyed by deviceId, so two devices with the same id leave only the last
            // list.
            ReportActivity.getReadingsByDevice(activity).put(device.deviceId,
                    ReportActivity.getReportData(activity).loadDataPoints(ReportActivity.getTrack(activity).trackNumber, device.deviceId));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        ReportActivity.callFillInfoTable(activity);
        // The fade runs from 0 to 1 over 500 ms after the table is filled.
        ObjectAnimator.ofFloat(ReportActivity.getMainLayout(activity), "alpha", 0f, 1f).setDuration(500).start();
        if (ReportActivity.getProgressDialog(activity) != null) {
            ReportActivity.getProgressDialog(activity).dismiss();
        }
    }
}
