package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activities.MainActivity;

/**
 * OK in the input panel: saves the ride inputs, then checks them and starts the registration.
 */
public final class OkClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public OkClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.saveInputsOf(activity);
        MainActivity.startMeasurementOf(activity);
    }
}
