/*
 * Carries the loaded series, data and door lists from the track-loading task and hands them to the
 * activity's chart view when run.
 */
package unnamed;

import java.util.ArrayList;

import pl.elnobex.lbx_android.activity.GraphActivity;
import pl.elnobex.lbx_android.model.LBDevice;

/**
 * Hands the loaded series to the chart.
 */
public final class PublishChartRunnable implements Runnable {
    public final GraphActivity.LoadTrackTask task;
    public final ArrayList<LBDevice> series;
    public final ArrayList dataList;
    public final ArrayList doorList;

    public PublishChartRunnable(GraphActivity.LoadTrackTask task, ArrayList<LBDevice> series, ArrayList dataList, ArrayList doorList) {
        this.task = task;
        this.series = series;
        this.dataList = dataList;
        this.doorList = doorList;
    }

    @Override
    public final void run() {
        // Touches the chart view, so it is expected to be posted to the UI thread.
        task.activity.chartView.setMultivalues(series, dataList, doorList);
    }
}
