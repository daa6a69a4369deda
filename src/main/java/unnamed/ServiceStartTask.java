/*
 * Starts the data service for a new run from the main screen. It saves the car and track inputs,
 * puts each clock into a searching state, fixes the start time, starts timers and shows a wait
 * dialog. It then sends DataService a "start" command with an intent built from stored settings.
 * The order matters: trackStartTime must be final before it goes into the intent, and the inputs
 * are trimmed before their text is sent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.Calendar;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.MainActivity;
import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.model.License;
import pl.elnobex.lbx_android.view.DigitalClock;

public final class ServiceStartTask implements Runnable {
    public final MainActivity activity;

    public ServiceStartTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        activity.resetSearchingClocks();

        SharedPreferences sp = activity.getSharedPreferences("SETTINGS", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor ed = sp.edit();
        // The editor gets the inputs before they are trimmed; the intent further down reads the
        // trimmed text.
        StringHelper.putText(activity.carIdInput, ed, "carID");
        StringHelper.putText(activity.trackIdInput, ed, "trackID");

        activity.carIdInput.setText(activity.carIdInput.getText().toString().trim());
        activity.trackIdInput.setText(activity.trackIdInput.getText().toString().trim());

        ed.apply();

        // Blanks the hours and shows a searching message in the minutes of the first four clocks,
        // so activity.clocks needs at least four entries.
        for (int i = 0; i < 4; i++) {
            DigitalClock clock = activity.clocks[i];
            clock.hoursView.setText("");
            // Landscape gets the short placeholder text.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                clock.minutesView.setText(activity.getString(R.string.searchingDataShort));
            } else {
                clock.minutesView.setText(activity.getString(R.string.searchingDataLong));
            }
        }

        MainActivity.registrationActive = true;
        // Rounded down to a whole second: 1234567 ms becomes 1234000.
        activity.trackStartTime = (System.currentTimeMillis() / 1000) * 1000;

        if (activity.archivedIds != null)
            activity.archivedIds.clear();

        // When registrationType is 1, the start time comes from the stored fields instead of "now" and
        // overrides the value above. The same field is sent as registrationType.
        if (activity.registrationType == 1) {
            Calendar calendar = Calendar.getInstance();
            // Calendar.set takes a zero-based month, so startMonth must already be zero-based. The
            // instance keeps the current milliseconds, which the division below drops.
            calendar.set(activity.startYear, activity.startMonth, activity.startDay, activity.startHour, activity.startMinute, 0);
            activity.trackStartTime = (calendar.getTime().getTime() / 1000) * 1000;
        }
        activity.startTimers();
        activity.updateRegisterButton();
        activity.updateLbxIcon();

        if (activity.deviceMode == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                activity.showWaitDialog(activity.getString(R.string.wait_process_android_api24));
            } else {
                activity.showWaitDialog(activity.getString(R.string.wait_process));
            }
            // In mode 0 a WaitTimeoutTask is posted to the activity's handler 60 seconds later;
            // the other mode names the stored ssid in the dialog instead.
            activity.handler.postDelayed(new WaitTimeoutTask(activity), 60000);
        } else {
            activity.showWaitDialog(activity.getString(R.string.wait_process_wifi, activity.getSharedPreferences("SETTINGS", Context.MODE_MULTI_PROCESS).getString("ssid", "")));
        }

        SharedPreferences sharedPref = activity.getSharedPreferences("SETTINGS", Context.MODE_MULTI_PROCESS);
        Intent serviceIntent = new Intent(activity, DataService.class);
        serviceIntent.putExtra("command", "start");
        serviceIntent.putExtra("mode", activity.deviceMode);
        serviceIntent.putExtra("deviceType", sharedPref.getInt("deviceType", 0));
        serviceIntent.putExtra("port", sharedPref.getString("port", "2000"));
        serviceIntent.putExtra("alarmL", sharedPref.getInt("alarmL", -20));
        serviceIntent.putExtra("alarmH", sharedPref.getInt("alarmH", 20));
        serviceIntent.putExtra("alarmDoor", sharedPref.getInt("alarmDoor", 1));
        serviceIntent.putExtra("wakeup", sharedPref.getInt("wakeup", 5));
        serviceIntent.putExtra("step", sharedPref.getInt("step", 5));
        serviceIntent.putExtra("samp", sharedPref.getInt("samp", 5));
        serviceIntent.putExtra("userCarId", activity.carIdInput.getText().toString());
        serviceIntent.putExtra("userTrackId", activity.trackIdInput.getText().toString());
        serviceIntent.putExtra("ssid", sharedPref.getString("ssid", ""));
        serviceIntent.putExtra("deviceName", sharedPref.getString("name", ""));
        // Putting "ssid" again replaces the stored value. In mode 0 the intent carries the SSID
        // from DeviceUtils.getCurrentWifiConfiguration, or an empty string when that returns null.
        if (activity.deviceMode == 0) {
            WifiConfiguration cfg = DeviceUtils.getCurrentWifiConfiguration((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            if (cfg != null) serviceIntent.putExtra("ssid", cfg.SSID);
            else serviceIntent.putExtra("ssid", "");
        }

        String lbxIp = sharedPref.getString("lbxIp", null);
        String lbxPort = sharedPref.getString("lbxPort", null);
        serviceIntent.putExtra("password", sharedPref.getString("password", ""));
        serviceIntent.putExtra("gateway", sharedPref.getString("gateway", "192.168.43.2"));
        serviceIntent.putExtra("lbxIp", lbxIp);
        serviceIntent.putExtra("lbxPort", lbxPort);
        serviceIntent.putExtra("proxyLogin", sharedPref.getString("proxyLogin", null));
        serviceIntent.putExtra("proxyPassword", sharedPref.getString("proxyPassword", null));
        serviceIntent.putExtra("startTimestamp", activity.trackStartTime);
        serviceIntent.putExtra("registrationType", activity.registrationType);
        serviceIntent.putExtra("devicesCount", sharedPref.getInt("devicesCount", 1));
        int defaultFlag = License.DEFAULT_FLAG;
        int licenseSystemId;
        // Hyphens are removed and the rest is parsed as an int. Any other non-digit text, or a
        // number beyond int range, makes parseInt throw NumberFormatException before startService
        // is reached.
        SharedPreferences licensePref = activity.getSharedPreferences("license", 4);
        String systemString = licensePref.getString("systemId", "0");
        String systemId = systemString.replace("-", "");
        licenseSystemId = Integer.parseInt(systemId);
        serviceIntent.putExtra("deviceId", licenseSystemId);

        activity.startService(serviceIntent);
        activity.hideInputsPanel();
    }
}
