/*
 * Forwards a click on MainActivity's settings button to the static openSettingsOf helper, which
 * does all the work, and the clicked view is ignored.
 */
package unnamed;

import android.view.View;

import pl.elnobex.lbx_android.activities.MainActivity;

/**
 * Settings button of activities.MainActivity.
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public SettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.openSettingsOf(activity);
    }
}
