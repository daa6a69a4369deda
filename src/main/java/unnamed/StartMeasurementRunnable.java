package unnamed;

import pl.elnobex.lbx_android.activities.MainActivity;

/**
 * Posted 100 ms after OK: starts the service registration and closes the input panel.
 */
public final class StartMeasurementRunnable implements Runnable {
    public final MainActivity activity;

    public StartMeasurementRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity.startDataServiceOf(activity);
        MainActivity.hideInputPanelOf(activity);
    }
}
