package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activity.MainActivity;

/**
 * Cancel button of the input panel: hides the panel.
 */
public final class HideInputsClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public HideInputsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.hideInputsPanel();
    }
}
