package unnamed;

import android.content.Intent;
import android.view.View;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.GraphActivity;
import pl.elnobex.lbx_android.activity.MainActivity;

/**
 * Clock tile: while a registration runs, opens the chart of the current track.
 */
public final class ClockClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /** activities.MainActivity (tile clickArea), or null. */
    public pl.elnobex.lbx_android.activities.MainActivity mainActivity;

    public ClockClickListener(MainActivity activity) {
        this.activity = activity;
    }

    public ClockClickListener(pl.elnobex.lbx_android.activities.MainActivity mainActivity) {
        this.activity = null;
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        if (mainActivity != null) {
            if (pl.elnobex.lbx_android.activities.MainActivity.measuring && pl.elnobex.lbx_android.activities.MainActivity.getTrack() != null) {
                Intent intent = new Intent(mainActivity, pl.elnobex.lbx_android.activities.GraphActivity.class);
                intent.putExtra("track", pl.elnobex.lbx_android.activities.MainActivity.getTrack());
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
            }
            return;
        }
        if (MainActivity.registrationActive && MainActivity.track != null) {
            Intent intent = new Intent(this.activity, GraphActivity.class);
            intent.putExtra("track", MainActivity.track);
            this.activity.startActivity(intent);
            this.activity.overridePendingTransition(R.anim.dynamic_2, R.anim.static_3);
        }
    }
}
