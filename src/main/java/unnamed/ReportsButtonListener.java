/*
 * Handles the reports button of MainActivity: it reads every stored track from a new
 * TrackDatabase, closes the database, and then either starts ReportsActivity with custom
 * transition animations or shows a short no-reports toast when the list is empty.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.MainActivity;
import pl.elnobex.lbx_android.activity.ReportsActivity;
import pl.elnobex.lbx_android.model.LBTrack;

/**
 * Reports button: opens the report list when any track is stored, otherwise says there are none.
 */
public final class ReportsButtonListener implements View.OnClickListener {
    public final MainActivity activity;

    public ReportsButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The database is opened on the application context and closed as soon as the list is
        // read, because only its size is used below.
        TrackDatabase trackDatabase = new TrackDatabase(this.activity.getApplicationContext());
        ArrayList<LBTrack> tracks = trackDatabase.loadAllTracks();
        trackDatabase.close();

        if (tracks.size() > 0) {
            this.activity.startActivity(new Intent(this.activity, ReportsActivity.class));
            this.activity.overridePendingTransition(R.anim.dynamic_2, R.anim.static_3);
        } else {
            StringHelper.showAlert(this.activity, R.string.no_reports, this.activity, 0);
        }
    }
}
