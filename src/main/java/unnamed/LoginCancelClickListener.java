package unnamed;

import android.content.Intent;
import android.view.View;

import pl.elnobex.lbx_android.activities.LoginActivity;

/**
 * Cancel on the licence screen: leaves the app as back does (the main screen closes on
 * "event-close-trans").
 */
public final class LoginCancelClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginCancelClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.sendBroadcast(new Intent("event-close-trans"));
        LoginActivity.setExiting(activity, true);
        activity.finish();
    }
}
