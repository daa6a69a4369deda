/*
 * Writes the current report to files off the main thread. A click starts an AsyncTask that shows a
 * non-cancelable progress dialog, then creates the CSV from the activity's track and report data
 * and the PDF in the background. On completion it dismisses the dialog and passes both files to
 * onFilesWritten. The default onFilesWritten reports the CSV's folder or a save error in a long
 * toast, and subclasses such as SendListener replace that step while reusing the writing.
 */
package unnamed;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.activities.ReportActivity;

/**
 * Writes the report as CSV and PDF files and says where they are.
 */
public class SaveToFileListener implements View.OnClickListener {
    public final ReportActivity activity;

    public SaveToFileListener(ReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        new AsyncTask<Void, Void, File[]>() {
            @Override
            protected void onPreExecute() {
                ProgressDialog dialog = ReportActivity.setProgressDialog(activity, new ProgressDialog(activity));
                dialog.setMessage(activity.getString(R.string.saving));
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            protected File[] doInBackground(Void... voids) {
                File csv = ReportActivity.callCreateCsvFile(activity, ReportActivity.getTrack(activity), ReportActivity.getReportData(activity));
                File pdf = ReportActivity.callCreatePdfFile(activity);
                // Index 0 is the CSV and index 1 the PDF, and onFilesWritten relies on this order.
                return new File[]{csv, pdf};
            }

            @Override
            protected void onPostExecute(File[] files) {
                if (ReportActivity.getProgressDialog(activity) != null) {
                    ReportActivity.getProgressDialog(activity).dismiss();
                }
                onFilesWritten(files);
            }
        }.execute();
    }

    /** Called on the main thread with the CSV and PDF files (an entry is null when it failed). */
    protected void onFilesWritten(File[] files) {
        // Success needs both entries to be non-null, and the toast shows only the CSV's parent
        // directory.
        if (files[0] != null && files[1] != null) {
            Toast.makeText(activity, activity.getString(R.string.files_saved_in, files[0].getParent()), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, activity.getString(R.string.error_file_save), Toast.LENGTH_LONG).show();
        }
    }
}
