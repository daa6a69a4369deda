/*
 * Shows a status screen with the license summary, saved settings, recent transmissions and their
 * alarm limits, GPS state and the LBX connection state, plus actions to reset the data service
 * socket and to email zipped logs. onCreate fills the static parts once and registers
 * refreshReceiver. Each "event-refresh-logs-trans" broadcast then reruns refreshStatusViews and
 * updateGpsStatus, which read shared preferences and MainActivity's static fields into the views
 * found in onCreate. The receiver is unregistered in onDestroy, so those refreshes stop with the
 * activity. resetSocket and sendLog take a View, the shape Android requires for handlers named in
 * a layout's onClick attribute.
 */
package pl.elnobex.lbx_android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.elnobex.lbx_android.R;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.License;

import unnamed.StringHelper;

public class StatusActivity extends AppCompatActivity {

    /**
     * Looked up once in onCreate; both refresh methods write into these views, so they must not
     * run before onCreate has set them.
     */
    public TextView statusText, gpsStatusText;
    public TextView logText;
    public ImageView connectionIcon, gpsIcon;

    /**
     * Registered without a handler, so onReceive runs on the main thread and may touch the views
     * directly.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshStatusViews();
            updateGpsStatus();
        }
    };
    /**
     * Read from the "guid_9" setting in onCreate and only displayed on this screen.
     */
    public String guid;

