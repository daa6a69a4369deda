package unnamed;

import pl.elnobex.lbx_android.activity.GraphActivity;

/**
 * Makes sure the load task's progress dialog is showing.
 */
public final class ShowProgressRunnable implements Runnable {
    public final GraphActivity.LoadTrackTask task;

    public ShowProgressRunnable(GraphActivity.LoadTrackTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (!task.progress.isShowing()) {
            task.progress.show();
        }
    }
}
