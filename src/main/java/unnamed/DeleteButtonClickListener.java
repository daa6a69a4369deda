/*
 * Shows a confirmation MessageDialog whose positive button starts ReportsActivity.deleteReports.
 */
package unnamed;

import android.view.View;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.activities.ReportsActivity;
import pl.elnobex.lbx_android.dialog.MessageDialog;

/**
 * Asks before deleting the selected reports.
 */
public final class DeleteButtonClickListener implements View.OnClickListener {
    public final ReportsActivity activity;

    public DeleteButtonClickListener(ReportsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Only onConfirm is overridden, and onPositiveClick reaches it. The cancel button ends in
        // empty defaults, so nothing is deleted then.
        new MessageDialog(new DialogCallback() {
            @Override
            public void onConfirm() {
                ReportsActivity.deleteReports(activity);
            }
        }, activity.getString(R.string.text_remove_reports), activity.getString(R.string.dialogs_cancel), activity.getString(R.string.text_remove)).show(activity.getFragmentManager(), "Remove dialog");
    }
}
