/*
 * Deletes the selected reports off the UI thread behind a progress dialog that can't be cancelled.
 * onPreExecute shows the dialog, and doInBackground removes each selected track from the database
 * and from the activity's report list. onPostExecute then refreshes the list, disables the delete
 * button and closes the dialog.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.activities.ReportsActivity;
import pl.elnobex.lbx_android.model.LBTrack;

/**
 * Deletes the selected tracks, then reloads the list and disables the delete button.
 */
public final class DeleteReportsTask extends AsyncTask<Void, Void, Void> {
    public final ReportsActivity activity;
    public final ProgressDialog progressDialog;

    public DeleteReportsTask(ReportsActivity activity) {
        this.activity = activity;
        this.progressDialog = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setMessage(activity.getString(R.string.text_removing));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ArrayList selected = ReportsActivity.getSelectedReports(activity);
        // One database connection serves the whole loop and is closed once after it.
        TrackDatabase db = new TrackDatabase(activity);
        for (int i = 0; i < selected.size(); i++) {
            LBTrack track = (LBTrack) selected.get(i);
            db.deleteTrack(track);
            // The activity's report list is edited on the background thread, before onPostExecute
            // refreshes the screen.
            ReportsActivity.getReports(activity).remove(track);
        }
        db.close();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        ReportsActivity.refreshReports(activity);
        ReportsActivity.getDeleteButton(activity).setEnabled(false);
        // Any exception from dismiss, e.g. when the activity's window is already gone, is ignored,
        // so the refresh above still stands.
        try {
            progressDialog.dismiss();
        } catch (Exception ignore) {}
    }
}
