/*
 * Redraws StatusActivity whenever a broadcast reaches this receiver. The intent's action and
 * extras are not examined, so the filter it is registered with decides which broadcasts trigger a
 * refresh.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.elnobex.lbx_android.activities.StatusActivity;

/**
 * "event-refresh-logs-trans": redraws the status screen.
 */
public final class StatusRefreshReceiver extends BroadcastReceiver {
    public final StatusActivity activity;

    public StatusRefreshReceiver(StatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        StatusActivity.refreshStatus(activity);
    }
}
