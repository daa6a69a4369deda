/*
 * Reuses SaveToFileListener's background file writing but shares the result by e-mail instead of
 * showing a toast. Each file that was written becomes a content URI from the app's FileProvider.
 * An ACTION_SEND_MULTIPLE intent with those attachments and the report title as subject then goes
 * through a chooser.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.activities.ReportActivity;

/**
 * Writes the report as CSV and PDF files and hands both to an e-mail app.
 */
public final class SendListener extends SaveToFileListener {

    public SendListener(ReportActivity activity) {
        super(activity);
    }

    @Override
    protected void onFilesWritten(File[] files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            if (file != null) {
                uris.add(FileProvider.getUriForFile(activity.getApplicationContext(), "pl.label.trans_logger.provider", file));
            }
        }
        // Unlike the parent, one missing file still sends whatever was written, and the error
        // appears only when both files are null.
        if (uris.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.error_file_save), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.report_title));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // This flag grants the chosen app read access to the attached content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_email)));
    }
}
