/*
 * Runnable that finishes the given activity and, when ACRA developer logging is on, logs the class
 * of the finished activity.
 */
package unnamed;

import android.app.Activity;

import org.acra.ACRA;

public final class FinishActivityTask
implements Runnable {
    public final Activity activity;

    public FinishActivityTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.finish();
        if (ACRA.DEV_LOGGING) {
            ACRA.log.d(ACRA.LOG_TAG, "Finished " + this.activity.getClass());
        }
    }
}
