package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.elnobex.lbx_android.activities.MainActivity;

/**
 * "event-close-trans" (sent when the licence screen is left): closes the main screen.
 */
public final class CloseReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public CloseReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
