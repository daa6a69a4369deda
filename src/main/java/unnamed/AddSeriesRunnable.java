package unnamed;

import android.view.View;
import android.widget.TextView;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.GraphActivity;
import pl.elnobex.lbx_android.model.LBDevice;

/**
 * Adds one legend chip for a series: a colour swatch and the device name. color is 1-based.
 */
public final class AddSeriesRunnable implements Runnable {
    public final GraphActivity.LoadTrackTask task;
    public final int index;
    public final int color;
    public final LBDevice series;

    public AddSeriesRunnable(GraphActivity.LoadTrackTask task, int index, int color, LBDevice series) {
        this.task = task;
        this.index = index;
        this.color = color;
        this.series = series;
    }

    @Override
    public final void run() {
        GraphActivity activity = task.activity;
        View tag = View.inflate(activity, R.layout.item_graph_tag, null);
        tag.findViewById(R.id.tagColor).setBackgroundColor(activity.getResources().getIntArray(R.array.freq_src_colors)[color - 1]);
        ((TextView) tag.findViewById(R.id.tagName)).setText(series.name);
        activity.tagLayout.addView(tag);
        activity.views.add(tag);
    }
}
