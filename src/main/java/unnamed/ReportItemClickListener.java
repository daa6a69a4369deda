/*
 * Opens the report screen for the tapped row of the reports list, passing its track as the "track"
 * extra.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.activities.ReportActivity;
import pl.elnobex.lbx_android.activities.ReportsActivity;
import pl.elnobex.lbx_android.model.LBTrack;

/**
 * Opens the tapped report.
 */
public final class ReportItemClickListener implements AdapterView.OnItemClickListener {
    public final ReportsActivity activity;

    public ReportItemClickListener(ReportsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position indexes the activity's report list directly.
        LBTrack track = (LBTrack) ReportsActivity.getReports(activity).get(position);
        // A null entry opens nothing.
        if (track == null) return;

        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtra("track", track);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }
}
