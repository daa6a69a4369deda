/*
 * Loads the chart data off the UI thread and then draws it. doInBackground reads the track's
 * active devices and adds one sample list per device to the activity's entries. onPostExecute
 * hands both lists to the chart view and adds a name label per device in its series colour.
 */
package unnamed;

import android.os.AsyncTask;
import android.widget.TextView;

import java.util.ArrayList;

import pl.elnobex.lbx_android.activities.GraphActivity;
import pl.elnobex.lbx_android.model.LBDevice;
import pl.elnobex.lbx_android.model.LBSimpleData;
import pl.elnobex.lbx_android.model.LBTrack;

/**
 * Reads the samples of every device of the track, then draws them in one chart with a name tag
 * per device in the chart's colour.
 */
public final class GraphDataLoadTask extends AsyncTask<Void, Void, ArrayList<LBDevice>> {
    public final GraphActivity activity;

    public GraphDataLoadTask(GraphActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ArrayList<LBDevice> doInBackground(Void... voids) {
        LBTrack track = GraphActivity.getTrack(activity);
        TrackDatabase db = new TrackDatabase(activity);
        ArrayList<LBDevice> devices = db.loadActiveDevices(track);
        for (LBDevice device : devices) {
            // Lists are appended in device order, so entry i belongs to devices.get(i), and label
            // i uses colour i.
            GraphActivity.getEntries(activity).add(db.loadDataPoints(track.trackNumber, device.deviceId));
        }
        // The database is closed before the result reaches the UI thread.
        db.close();
        return devices;
    }

    @Override
    protected void onPostExecute(ArrayList<LBDevice> devices) {
        GraphActivity.getChartView(activity).setMultivalues(devices, (ArrayList<ArrayList<LBSimpleData>>) GraphActivity.getEntries(activity), null);
        GraphActivity.getChartView(activity).invalidate();
        // Colours are indexed by device position, so seriesColors needs at least one entry per
        // device.
        int[] colors = GraphActivity.getChartView(activity).seriesColors;
        for (int i = 0; i < devices.size(); i++) {
            TextView tag = new TextView(activity);
            tag.setText(devices.get(i).name);
            tag.setTextColor(colors[i]);
            tag.setPadding(8, 4, 8, 4);
            GraphActivity.getPredicateLayout(activity).addView(tag);
        }
    }
}
