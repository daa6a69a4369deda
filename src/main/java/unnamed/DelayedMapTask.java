package unnamed;

import pl.elnobex.lbx_android.activity.MapsActivity;

/**
 * Starts the map's load task once the map is ready, unless back already cancelled it.
 */
public final class DelayedMapTask implements Runnable {
    public final MapsActivity activity;

    public DelayedMapTask(MapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.loadTask != null) {
            activity.loadTask.execute();
        }
    }
}
