/*
 * Shows a status screen with three panels: app and license details, configuration read from shared
 * settings, and the live connection state. The first two panels are filled once in onCreate. The
 * connection panel is built by updateStatus, which runs at the end of onCreate and again through
 * refreshStatus. A StatusRefreshReceiver holding this activity is registered for the
 * "event-refresh-logs-trans" broadcast in onCreate and unregistered in onDestroy, so those two
 * calls must stay paired. updateStatus reads MainActivity's static sharedBuffer, measuring,
 * connected and lastUpdateMillis, so what it shows depends on state kept there.
 */
package pl.elnobex.lbx_android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import pl.label.trans_logger.R;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.License;

import unnamed.DeviceUtils;
import unnamed.PrefsSyncMode;
import unnamed.StatusRefreshReceiver;

public class StatusActivity extends AppCompatActivity
{
    /**
     * Built once per activity with this instance, so the same receiver object is registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver refreshReceiver = new StatusRefreshReceiver(this);
    private TextView connectionStatusView, lbxStatusView;
    private ImageView lbxStatusImage;

    public StatusActivity() { }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // lbx
        lbxStatusView = (TextView)findViewById(R.id.textViewLBXStatus);
        lbxStatusImage = (ImageView)findViewById(R.id.imageViewLBXStatus);

        // connection
        connectionStatusView = (TextView)findViewById(R.id.textViewConnectionStatus);

        // app
        TextView appInfoTxt = (TextView)findViewById(R.id.textViewAppInfo);
        License license = new License(this);
        // A hardware-bound license uses the app_detail_info2 template, which takes
        // previousSystemId as an extra argument after the product. Both templates end with the
        // stored license key, which defaults to an empty string.
        if (!license.hardwareBound)
            appInfoTxt.setText(getString(R.string.app_detail_info,
                    DeviceUtils.getVersionName(this), license.product, license.owner, license.formatIssueDate(), license.formatExpiryDate(), License.getPreferences(this).getString("key", "")));
        else appInfoTxt.setText(getString(R.string.app_detail_info2,
                DeviceUtils.getVersionName(this), license.product, license.previousSystemId, license.owner, license.formatIssueDate(), license.formatExpiryDate(), License.getPreferences(this).getString("key", "")));

        // konfiguracja
        TextView confInfoTxt = (TextView)findViewById(R.id.textViewConfInfo);
        StringBuilder sb = new StringBuilder();
        SharedPreferences prefs = DeviceUtils.getSharedSettings(this);
        sb.append(String.format("%s: %s", getString(R.string.unique_name), prefs.getString("name", "-")));
        // devicesCount shows 1 when it was never saved.
        sb.append(String.format("\n%s %d", getString(R.string.settings_number_of_devices), prefs.getInt("devicesCount", 1)));
        // Mode 0, which is also the default when mode is absent, shows the SSID of the Wi-Fi
        // network currently connected and leaves the line out when there is none. Any other mode
        // shows the saved ssid, or "-".
        if (prefs.getInt("mode", 0) == 0)
        {
            WifiManager wifi = (WifiManager)getSystemService(WIFI_SERVICE);
            WifiConfiguration connectedAp = DeviceUtils.getCurrentWifiConfiguration(wifi);
            if (connectedAp != null) // jest połączenie z WIFI
                sb.append(String.format("\n%s: %s", getString(R.string.settings_server_ssid), connectedAp.SSID));
        }
        else sb.append(String.format("\n%s: %s", getString(R.string.settings_server_ssid), prefs.getString("ssid", "-")));
        // The device id is read under PrefsSyncMode.DEVICE_ID_KEY and falls back to "-".
        sb.append(String.format("\n%s %s", getString(R.string.unique_device_id), prefs.getString(PrefsSyncMode.DEVICE_ID_KEY, "-")));
        confInfoTxt.setText(sb.toString());

        // From API 33 an app-internal receiver must be registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(refreshReceiver, new IntentFilter("event-refresh-logs-trans"), Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(refreshReceiver, new IntentFilter("event-refresh-logs-trans"));

        // Fills the connection panel right away instead of waiting for the first refresh
        // broadcast.
        updateStatus();
    }

    /**
     * Static hook that lets outside code rerun the private updateStatus for a given instance.
     */
    public static void refreshStatus(final StatusActivity activity)
    {
        activity.updateStatus();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Matches the registration in onCreate. Without it, the receiver would stay registered
        // against a destroyed activity.
        unregisterReceiver(refreshReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish()
    {
        super.finish();
        // Because finish is overridden, every close path, including the Up button handled above,
        // plays the reverse slide animation.
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    private void updateStatus()
    {
        // A new formatter is built on each call, using the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // szczegóły wszystkich aktualnie obsługiwanych serwerów danych
        StringBuilder sb = new StringBuilder();
        // The size is read once, and entries are fetched by index from MainActivity's shared
        // buffer.
        int count = MainActivity.sharedBuffer.size();
        for (int i = 0; i < count; i++)
        {
            LBData data = MainActivity.sharedBuffer.get(i);

            // Each entry begins with its formatted timestamp on one line, then its IP address and
            // port on the next.
            sb.append(String.format(Locale.getDefault(), "%s \n%s %d\n", sdf.format(data.timestamp), data.ipAddress, data.port));

            // sb already holds the line above when this check runs, so it is always true and every
            // block ends with a blank line. The trim() where the text is set drops the final one.
            sb.append(String.format(Locale.getDefault(), "C1: %sms, C2: %sms, C3: %sms, E: %d%%/%d%%%s",
                    DeviceUtils.formatValue("" + data.c1Time, 4), DeviceUtils.formatValue("" + data.c2Time, 4), DeviceUtils.formatValue("" + data.c3Time, 4),
                    data.ePercent1, data.ePercent2, sb.length() > 0 ? "\n\n" : ""));
        }
        connectionStatusView.setText(sb.toString().trim());
        // An empty buffer replaces the text with the no_data string in upper case, so the panel
        // never stays blank.
        if (MainActivity.sharedBuffer.size() == 0)
            connectionStatusView.setText(getString(R.string.no_data).toUpperCase());

        // panel lbx
        SharedPreferences prefs = DeviceUtils.getSharedSettings(this);
        String lbxIp = prefs.getString("lbxIp", null);

        // Three outcomes. No registration gives lbx_status0 with a white icon. A registration
        // without a saved lbxIp (null or empty) gives lbx_status1, also white. With an lbxIp, the
        // icon is green when MainActivity.connected is set and red otherwise.
        if (!MainActivity.measuring) // brak rejestracji
        {
            lbxStatusView.setText(getString(R.string.lbx_status0));
            lbxStatusImage.setColorFilter(Color.WHITE);
        }
        else // zarejestrowany
        {
            // LBXa - gniazdo bloxa NIE jest wpisane
            if (lbxIp == null || lbxIp.compareTo("") == 0)
            {
                lbxStatusView.setText(getString(R.string.lbx_status1));
                lbxStatusImage.setColorFilter(Color.WHITE);
            }
            else // LBXb - gniazdo bloxa JEST wpisane
            {
                // Alpha is set to fully opaque only on this branch; the white branches leave it
                // unchanged.
                lbxStatusImage.setAlpha(1f);
                // lastUpdateMillis of 0 is shown as the lbx_status_info text instead of a 1970
                // timestamp.
                if (MainActivity.connected)
                {
                    // C3 połączenie z LBX
                    lbxStatusView.setText(getString(R.string.lbx_status3));
                    lbxStatusImage.setColorFilter(Color.GREEN);
                }
                else
                {
                    // C3 połączenie z LBX NIE JEST aktywne
                    lbxStatusView.setText(getString(R.string.lbx_status2,
                            MainActivity.lastUpdateMillis == 0 ? getString(R.string.lbx_status_info) : sdf.format(MainActivity.lastUpdateMillis)));
                    lbxStatusImage.setColorFilter(Color.RED);
                }
            }
        }
    }
}
