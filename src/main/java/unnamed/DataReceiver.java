/*
 * Turns the service's broadcasts into changes of MainActivity's static state and widgets.
 * onReceive reads the command and, per case, writes the static fields measuring, connected and
 * lastUpdateMillis and calls MainActivity's static helpers with the held activity. showData passes
 * readings to the clocks and to MainActivity.sharedBuffer. Since the fields are static, the state
 * last broadcast is what every screen sees.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import pl.elnobex.lbx_android.activities.MainActivity;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBTrack;

/**
 * The service's "event-data-trans" broadcasts for activities.MainActivity, switched on the
 * extra "command" (status, new-data, connected, connectionError, error, end, lbx_status).
 */
public final class DataReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public DataReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra("command");
        // Broadcasts without a command are dropped, and a command with no matching case does
        // nothing.
        if (command == null) return;

        switch (command) {
            case "status":
                MainActivity.measuring = intent.getBooleanExtra("isRegistrationActive", false);
                MainActivity.setIgnoredDevices(activity, (ArrayList) intent.getSerializableExtra("archivedEndedIds"));
                LBTrack track = MainActivity.setTrack(intent.<LBTrack>getParcelableExtra("track"));
                MainActivity.connected = intent.getBooleanExtra("lbxConnected", false);
                MainActivity.lastUpdateMillis = intent.getLongExtra("lbxTimestamp", 0);
                // Only a running registration with a track restores its start time, readings and
                // timer. Otherwise only the start button and the status icon are refreshed.
                if (MainActivity.measuring && track != null) {
                    MainActivity.setStartTimestamp(activity, track.startTime);
                    showData(intent);
                    MainActivity.startTimerOf(activity);
                }
                MainActivity.refreshStartButtonOf(activity);
                MainActivity.updateStatusIconOf(activity);
                break;

            case "new-data":
                MainActivity.setTrack(intent.<LBTrack>getParcelableExtra("track"));
                showData(intent);
                // The last-data time comes from the phone clock at the moment of receipt, not from
                // the readings.
                MainActivity.setLastDataTime(activity, System.currentTimeMillis());
                MainActivity.getProgressBar(activity).setVisibility(View.GONE);
                // StatusActivity redraws its list on this broadcast.
                activity.sendBroadcast(new Intent("event-refresh-logs-trans"));
                break;

            case "connected":
                MainActivity.getProgressBar(activity).setVisibility(View.GONE);
                break;

            case "connectionError":
                // Unlike "error" below, a connection error also finishes the measurement, not just
                // the flag and the icons.
                MainActivity.measuring = false;
                MainActivity.finishMeasurementOf(activity);
                break;

            case "error":
                MainActivity.measuring = false;
                MainActivity.refreshStartButtonOf(activity);
                MainActivity.updateStatusIconOf(activity);
                break;

            case "end":
                ProgressDialog dialog = MainActivity.getProgressDialog(activity);
                // The reference is cleared after dismissing, so a repeated "end" finds null and
                // does nothing.
                if (dialog != null) {
                    dialog.dismiss();
                    MainActivity.setProgressDialog(activity, null);
                }
                break;

            case "lbx_status":
                // Only the connection fields and the icon change here, and measuring is left as it
                // was.
                MainActivity.connected = intent.getBooleanExtra("lbxConnected", false);
                MainActivity.lastUpdateMillis = intent.getLongExtra("lbxTimestamp", 0);
                MainActivity.updateStatusIconOf(activity);
                break;
        }
    }

    /**
     * One tile per reading, in order; the newest reading of each device replaces its older one
     * in the shared buffer that the status screen lists.
     */
    private void showData(Intent intent) {
        ArrayList<LBData> datas = intent.getParcelableArrayListExtra("datas");
        // With no "datas" extra, neither the tiles nor the buffer change.
        if (datas == null) return;

        // The index picks the tile, and at most four readings are handled. With six readings,
        // indices 0 to 3 are shown and buffered, and the last two are dropped from both.
        for (int i = 0; i < datas.size() && i < 4; i++) {
            LBData data = datas.get(i);
            MainActivity.updateClockOf(activity, data, i);

            // The search stops at the first entry with the same deviceId, so at most one entry is
            // removed per reading. The new reading then goes to the end, e.g. [A1, B1] plus A2
            // gives [B1, A2].
            for (int c = 0; c < MainActivity.sharedBuffer.size(); c++) {
                if (MainActivity.sharedBuffer.get(c).deviceId == data.deviceId) {
                    MainActivity.sharedBuffer.remove(c);
                    break;
                }
            }
            MainActivity.sharedBuffer.add(data);
        }
    }
}
