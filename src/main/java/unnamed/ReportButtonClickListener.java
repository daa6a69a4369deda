/*
 * Opens the report screen for the track shown on the chart, passing it as the "track" extra.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.activities.GraphActivity;
import pl.elnobex.lbx_android.activities.ReportActivity;

/**
 * Opens the report of the charted track.
 */
public final class ReportButtonClickListener implements View.OnClickListener {
    public final GraphActivity activity;

    public ReportButtonClickListener(GraphActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(activity, ReportActivity.class);
        // ReportActivity reads the track from this extra.
        intent.putExtra("track", GraphActivity.getTrack(activity));
        activity.startActivity(intent);
        // The new screen slides in from the right while the chart slides left.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
    }
}
