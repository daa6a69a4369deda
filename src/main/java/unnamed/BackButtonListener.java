package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activity.GraphActivity;

public final class BackButtonListener implements View.OnClickListener {
    public final GraphActivity activity;

    public BackButtonListener(GraphActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
