/*
 * Hides the main screen's input panel through the activity's static helper.
 */
package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activities.MainActivity;

/**
 * Cancel in the input panel: hides it.
 */
public final class InputCancelClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public InputCancelClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.hideInputPanelOf(activity);
    }
}
