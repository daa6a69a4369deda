package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activities.MainActivity;

/**
 * Start/stop button of activities.MainActivity: stops a running registration or opens the input panel.
 */
public final class StartClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public StartClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.toggleMeasurementOf(activity);
    }
}
