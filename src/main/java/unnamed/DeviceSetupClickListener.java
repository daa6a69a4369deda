/*
 * Handles a click that prepares the device setup form in MainActivity by running a chain of
 * checks, each of which can end the click early. The checks are, in order: location permission, a
 * stored "name" setting, and, when the stored mode is 1, a non-empty SSID, password and gateway.
 * After that it reads the active devices from the track database and rebuilds one alarm row per
 * configured device, each with device suggestions. It then refreshes the activity's alarm inputs
 * and shows either an info dialog, while registration is active, or a two-choice dialog.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import pl.elnobex.lbx_android.activity.MainActivity;
import pl.elnobex.lbx_android.dialog.ChoiceDialog;
import pl.elnobex.lbx_android.dialog.MessageAskDialog;
import pl.elnobex.lbx_android.dialog.MessageDialog;
import pl.elnobex.lbx_android.model.LBDevice;

public final class DeviceSetupClickListener implements View.OnClickListener {

    /**
     * Source of the preferences, database context, views, strings and fragment manager used on
     * every click.
     */
    public final MainActivity activity;

    public DeviceSetupClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Below API level M no runtime permission check is made. From M upward, a missing
        // fine-location permission hands off to the activity and ends this click before anything
        // is built.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M && sdk <= Build.VERSION_CODES.P) {
            if (!DeviceUtils.hasPermission(this.activity, "android.permission.ACCESS_FINE_LOCATION")) {
                this.activity.requestLocationPermission();
                return;
            }
        } else if (sdk > Build.VERSION_CODES.P && !DeviceUtils.hasPermission(this.activity, "android.permission.ACCESS_FINE_LOCATION")) {
            this.activity.requestLocationPermission();
            return;
        }
        // Reached only when the permission is held or the API level is below M.
        this.activity.updateGpsIcon();
        SharedPreferences sharedPreferences = this.activity.getSharedPreferences("SETTINGS", Context.MODE_MULTI_PROCESS);
        // Without a stored "name" the ask dialog takes over through AskCallback, and neither the
        // database nor the form is touched.
        if (!sharedPreferences.contains("name")) {
            MessageAskDialog askDialog = new MessageAskDialog(new AskCallback(this.activity), this.activity.getString(2131886142), this.activity.getString(2131886164), this.activity.getString(2131886264));
            askDialog.show(this.activity.getFragmentManager(), "DialogAsk");
            return;
        }
        int wifiMode = sharedPreferences.getInt("mode", 0);
        // The gateway has a non-empty default when unset, so it fails only when an empty value is
        // stored. SSID and password must both be non-empty.
        if (wifiMode == 1 && (TextUtils.isEmpty(sharedPreferences.getString("ssid", null)) || TextUtils.isEmpty(sharedPreferences.getString("password", "")) || TextUtils.isEmpty(sharedPreferences.getString("gateway", "192.168.43.2")))) {
            StringHelper.showAlert(this.activity, 2131886243, this.activity, 0);
            return;
        }
        TrackDatabase trackDatabase = new TrackDatabase(this.activity.getApplicationContext());
        SQLiteDatabase sqLiteDatabase = trackDatabase.getReadableDatabase();
        // Columns are read by position (0, 1, 3, 4, 5, 10), so the device table's column order
        // must match. An empty result makes isAfterLast true at once and leaves the list empty.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM device WHERE active = 1 GROUP BY deviceId", null);
        cursor.moveToFirst();
        ArrayList<LBDevice> devices = new ArrayList<LBDevice>();
        while (!cursor.isAfterLast()) {
            LBDevice device = new LBDevice();
            device.trackId = cursor.getInt(0);
            device.deviceId = cursor.getInt(1);
            device.deviceType = cursor.getInt(3);
            device.name = cursor.getString(4);
            device.ipAddress = cursor.getString(5);
            device.input = cursor.getInt(10);
            devices.add(device);
            cursor.moveToNext();
        }
        cursor.close();
        trackDatabase.close();
        int selectedDeviceType = sharedPreferences.getInt("deviceType", 0);
        int selectedAlarmsConfig = sharedPreferences.getInt("alarmsConfig", 0);
        int selectedDevicesCount = sharedPreferences.getInt("devicesCount", 1);
        // Rows are built only with a nonzero alarms config and a device count other than 1. For
        // example, count 3 gives three rows, while count 0 shows the section with no rows.
        if (selectedAlarmsConfig == 0 || selectedDevicesCount == 1) {
            this.activity.extraLayout.setVisibility(View.GONE);
        } else {
            this.activity.extraLayout.setVisibility(View.VISIBLE);
            // Clearing first keeps repeated clicks from stacking rows on top of earlier ones.
            this.activity.alarmsContainer.removeAllViews();
            if (selectedDeviceType == 0) {
                ((TextView)this.activity.findViewById(2131362407)).setText("SN");
            } else {
                ((TextView)this.activity.findViewById(2131362407)).setText(this.activity.getString(2131886291));
            }
            for (int i = 0; i < selectedDevicesCount; ++i) {
                View row = View.inflate(this.activity, 2131558468, null);
                // Each row is tagged with its index, for example "alarm0" for the first row.
                row.setTag("alarm" + i);
                this.activity.alarmsContainer.addView(row);
                int sn = sharedPreferences.getInt("sn" + i, 0);
                // A stored serial of 0 is treated as a row with no saved values. Low, high and
                // delay are read through StringHelper.getIndexedInt with a default of 0.
                if (sn != 0) {
                    int alarmLow = StringHelper.getIndexedInt("al", i, sharedPreferences, 0);
                    int alarmHigh = StringHelper.getIndexedInt("ah", i, sharedPreferences, 0);
                    int alarmDelay = StringHelper.getIndexedInt("ad", i, sharedPreferences, 0);
                    // Type 0 shows the stored serial. Other types show the 1-based row number with
                    // the field disabled, so row index 2 shows 3.
                    if (selectedDeviceType == 0) {
                        ((EditText)row.findViewById(2131361996)).setText("" + sn);
                    } else {
                        ((EditText)row.findViewById(2131361996)).setText("" + (i + 1));
                        row.findViewById(2131361996).setEnabled(false);
                    }
                    ((EditText)row.findViewById(2131361997)).setText("" + alarmLow);
                    ((EditText)row.findViewById(2131361998)).setText("" + alarmHigh);
                    ((EditText)row.findViewById(2131361999)).setText("" + alarmDelay);
                    // Low and high both 0 count as unset, so those fields are blanked instead of
                    // showing 0, while delay keeps its value.
                    if (alarmLow == 0 && alarmHigh == 0) {
                        ((EditText)row.findViewById(2131361997)).setText(null);
                        ((EditText)row.findViewById(2131361998)).setText(null);
                    }
                } else if (selectedDeviceType == 0) {
                    row.findViewById(2131361996).setEnabled(true);
                } else {
                    ((EditText)row.findViewById(2131361996)).setText("" + (i + 1));
                    row.findViewById(2131361996).setEnabled(false);
                }
                // For type 1, only the first two rows show the delay field, and later rows keep
                // its space as INVISIBLE. Other types leave the field as inflated.
                if (selectedDeviceType == 1 && i < 2) {
                    row.findViewById(2131361999).setVisibility(View.VISIBLE);
                } else if (selectedDeviceType == 1) {
                    row.findViewById(2131361999).setVisibility(View.INVISIBLE);
                }
                // Every row gets its own adapter over the same device list. A threshold of 1
                // offers suggestions after one typed character, and DeviceFieldWatcher follows
                // edits to that field.
                ArrayAdapter<LBDevice> arrayAdapter = new ArrayAdapter<LBDevice>(this.activity.getApplicationContext(), 2131558469, devices);
                AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView)row.findViewById(2131361996);
                autoCompleteTextView.setThreshold(1);
                autoCompleteTextView.setAdapter(arrayAdapter);
                autoCompleteTextView.addTextChangedListener(new DeviceFieldWatcher(this.activity, autoCompleteTextView));
            }
        }
        // Runs whether or not the alarm section was shown, after any rows exist.
        this.activity.updateAlarmInputs();
        // A static flag on MainActivity chooses between the info dialog and the two-option choice
        // dialog.
        if (MainActivity.registrationActive) {
            MessageDialog dialog = new MessageDialog(new InfoCallback(this.activity), this.activity.getString(2131886233), this.activity.getString(2131886427), this.activity.getString(2131886559));
            try {
                dialog.show(this.activity.getFragmentManager(), "Dialog");
            }
            catch (Exception exception) {
                // the dialog is skipped if it cannot be shown
            }
        } else {
            ChoiceDialog dialog = new ChoiceDialog(new ChoiceCallback(this.activity), this.activity.getString(2131886229), this.activity.getString(2131886164), new String[]{this.activity.getString(2131886457), this.activity.getString(2131886458)}, null);
            try {
                dialog.show(this.activity.getFragmentManager(), "Dialog");
            }
            catch (Exception exception) {
                // the dialog is skipped if it cannot be shown
            }
        }
    }
}