    /**
     * Counts taps on the GPS icon and is never reset in this instance, so every tap from the
     * seventh on writes the flag again and shows the toast again.
     */
    public int debugClickCount = 0;
    /**
     * Shared by both refresh methods for transmission, GPS and connection dates in the default
     * locale.
     */
    public SimpleDateFormat dateFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Must be created before the first refreshStatusViews call below, which formats timestamps
        // with it.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        statusText = findViewById(R.id.activity_status_connection);
        connectionIcon = findViewById(R.id.activity_info_img);
        gpsStatusText = findViewById(R.id.activity_status_gps_text);
        gpsIcon = findViewById(R.id.activity_info_img_gps);
        logText = findViewById(R.id.activity_status_logs);
        // Seven taps on the GPS icon switch debug mode on
        gpsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                debugClickCount++;
                if(debugClickCount >= 7) {
                    // The same "debug" flag is read at the end of onCreate, so the reset button
                    // only appears the next time this activity is created.
                    SharedPreferences prefs = getSharedPreferences("debug", Context.MODE_MULTI_PROCESS);
                    prefs.edit().putBoolean("debug", true).apply();
                    Toast.makeText(StatusActivity.this.getApplicationContext(), "DEBUG włączony", Toast.LENGTH_SHORT).show();
                }
            }
        });


        TextView licenseTextView = findViewById(R.id.activity_status_license);

        // hardwareBound picks which format string is used and how many arguments it gets.
        License license = new License(this);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // The unbound format takes six values; the hardware-bound one adds previousSystemId as a
        // third value, making seven.
        if(!license.hardwareBound) {
            licenseTextView.setText(getString(R.string.license_status_format,
                    DeviceUtils.getVersionName(this) + " (" + format.format(new Date(1617871747859L)) + ")",
                    license.getQuantity(),
                    license.formatIssueDate(),
                    license.formatExpiryDate(),
                    license.owner,
                    license.email
            ));

        } else {
            licenseTextView.setText(getString(R.string.license_status_format_custom,
                    DeviceUtils.getVersionName(this) + " (" + format.format(new Date(1617871747859L)) + ")",
                    license.getQuantity(),

                    license.previousSystemId,
                    license.formatIssueDate(),
                    license.formatExpiryDate(),
                    license.owner,
                    license.email
            ));
        }


        TextView infoTextView = findViewById(R.id.activity_status_info);
        StringBuilder sb = new StringBuilder();
        // Mode 0 shows the SSID of the Wi-Fi network currently configured on the phone; any other
        // mode shows the SSID saved in settings.
        SharedPreferences SETTINGS = getSharedPreferences("SETTINGS", Context.MODE_MULTI_PROCESS);


        sb.append(String.format("%s: %s", getString(2131886552), SETTINGS.getString("name", "-")));
        sb.append(String.format("\n%s %d", getString(R.string.preset_field_number_of_devices), SETTINGS.getInt("devicesCount", 1)));

        if(SETTINGS.getInt("mode", 0) == 0) {
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration config = DeviceUtils.getCurrentWifiConfiguration(manager);

            // When DeviceUtils returns no configuration, the SSID line is left out instead of
            // showing "-".
            if(config != null)
                sb.append(String.format("\n%s: %s", getString(R.string.fragment_main_ssid_title), config.SSID));

        } else {
            sb.append(String.format("\n%s: %s", getString(R.string.fragment_main_ssid_title), SETTINGS.getString("ssid", "-")));
        }

        guid = SETTINGS.getString("guid_9", "-");
        sb.append(String.format("\n%s %s", getString(R.string.guid), guid));

        infoTextView.setText(sb.toString());

        // From Android 13 an export flag can be passed, and RECEIVER_NOT_EXPORTED keeps other
        // apps' broadcasts of this action from reaching the receiver; older versions have no such
        // overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(refreshReceiver, new IntentFilter("event-refresh-logs-trans"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(refreshReceiver, new IntentFilter("event-refresh-logs-trans"));
        // The receiver only reacts to later broadcasts, so the views are filled once here.
        refreshStatusViews();
        updateGpsStatus();

        findViewById(R.id.activity_status_gps_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });

        // Checked only at creation, so turning debug on later does not reveal the button until the
        // screen is reopened.
        if(getSharedPreferences("debug", Context.MODE_MULTI_PROCESS).getBoolean("debug", false)) {
            findViewById(R.id.activity_status_btn_reset).setVisibility(View.VISIBLE);
        }

    }
    @Override
    public void finish() {
        super.finish();
        // Applied after finish so the closing transition uses these animations instead of the
        // default ones.
        overridePendingTransition(R.anim.slide_down, R.anim.slide_to_left);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would leak and could
        // update views of a destroyed activity.
        unregisterReceiver(refreshReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar's up arrow closes the screen like back, with the same slide animation
        // from finish.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks in order: registration off, then GPS off, then the age of the last stored fix; the
     * first match sets both icon and text.
     */
    public final void updateGpsStatus() {
        if(!MainActivity.registrationActive) {
            gpsIcon.setImageResource(2131230884);
            gpsStatusText.setText(R.string.activity_status_gps_disabled);

        } else if(!DeviceUtils.isGpsEnabled(StatusActivity.this)) {
            gpsIcon.setImageResource(R.drawable.ic_gps_nieaktywny);
            gpsStatusText.setText(R.string.activity_status_gps_enable);

        } else {

            // A value of 0 means no GPS fix has been stored yet.
            long lastGPSTimestamp = getSharedPreferences("static", Context.MODE_MULTI_PROCESS).getLong("gpsTimestamp", 0);

            // The limit is 5*60000 = 300000 ms; a fix taken 360000 ms ago shows the stale-data
            // text with its date, while one taken 120000 ms ago shows GPS as working.
            if(lastGPSTimestamp != 0 && System.currentTimeMillis() - lastGPSTimestamp > 5*60000) {
                gpsIcon.setImageResource(R.drawable.ic_gps_brak_danych);
                String lastUpdateDate = dateFormat.format(lastGPSTimestamp);
                gpsStatusText.setText(getString(R.string.activity_status_gps_invalid_data, lastUpdateDate));

            } else if(lastGPSTimestamp > 0) {
                gpsIcon.setImageResource(R.drawable.ic_gps_aktywny);
                gpsStatusText.setText(R.string.activity_status_gps_ok);

            } else {
                gpsIcon.setImageResource(R.drawable.ic_gps_brak_danych);
                gpsStatusText.setText(R.string.activity_status_gps_no_data);

            }
        }

    }

    /**
     * Builds one HTML text block from MainActivity.recentData, with alarm limits taken from
     * settings, and then sets the connection text and icon tint.
     */
    public final void refreshStatusViews() {

        SharedPreferences SETTINGS = getSharedPreferences("SETTINGS", Context.MODE_MULTI_PROCESS);
        int deviceType = SETTINGS.getInt("deviceType", 0);
        // Alarm lines are added only when alarmsConfig is 1 (the default) and more than one device
        // is configured.
        int configMode      = SETTINGS.getInt("alarmsConfig", 1);
        int devicesCount = SETTINGS.getInt("devicesCount", 1);

        StringBuilder sb = new StringBuilder();

        int size = MainActivity.recentData.size();

        for (int i = 0; i < size; i++){

            boolean hasAlarms;

            LBData data = MainActivity.recentData.get(i);

            // Entry header with date, preset name, device number and IP; the newlines become <br>
            // tags before rendering.
            sb.append(String.format(Locale.getDefault(), "<b>%s</b> \n%s: %s\n%s: %d\nIP: %s\n",
                    dateFormat.format(data.timestamp),
                    getString(R.string.fragment_main_preset_name),
                    data.name,
                    getString(R.string.last_transmission_device_number),
                    data.deviceId,
                    data.ipAddress));

            if(configMode == 1 && devicesCount > 1) {
                hasAlarms = false;

                // Four slots are read, so data.belowLimit/aboveLimit must hold at least four flags and
                // data.doorAlarms at least two.
                for(int j = 0; j < 4; j++) {
                    // Reads the serial stored for slot j; 0 means the slot has no serial.
                    String key = "sn";
                    int serial = StringHelper.getIndexedInt(key, j, SETTINGS, 0);

                    // Device type 1 lists alarms for all four slots. Slots with a serial use their
                    // own al/ah/ad limits, and the rest use the global alarmL/alarmH/alarmDoor
                    // values. A temperature line appears only when a below or above flag is set,
                    // and door lines only for slots 0 and 1.
                    if(deviceType == 1) {
                        if(serial != 0) {

                            int loV, hiV;

                            // Slots are shown 1-based, so slot index 0 is labelled 1.
                            int number = j + 1;
                            key = "al";
                            loV = StringHelper.getIndexedInt(key, j, SETTINGS, 0);
                            hiV = StringHelper.getIndexedInt("ah", j, SETTINGS, 0);
                            int dV = StringHelper.getIndexedInt("ad", j, SETTINGS, 0);

                            if((data.belowLimit[j] || data.aboveLimit[j])) {
                                sb.append(getString(R.string.tr_beacon_alarms));
                                sb.append(" " + number);
                                sb.append(": <b>" + loV + "°C, " + hiV);
                                sb.append("°C</b>\n");
                            }

                            if(j < 2) {
                                if(data.doorAlarms[j]) {
                                    sb.append(getString(R.string.tr_beacon_alarms));
                                    sb.append(" " + number);
                                    sb.append(": <b>" + dV + "s</b>");
                                    sb.append("\n");

                                }
                            }


                        } else {
                            int loV = SETTINGS.getInt("alarmL", 0);
                            int hiV = SETTINGS.getInt("alarmH", 0);
                            int dV = SETTINGS.getInt("alarmDoor", 0);

                            int number = j + 1;
                            if((data.belowLimit[j] || data.aboveLimit[j])) {
                                sb.append(getString(R.string.tr_beacon_alarms));
                                sb.append(" " + number);
                                sb.append(": <b>" + loV + "°C, " + hiV);
                                sb.append("°C</b>\n");
                            }

                            if(j < 2) {
                                if(data.doorAlarms[j]) {
                                    sb.append(getString(R.string.tr_beacon_alarms));
                                    sb.append(" " + number);
                                    sb.append(": <b>" + dV + "s</b>");
                                    sb.append("\n");

                                }
                            }

                        }

                        // Set after every type-1 slot, even one that added no line, so the global
                        // fallback below never runs for type 1.
                        hasAlarms = true;

                    } else {
                        // Other device types use the first slot whose serial equals the
                        // transmitting device; for example, serials [0, 1234, 5678, 0] with
                        // deviceId 5678 take the limits of slot index 2 and stop there.
                        if (serial != data.deviceId)
                            continue;

                        key = "al";
                        int loV = StringHelper.getIndexedInt(key, j, SETTINGS, 0);
                        int hiV = StringHelper.getIndexedInt("ah", j, SETTINGS, 0);
                        int dV = StringHelper.getIndexedInt("ad", j, SETTINGS, 0);
                        sb.append(getString(R.string.transmission_alarms_with_params, loV, hiV, dV)).append("\n");

                        hasAlarms = true;
                        break;
                    }
                }

                // No slot matched the device, so the global alarm limits are shown instead.
                if(!hasAlarms) {
                    int l = SETTINGS.getInt("alarmL", 0);
                    int h = SETTINGS.getInt("alarmH", 0);
                    int d =  SETTINGS.getInt("alarmDoor", 0);
                    sb.append(getString(R.string.transmission_alarms_with_params, l, h, d)).append("\n");
                }

            }



            // sb already holds at least this entry's header here, so the "\n\n" separator is
            // always added; %% prints a literal percent sign.
            sb.append(String.format(Locale.getDefault(), "C1: %sms, C2: %sms, C3: %sms, E: %d%%/%d%%%s",
                    DeviceUtils.formatValue(String.valueOf(data.c1Time), 4),
                    DeviceUtils.formatValue(String.valueOf(data.c2Time), 4),
                    DeviceUtils.formatValue(String.valueOf(data.c3Time), 4),
                    data.ePercent1,
                    data.ePercent2,
                    sb.length() > 0 ? "\n\n" : ""
            ));
        }

        // Html.fromHtml treats plain newlines as whitespace, so they are turned into <br> tags to
        // keep the line breaks.
        String formatted = sb.toString().replace("\n", "<br>").trim();

        logText.setText(Html.fromHtml(formatted));

        // With no transmissions, the empty HTML text is replaced by the upper-cased no-logs
        // message.
        if(MainActivity.recentData.size() == 0)
            logText.setText(getString(R.string.fragment_main_no_logs).toUpperCase());

        // A null or empty lbxIp means no LBX address is known yet, which is shown as searching.
        String lbxIp = getSharedPreferences("SETTINGS", MODE_MULTI_PROCESS).getString("lbxIp", null);
        if (!MainActivity.registrationActive) {
            statusText.setText(getString(R.string.status_message_disabled));
            connectionIcon.setColorFilter(Color.WHITE);
        } else if(lbxIp == null || lbxIp.compareTo("") == 0) {
            statusText.setText(getString(R.string.status_message_search_lbx));
            connectionIcon.setColorFilter(Color.WHITE);

        } else {
            connectionIcon.setAlpha(1f);

            // lbxTimestamp of 0 means there has been no successful connection yet, so a
            // placeholder string replaces the date.
            if(MainActivity.lbxConnected) {
                statusText.setText(getString(R.string.status_message_connected));
                connectionIcon.setColorFilter(Color.GREEN);
            } else {
                statusText.setText(getString(R.string.status_message_disconnected_last, MainActivity.lbxTimestamp == 0 ? getString(R.string.status_message_disconnected_last_empty) : dateFormat.format(MainActivity.lbxTimestamp)));
                connectionIcon.setColorFilter(Color.YELLOW);
            }

            // Runs after the connected or disconnected branch, so a missing internet connection
            // overrides both the text and the tint with red.
            if(!DeviceUtils.isOnline(StatusActivity.this) || MainActivity.internetUnavailable) {
                connectionIcon.setColorFilter(Color.RED);
                statusText.setText(getString(R.string.status_message_no_internet));

            }
        }
    }


    /**
     * Sends the "clear_socket" command to DataService through startService; the service itself
     * handles the command.
     */
    public void resetSocket(View v) {
        Intent intent = new Intent(this, DataService.class);
        intent.putExtra("command", "clear_socket");
        startService(intent);
    }

    /**
     * Zips every file listed in files/Logs into files/temp/logs.zip, then offers that archive
     * through a FileProvider URI in an ACTION_SEND_MULTIPLE email intent.
     */
    public void sendLog(View v) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"android@vendor.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + getString(R.string.app_short_name) + "] logi");


        // mkdirs creates the temp directory so FileOutputStream can open the archive; each call
        // overwrites the previous zip.
        File outputFile = new File(getFilesDir(), "/temp/logs.zip");
        outputFile.getParentFile().mkdirs();

        File logsDirectory = new File(getFilesDir(), "Logs");
        File[] logList = null;

        // listFiles stays null when the directory is missing, which leads to the error toast and
        // no intent.
        if(logsDirectory.exists()) {
            logList = logsDirectory.listFiles();
        }

        if(logList != null) {
            String[] filesToCompress = new String[logList.length];

            int c = 0;
            for(File file : logList) {
                filesToCompress[c++] = file.getAbsolutePath();
            }

            try {
                FileOutputStream dest = new FileOutputStream(outputFile);
                try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {

                    // One 8096-byte buffer is reused for every file copied into the archive.
                    byte data[] = new byte[8096];

                    for (int i = 0; i < filesToCompress.length; i++) {
                        FileInputStream fi = new FileInputStream(filesToCompress[i]);
                        try (BufferedInputStream origin = new BufferedInputStream(fi, 8096)) {

                            // Only the text after the last "/" becomes the entry name, so the
                            // archive is flat.
                            ZipEntry entry = new ZipEntry(filesToCompress[i].substring(filesToCompress[i].lastIndexOf("/") + 1));
                            out.putNextEntry(entry);
                            int count;
                            while ((count = origin.read(data, 0, 8096)) != -1) {
                                out.write(data, 0, count);
                            }
                            origin.close();
                        }
                    }

                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.status_message_send_log_error), Toast.LENGTH_SHORT).show();
                return;
            }

        } else {
            Toast.makeText(this, getString(R.string.status_message_send_log_error), Toast.LENGTH_SHORT).show();
            return;
        }

        List<Uri> list = new ArrayList<Uri>();
        // The authority string must equal the one a FileProvider is declared with, or
        // getUriForFile throws IllegalArgumentException.
        list.add(FileProvider.getUriForFile(this, "pl.label.trans_logger.provider", outputFile));

        // The cast holds because list was created as an ArrayList.
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) list);

        // When no installed app can handle the intent, nothing is shown and the zip stays in the
        // temp directory.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }

    }


}
