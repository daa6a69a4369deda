/*
 * Opens StatusActivity from the main screen with a custom transition.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.MainActivity;
import pl.elnobex.lbx_android.activity.StatusActivity;

/**
 * Cloud button: opens the status screen (LBX server connection and logs).
 */
public final class InfoClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public InfoClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.startActivity(new Intent(this.activity, StatusActivity.class));
        // Called right after startActivity, so that it applies to this transition;
        // R.anim.dynamic_2 is the entering animation and R.anim.static_3 the exiting one.
        this.activity.overridePendingTransition(R.anim.dynamic_2, R.anim.static_3);
    }
}
