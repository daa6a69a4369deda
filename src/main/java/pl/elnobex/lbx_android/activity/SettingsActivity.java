/*
 * Lets the user view and edit the device settings kept in the "SETTINGS" shared preferences and,
 * on Android versions below 7.0, the phone's own access-point configuration. onCreate fills the
 * widgets from the stored values and only then attaches text watchers and spinner listeners. Those
 * listeners call hasUnsavedChanges, which compares the widgets with the stored values and shows or
 * hides the save bar. Leaving the screen goes through finish: unless registration is active in
 * MainActivity, it checks for changes and hands over to confirmAndSave, which validates and writes
 * the values or discards them. Two broadcast receivers registered in onCreate and removed in
 * onDestroy react to hotspot state changes and pass Wi-Fi scan results on to scanResultsCallback.
 */
package pl.elnobex.lbx_android.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import pl.elnobex.lbx_android.R;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.dialog.MessageDialog;
import unnamed.BluetoothPickClickListener;
import unnamed.ExitNoSaveClickListener;
import unnamed.ConfirmSaveClickListener;
import unnamed.BuildinPrinterCheckListener;
import unnamed.DebugCheckListener;
import unnamed.DialogCallback;
import unnamed.ImageButtonClickListener;
import unnamed.ModeCheckedListener;
import unnamed.ScanButtonClickListener;
import unnamed.ScanResultsCallback;
import unnamed.StringHelper;
import unnamed.WifiApReloadTask;
import unnamed.WifiNetworkInfo;

/**
 * The activity is its own TextWatcher and spinner selection listener, so every edit in a watched
 * field and every spinner selection ends in hasUnsavedChanges.
 */
@SuppressLint("SetTextI18n")
public class SettingsActivity extends AppCompatActivity implements
        TextWatcher,
        AdapterView.OnItemSelectedListener {

    /**
     * Mode 0 shows the access-point (hotspot) section and mode 1 the client-network section. It is
     * also used as the index of the radio button checked in onCreate, and as the fallback when no
     * mode is stored.
     */
    public static final int DEFAULT_MODE = 0;
    /**
     * Registered in onCreate for scan, Wi-Fi state, network state and hotspot state broadcasts. It
     * acts only on Wi-Fi or hotspot state changes that report an enabled state; it then queues
     * WifiApReloadTask to run half a second later.
     */
    public final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // Both actions are read with the same extra key. WIFI_STATE_ENABLED is 3, so a
                // plain Wi-Fi enable also triggers the reload.
                int wifiApState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                // 13 = hotspot enabled
                if ((wifiApState == 13) || (wifiApState == WifiManager.WIFI_STATE_ENABLED)) {
                    // A new Handler is made for each broadcast. Because onReceive runs on the main
                    // thread here, the task is queued on the main looper, and repeated broadcasts
                    // queue repeated runs.
                    new Handler().postDelayed(new WifiApReloadTask(SettingsActivity.this), 500);
                }
            }
        }
    };
    /**
     * Current mode (0 or 1), loaded in onCreate, compared with the stored mode in
     * hasUnsavedChanges and written on save. It is used as a child index of modeGroup, so it must
     * stay below the number of radio buttons.
     */
    public int mode = DEFAULT_MODE;
    /**
     * The chosen Bluetooth printer. onCreate fills both values from preferences, finish compares
     * them with the stored values, and the save writes them back, as empty strings when the
     * built-in printer is checked. An empty address means no printer is chosen.
     */
    public String btAddress = "", btName = "";
    /**
     * Outcome of the last change check in finish; true means the confirmAndSave dialog was shown.
     */
    public boolean hasChanges = false;
    /**
     * True only when onCreate itself turned the adapter on, so onDestroy turns Bluetooth off only
     * in that case.
     */
    public boolean bluetoothSwitchedOn = false;
    /**
     * Maps a wakeup, step or samp spinner position to the value saved next to its id. For example,
     * position 2 stores id 2 and value 5. Those spinners must therefore offer positions 0 to 8
     * only.
     */
    public int[] intervalValues = new int[]{1, 2, 5, 10, 15, 20, 30, 60, 90};
    // GUI elements
    public Spinner deviceTypeSpinner, devicesCountSpinner, wakeupSpinner, stepSpinner, sampSpinner, alarmsSpinner;
    /**
     * Hotspot section. It is visible only in mode 0 below API 24; clientLayout is its mode-1
     * counterpart.
     */
    public LinearLayout accessPointLayout;
    public LinearLayout clientLayout;

    /**
     * Wrapper around the hotspot SSID field. In mode 0 it is hidden from API 28 and shown below
     * API 24.
     */
    public TextInputLayout apLayout;
    public Button bluetoothButton;
    public RadioGroup modeGroup;
    public TextInputEditText nameInput;
    public TextInputEditText apSsidInput;
    public TextInputEditText apPasswordInput;
    /**
     * Shown instead of the hotspot fields in mode 0 from API 24, and hidden in mode 1.
     */
    public Button hotspotButton;

    public TextInputEditText ssidInput;
    public TextInputEditText passwordInput;
    public TextInputEditText gatewayInput;
    public TextInputEditText portInput;
    public TextInputEditText hotspotIpInput;

    public TextInputEditText lbxIpInput, lbxPortInput;
    public ImageButton showPassButton, showPassButton2, showPassButton3;
    public TextInputEditText proxyLoginInput, proxyPasswordInput;
    /**
     * Shown only when DeviceUtils.hasBuildinPrinter reports support. If it is checked at save
     * time, the stored Bluetooth printer address and name are cleared.
     */
    public CheckBox buildinPrinterCheck;
    /**
     * Receives the network list built by updateWifiNetworkList; while it is null, scan results are
     * dropped.
     */
    public ScanResultsCallback scanResultsCallback;
    /**
     * Application-context WifiManager, used for scan results, the access-point configuration and
     * the connected-SSID check on save.
     */
    public WifiManager wifiManager;
    /**
     * Shown while any compared widget differs from its stored value. While registration is active,
     * hasUnsavedChanges leaves its visibility unchanged.
     */
    public LinearLayout saveBar;
    /**
     * Visible only while MainActivity.registrationActive is set; onResume refreshes it.
     */
    public TextView statusText;
    /**
     * Opens the system hotspot settings through DeviceUtils without changing any value on this
     * screen.
     */
    public void openHotspot(View view) {
        DeviceUtils.openHotspotSettings(this);
    }

    /**
     * Takes any AppCompatActivity and uses no instance state. It shows the Wi-Fi-disconnected
     * message, and only the positive button does anything: it opens the system Wi-Fi settings.
     * confirmAndSave calls it when mode 1 is chosen but the phone is not joined to the entered
     * SSID.
     */
    public static void showWifiSettingsDialog(final AppCompatActivity activity) {
        MessageDialog dialog = new MessageDialog(new DialogCallback() {
            @Override
            public void onPositive() {
                activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
            @Override
            public void onNegative() {
            }
            @Override
            public void onNeutral() {
            }
            @Override
            public void onChoice(int which) {
            }
        }, activity.getString(R.string.wifi_disconnected), activity.getString(R.string.other), activity.getString(R.string.show_wifi_settings));
        dialog.show(activity.getFragmentManager(), "Dialog");
    }

    // TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The return value is ignored here; the call matters only for its update of the save bar
        // visibility.
        hasUnsavedChanges();
    }

    /**
     * Overridden so that the home button and any other caller of finish pass through a change
     * check. With no changes, it sets finishConfirmed and calls itself, and the second call takes
     * the else branch and really closes the screen. With changes, it shows confirmAndSave, whose
     * buttons set finishConfirmed before calling finish again. While registration is active, the
     * check is skipped and the screen closes at once.
     */
    @Override
    public void finish() {
        if (!finishConfirmed && (MainActivity.registrationActive == false)) {
            // sanity check
            boolean anyChanges = false;
            // hasUnsavedChanges() does not look at the Bluetooth printer fields or the built-in
            // printer box, so they are compared with the stored values here.
            if (hasUnsavedChanges() == false) {
                SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_MULTI_PROCESS);
                String _btAddress = settings.getString("btAddress", "");
                String _btName = settings.getString("btName", "");

                // The printer counts as changed if either the address or the name differs. For
                // example, the same address with a new name is still a change.
                boolean hasBtChanges = _btAddress.compareTo(btAddress) != 0 || _btName.compareTo(btName) != 0;
                // The built-in printer flag is compared only when the box is shown. Its stored
                // default of true matches what onCreate puts in the box.
                if (buildinPrinterSupported) {
                    boolean _buildinPrinter = settings.getBoolean("buildinPrinter", true);
                    hasBtChanges |= _buildinPrinter != buildinPrinterCheck.isChecked();
                }
                if (hasBtChanges) {
                    anyChanges = true;
                }
            } else {
                anyChanges = true;
            }
            hasChanges = anyChanges;
            if (!hasChanges) {
                // Set before the recursive call, so the next pass goes straight to super.finish
                // instead of checking again.
                finishConfirmed = true;
                finish();
            } else {
                confirmAndSave();
            }
        } else {
            super.finish();
            // Called right after super.finish, so this animation replaces the default exit
            // transition.
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }
    public boolean finishConfirmed = false;
    public boolean buildinPrinterSupported = false;

    /**
     * Switches the client password between plain and masked text. A null transformation method
     * means the text is visible, and the eye-off icon is shown in that state.
     */
    public void onClickShowPass(View v) {
        if (passwordInput.getTransformationMethod() != null) {
            passwordInput.setTransformationMethod(null);
            showPassButton.setImageResource(R.drawable.ic_eye_off);
        } else {
            passwordInput.setTransformationMethod(new PasswordTransformationMethod());
            showPassButton.setImageResource(R.drawable.ic_eye_on);
        }
        // Keep the cursor at the end of the text
        passwordInput.setSelection(passwordInput.length());
    }

    /**
     * Same toggle for the hotspot password field and its button.
     */
    public void onClickShowPass2(View v) {
        if (apPasswordInput.getTransformationMethod() != null) {
            apPasswordInput.setTransformationMethod(null);
            showPassButton2.setImageResource(R.drawable.ic_eye_off);
        } else {
            apPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
            showPassButton2.setImageResource(R.drawable.ic_eye_on);
        }
        // Keep the cursor at the end of the text
        apPasswordInput.setSelection(apPasswordInput.length());
    }

    /**
     * Same toggle for the proxy password field and its button.
     */
    public void onClickShowPass3(View v) {
        if (proxyPasswordInput.getTransformationMethod() != null) {
            proxyPasswordInput.setTransformationMethod(null);
            showPassButton3.setImageResource(R.drawable.ic_eye_off);
        } else {
            proxyPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
            showPassButton3.setImageResource(R.drawable.ic_eye_on);
        }
        // Keep the cursor at the end of the text
        proxyPasswordInput.setSelection(proxyPasswordInput.length());
    }

    /**
     * Widgets are found and filled from preferences before any change listener is attached. The
     * two receivers registered here must be unregistered in onDestroy.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        saveBar = findViewById(R.id.save_bar);
        statusText = findViewById(R.id.status_text);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // Decided once per screen. It controls the checkbox visibility and whether the flag is
        // compared in finish and written on save.
        buildinPrinterSupported = DeviceUtils.hasBuildinPrinter();

        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        // Balanced by unregisterReceiver in onDestroy; a receiver left registered after the
        // activity is destroyed would leak it.
        registerReceiver(wifiStateReceiver, intentFilter);
        accessPointLayout = (LinearLayout) findViewById(R.id.la_create_network);
        clientLayout = (LinearLayout) findViewById(R.id.la_connect_network);

        deviceTypeSpinner = (Spinner) findViewById(R.id.device_type);
        // Position 0 of device_types is the only type that shows the devices count row and whose
        // count is taken from devicesCountSpinner on save.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row,
                getResources().getStringArray(R.array.device_types));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceTypeSpinner.setAdapter(adapter);

        devicesCountSpinner = (Spinner) findViewById(R.id.devices_count);
        adapter = new ArrayAdapter<String>(this, R.layout.spinner_row,
                getResources().getStringArray(R.array.devices_value));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        devicesCountSpinner.setAdapter(adapter);


        // These three spinners get no adapter in this method. Their positions index intervalValues
        // on save.
        wakeupSpinner = (Spinner) findViewById(R.id.wakeup);
        stepSpinner = (Spinner) findViewById(R.id.step);
        sampSpinner = (Spinner) findViewById(R.id.samp);
        alarmsSpinner = (Spinner) findViewById(R.id.alarms);
        adapter = new ArrayAdapter<String>(this, R.layout.spinner_row,
                getResources().getStringArray(R.array.alarms_types));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        alarmsSpinner.setAdapter(adapter);

        nameInput =  findViewById(R.id.name);
        apSsidInput =  findViewById(R.id.ap_ssid);
        apPasswordInput =  findViewById(R.id.ap_password);

        hotspotButton = findViewById(R.id.openHotspot);

        ssidInput =  findViewById(R.id.ssid);
        passwordInput =  findViewById(R.id.password);
        gatewayInput = findViewById(R.id.port_gateway);
        portInput =  findViewById(R.id.port_server);
        hotspotIpInput =  findViewById(R.id.ip_hotspot);
        // The hotspot IP is not loaded from preferences; it always starts with this fixed address.
        hotspotIpInput.setText("192.168.43.1");

        lbxIpInput = findViewById(R.id.lbx_ip);
        lbxPortInput = findViewById(R.id.lbx_port);
        proxyLoginInput = findViewById(R.id.proxy_login);
        proxyPasswordInput =  findViewById(R.id.proxy_password);
        bluetoothButton = findViewById(R.id.bluetooth_address);
        bluetoothButton.setOnClickListener(new BluetoothPickClickListener(this));
        apLayout = findViewById(R.id.ap_ssid_input);

        modeGroup = findViewById(R.id.mode);
        modeGroup.setOnCheckedChangeListener(new ModeCheckedListener(this));


        buildinPrinterCheck = (CheckBox) findViewById(R.id.buildin_printer);
        buildinPrinterCheck.setOnCheckedChangeListener(new BuildinPrinterCheckListener(this));

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        ImageButton sel_btn = (ImageButton) findViewById(R.id.select_gateway);
        sel_btn.setOnClickListener(new ImageButtonClickListener(this));

        ImageButton refresh_btn = (ImageButton) findViewById(R.id.refresh_button);
        refresh_btn.setOnClickListener(new ScanButtonClickListener(this));

        if (!buildinPrinterSupported) {
            buildinPrinterCheck.setVisibility(View.GONE);
        }

        showPassButton = findViewById(R.id.show_password);
        showPassButton2 = findViewById(R.id.show_password2);
        showPassButton3 = findViewById(R.id.show_password3);
        SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_MULTI_PROCESS);
        // Stored positions are restored as they are, so each must be within its adapter's range.
        int _device_type = settings.getInt("deviceType", 0);
        deviceTypeSpinner.setSelection(_device_type);

        // devicesCount is stored 1-based, so a stored 3 selects position 2 and the default 1
        // selects the first item.
        int _devices_count = settings.getInt("devicesCount", 1);
        devicesCountSpinner.setSelection(_devices_count - 1);

        // These ids default to position 2, which maps to intervalValues[2] = 5 on save.
        wakeupSpinner.setSelection(settings.getInt("wakeupId", 2));
        stepSpinner.setSelection(settings.getInt("stepId", 2));
        sampSpinner.setSelection(settings.getInt("sampId", 2));
        alarmsSpinner.setSelection(settings.getInt("alarmsConfig", 0));

        // The server port is kept as text with the default "2000". The same default is used by
        // hasUnsavedChanges and by the port reset in confirmAndSave.
        portInput.setText(settings.getString("port", "2000"));
        mode = settings.getInt("mode", DEFAULT_MODE);
        String name = settings.getString("name", "");
        nameInput.setText(name);
        WifiConfiguration accessPointConf;
        // Below API 24, the hotspot SSID and password are read from the system access-point
        // configuration. From API 24 on, these fields stay empty and, in mode 0, the hotspot
        // button is offered instead.
        boolean useOldAPmethod = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? true : false;

        if (useOldAPmethod) {
            accessPointConf = DeviceUtils.getWifiApConfiguration(wifiManager);
            if (accessPointConf != null) {
                apSsidInput.setText(accessPointConf.SSID);
                apPasswordInput.setText(accessPointConf.preSharedKey);
            }
        }
        // In mode 0 from API 24, the whole hotspot section is hidden and the hotspot button is
        // shown. Below API 24, both the section and the SSID wrapper are shown.
        if (mode == 0) {
            accessPointLayout.setVisibility(View.VISIBLE);
            clientLayout.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                apLayout.setVisibility(View.GONE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                accessPointLayout.setVisibility(View.GONE);
                this.hotspotButton.setVisibility(View.VISIBLE);
            }
            else {
                accessPointLayout.setVisibility(View.VISIBLE);
                apLayout.setVisibility(View.VISIBLE);
            }
        } else {
            accessPointLayout.setVisibility(View.GONE);
            clientLayout.setVisibility(View.VISIBLE);
            hotspotButton.setVisibility(View.GONE);
        }
        String ssid = settings.getString("ssid", "");
        String password = settings.getString("password", "");
        String gateway = settings.getString("gateway", "192.168.43.2");

        ssidInput.setText(ssid);
        passwordInput.setText(password);
        gatewayInput.setText(gateway);
        if (buildinPrinterSupported) {
            boolean _buildinPrinter = settings.getBoolean("buildinPrinter", true);
            buildinPrinterCheck.setChecked(_buildinPrinter);
        }
        btAddress = settings.getString("btAddress", "");
        btName = settings.getString("btName", "");
        // The button shows "name (address)" when both are stored, the bare address when there is
        // no name, or the none string when there is no address. For example, name "P1" with
        // address "00:11" shows "P1 (00:11)".
        if (btAddress.length() > 0) {
            if (btName.length() == 0) {
                bluetoothButton.setText(btAddress);
            } else {
                bluetoothButton.setText(btName + " (" + btAddress + ")");
            }
        } else {
            bluetoothButton.setText(getString(R.string.bluethooth_print_none));
        }

        String lbxIp = settings.getString("lbxIp", "");
        String lbxPort = settings.getString("lbxPort", "");
        String proxyLogin = settings.getString("proxyLogin", "");
        String proxyPassword = settings.getString("proxyPassword", "");

        lbxIpInput.setText(lbxIp);
        lbxPortInput.setText(lbxPort);
        proxyLoginInput.setText(proxyLogin);
        proxyPasswordInput.setText(proxyPassword);
        // mode picks the radio button by child index: mode 0 is the first child and mode 1 the
        // second.
        RadioButton radioButton = (RadioButton) modeGroup.getChildAt(mode);
        radioButton.setChecked(true);
        // Bluetooth is switched on while this screen is open and, if it was off, off again in onDestroy.
        // The adapter is null on devices without Bluetooth.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
                bluetoothSwitchedOn = true;
            }
        }
        // A second receiver for scan results and network state, which feeds updateWifiNetworkList.
        // It is unregistered in onDestroy together with wifiStateReceiver.
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(scanResultsReceiver, filter);

        findViewById(R.id.connect_to_ap).setOnClickListener(new ExitNoSaveClickListener(this));  //connect_to_ap
        findViewById(R.id.save_ap).setOnClickListener(new ConfirmSaveClickListener(this));  //save_ap

        // Watchers are attached only after every field has its stored text, so the setText calls
        // above never reach afterTextChanged.
        nameInput.addTextChangedListener(this);
        apSsidInput.addTextChangedListener(this);
        apPasswordInput.addTextChangedListener(this);
        portInput.addTextChangedListener(this);
        hotspotIpInput.addTextChangedListener(this);
        ssidInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);
        gatewayInput.addTextChangedListener(this);
        lbxIpInput.addTextChangedListener(this);
        lbxPortInput.addTextChangedListener(this);
        proxyLoginInput.addTextChangedListener(this);
        proxyPasswordInput.addTextChangedListener(this);

        // Spinner selections also reach hasUnsavedChanges, through onItemSelected.
        deviceTypeSpinner.setOnItemSelectedListener(this);
        devicesCountSpinner.setOnItemSelectedListener(this);
        wakeupSpinner.setOnItemSelectedListener(this);
        stepSpinner.setOnItemSelectedListener(this);
        sampSpinner.setOnItemSelectedListener(this);
        alarmsSpinner.setOnItemSelectedListener(this);

        // Debug options live in a separate "debug" preference file. The checkbox stays hidden
        // unless its "debug" flag is set. When shown, it is initialised from "deviceSimulation"
        // and handed to DebugCheckListener with that file, outside the save flow.
        SharedPreferences settingsDebug = getSharedPreferences("debug", MODE_MULTI_PROCESS);
        if (settingsDebug.getBoolean("debug", false)) {
            CheckBox debugCheck = findViewById(R.id.debug_check);
            debugCheck.setVisibility(View.VISIBLE);
            debugCheck.setChecked(settingsDebug.getBoolean("deviceSimulation", false));
            debugCheck.setOnCheckedChangeListener(new DebugCheckListener(settingsDebug));
        }
    }

    /**
     * Unregisters both receivers registered in onCreate. Bluetooth is turned off again only if
     * onCreate turned it on and it is still on; an adapter already switched off is left alone.
     */
    public void onDestroy() {
        unregisterReceiver(wifiStateReceiver);
        unregisterReceiver(scanResultsReceiver);
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Device doesn't support Bluetooth
        if (mBluetoothAdapter != null) {
            if (bluetoothSwitchedOn && mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles all six spinners. For the device type spinner, position 0 shows the devices count
     * row and any other position hides it. Every selection then rechecks for unsaved changes.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.device_type) {
            if (position == 0) {
                findViewById(R.id.devices_count_layout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.devices_count_layout).setVisibility(View.GONE);
            }
        }
        hasUnsavedChanges();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }  // End of gui elements events

    /**
     * The action bar home arrow goes through finish, so it gets the same unsaved-changes check as
     * other exits.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // registrationActive is a static flag of MainActivity, read again on every resume.
        if (MainActivity.registrationActive) {
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the unsaved-changes dialog. The negative callback closes the screen without saving.
     * The positive callback validates the fields in a fixed order and stops at the first error,
     * with a toast or alert, leaving the screen open. Otherwise it writes everything to "SETTINGS"
     * and closes the screen. Both closing paths set finishConfirmed first, so finish does not ask
     * again.
     */
    public final void confirmAndSave() {
        MessageDialog dialog = new MessageDialog(new DialogCallback() {
            @Override
            public void onPositive() {
                boolean validationError = false;
                String portStr = portInput.getText().toString();
                try {
                    // Ports of 65535 or more and non-numeric text, for example "70000" or "abc",
                    // are replaced by "2000" and stop the save. An empty field throws
                    // NumberFormatException and is treated the same way.
                    if (Integer.parseInt(portStr) >= 65535) {
                        portInput.setText("2000");
                        validationError = true;
                        Toast.makeText(SettingsActivity.this, getString(R.string.wrong_port, "2000"), Toast.LENGTH_SHORT).show();
                    }
                } catch (NumberFormatException exception) {
                    portInput.setText("2000");
                    validationError = true;
                    Toast.makeText(SettingsActivity.this, getString(R.string.wrong_port, "2000"), Toast.LENGTH_SHORT).show();
                }
                if (!validationError) {
                    // The name is required in every mode and is checked before any network field.
                    if (TextUtils.isEmpty(nameInput.getText())) {
                        validationError = true;
                        StringHelper.showAlert(SettingsActivity.this, R.string.name_label, SettingsActivity.this, 0);
                    } else if (mode == 0) {
                        // In mode 0, the hotspot credentials are checked only below API 24. For
                        // example, SSID "ab" with password "abcdef" passes the two-character test
                        // but fails the eight-character minimum.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            if (apSsidInput.getText().length() < 2 || apPasswordInput.getText().length() < 2) {
                                validationError = true;
                                StringHelper.showAlert(SettingsActivity.this, R.string.wifi_ssid_min, SettingsActivity.this, 0);
                            } else if (apPasswordInput.getText().length() < 8) {
                                validationError = true;
                                StringHelper.showAlert(SettingsActivity.this, R.string.password_too_short, SettingsActivity.this, 0);
                            }
                        }
                    } else {
                        if (ssidInput.getText().length() < 2 || passwordInput.getText().length() < 2) {
                            validationError = true;
                            StringHelper.showAlert(SettingsActivity.this, R.string.wifi_ssid_min, SettingsActivity.this, 0);
                        } else {
                            if (passwordInput.getText().length() < 8) {
                                validationError = true;
                                StringHelper.showAlert(SettingsActivity.this, R.string.password_too_short, SettingsActivity.this, 0);
                            } else {
                                String gatewayStr = gatewayInput.getText().toString();
                                if (!Patterns.IP_ADDRESS.matcher(gatewayStr).matches()) {
                                    validationError = true;
                                    StringHelper.showAlert(SettingsActivity.this, R.string.wifi_gateway, SettingsActivity.this, 0);
                                }
                            }
                        }
                    }
                    if (!validationError) {
                        // In mode 1, the phone must already be joined to the entered SSID. If it
                        // is not, the Wi-Fi settings dialog is shown and nothing is saved.
                        if (mode == 1 && !DeviceUtils.isConnectedToSsid(wifiManager, ssidInput.getText().toString())) {
                            validationError = true;
                            showWifiSettingsDialog(SettingsActivity.this);
                        } else {
                            String lbxIp = lbxIpInput.getText().toString().trim();
                            // An empty proxy address is allowed; any other value must match either
                            // the IP or the web URL pattern.
                            if (lbxIp.length() > 0 && !Patterns.IP_ADDRESS.matcher(lbxIp).matches() &&  !Patterns.WEB_URL.matcher(lbxIp).matches()) {
                                validationError = true;
                                StringHelper.showAlert(SettingsActivity.this, R.string.proxy_ip, SettingsActivity.this, 0);
                            }

                            // The proxy port is checked only when an address is given. A bad value
                            // is reset to "19522" and stops the save.
                            if (!validationError && lbxIp.length() > 0) {
                                try {
                                    if (Integer.parseInt(lbxPortInput.getText().toString().trim()) >= 65535) {
                                        lbxPortInput.setText("19522");
                                        validationError = true;
                                        Toast.makeText(SettingsActivity.this, getString(R.string.wrong_port, "19522"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (NumberFormatException exception) {
                                    lbxPortInput.setText("19522");
                                    validationError = true;
                                    Toast.makeText(SettingsActivity.this, getString(R.string.wrong_port, "19522"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }

                // Any failure above returns here with nothing written and the screen still open.
                if (validationError) {
                    return;
                }

                // One editor is used for the whole save. Each apply commits everything put so far,
                // so the later apply calls also cover the keys added between them.
                SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = settings.edit();

                StringHelper.putText(nameInput, editor, "name");

                editor.putInt("deviceType", deviceTypeSpinner.getSelectedItemPosition());
                // Only device type 0 stores the chosen count (position plus one); every other type
                // stores 4.
                if (deviceTypeSpinner.getSelectedItemPosition() == 0) {
                    editor.putInt("devicesCount", devicesCountSpinner.getSelectedItemPosition() + 1);
                } else {
                    editor.putInt("devicesCount", 4);
                }

                int wakeupValIndex = wakeupSpinner.getSelectedItemPosition();
                int stepValIndex = stepSpinner.getSelectedItemPosition();
                int sampValIndex = sampSpinner.getSelectedItemPosition();
                int alarmsIndex = alarmsSpinner.getSelectedItemPosition();

                editor.putInt("wakeupId", wakeupValIndex);
                editor.putInt("stepId", stepValIndex);
                editor.putInt("sampId", sampValIndex);
                editor.putInt("alarmsConfig", alarmsIndex);

                // Both the position id and the mapped value are stored. For example, wakeup
                // position 3 stores wakeupId 3 and wakeup 10.
                editor.putInt("wakeup", intervalValues[wakeupValIndex]);
                editor.putInt("step", intervalValues[stepValIndex]);
                editor.putInt("samp", intervalValues[sampValIndex]);
                editor.apply();
                // Mode 0 writes the hotspot SSID, key management and key into the system
                // access-point configuration rather than preferences. The stored ssid, password
                // and gateway keep their previous values.
                if (mode == 0) {
                    WifiConfiguration accessPointConf = DeviceUtils.getWifiApConfiguration(wifiManager);
                    if (accessPointConf != null) {
                        accessPointConf.SSID = apSsidInput.getText().toString();
                        // 4 = WPA2_PSK
                        accessPointConf.allowedKeyManagement.set(4);
                        accessPointConf.preSharedKey = apPasswordInput.getText().toString();
                        // setWifiApConfiguration is looked up by name through reflection. The loop
                        // stops after the first call that does not throw; a call that throws moves
                        // on to the next method with that name, and no message is shown either
                        // way.
                        Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
                        for (Method method : wmMethods) {
                            if (method.getName().equals("setWifiApConfiguration")) {
                                try {
                                    ((Boolean) method.invoke(wifiManager, accessPointConf)).booleanValue();
                                    break;
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                } else {
                    StringHelper.putText(ssidInput, editor, "ssid");
                    StringHelper.putText(passwordInput, editor, "password");
                    StringHelper.putText(gatewayInput, editor, "gateway");
                }

                editor.putInt("mode", mode);
                editor.apply();

                String lbxIp = lbxIpInput.getText().toString().trim();
                String lbxPort = lbxPortInput.getText().toString().trim();

                if (!Patterns.IP_ADDRESS.matcher(lbxIp).matches() && lbxIp.length() > 0 && !lbxIp.contains("http")) {
                    lbxIp = StringHelper.joinPath("http://", lbxIp);
                }
                editor.putString("lbxIp", lbxIp);
                editor.putString("lbxPort", lbxPort);
                StringHelper.putText(proxyLoginInput, editor, "proxyLogin");
                editor.putString("proxyPassword", proxyPasswordInput.getText().toString().trim());

                editor.apply();
                editor.putString("port", portInput.getText().toString());
                editor.apply();
                editor.putString("btAddress", btAddress);
                editor.putString("btName", btName);
                // When the built-in printer is checked, the Bluetooth address and name put just
                // above are overwritten with empty strings before the final apply.
                if (buildinPrinterSupported) {
                    editor.putBoolean("buildinPrinter", buildinPrinterCheck.isChecked());
                    if (buildinPrinterCheck.isChecked()) {
                        editor.putString("btAddress", "");
                        editor.putString("btName", "");
                    }
                }
                editor.apply();
                editor.apply();
                // Marks the exit as confirmed, so the finish call below closes the screen instead
                // of checking again.
                finishConfirmed = true;
                finish();
            }

            @Override
            public void onNegative() {
                // Closes without writing anything, so the stored values stay as they were.
                finishConfirmed = true;
                finish();
            }

            @Override
            public void onNeutral() {
            }

            @Override
            public void onChoice(int which) {
            }
        }, getString(R.string.unsaved_changes_warning), getString(R.string.title_exit_no_save), getString(R.string.title_save));
        dialog.show(getFragmentManager(), "Dialog");
    }

    /**
     * Reads the stored values and compares them with the widgets. On any difference it shows the
     * save bar and returns true; otherwise it hides the bar and returns false. While registration
     * is active, the bar's visibility is left as it is.
     */
    public final boolean hasUnsavedChanges() {
        WifiConfiguration accessPointConf = DeviceUtils.getWifiApConfiguration(wifiManager);


        SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_MULTI_PROCESS);
        int _mode = settings.getInt("mode", DEFAULT_MODE);
        int _device_type = settings.getInt("deviceType", 0);
        int _devices_count = settings.getInt("devicesCount", 1);

        int _wakeup = settings.getInt("wakeupId", 2);
        int _step = settings.getInt("stepId", 2);
        int _samp = settings.getInt("sampId", 2);
        int _alarms = settings.getInt("alarmsConfig", 0);

        String _ap_ssid, _ap_pass;

        // Below API 24, the stored hotspot values come from the live system access-point
        // configuration, with nulls read as empty strings. From API 24 on, both are empty, which
        // matches the fields onCreate leaves empty there.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) &&  accessPointConf != null) {
            _ap_ssid = accessPointConf.SSID != null ? accessPointConf.SSID : "";
            _ap_pass = accessPointConf.preSharedKey != null ? accessPointConf.preSharedKey : "";
        } else {
            _ap_ssid = "";
            _ap_pass = "";
        }

        String _name = settings.getString("name", "");


        String _ssid = settings.getString("ssid", "");
        String _pass = settings.getString("password", "");
        String _gate = settings.getString("gateway", "");
        String _port = settings.getString("port", "2000");


        String _lbx_ip = settings.getString("lbxIp", "");
        String _lbx_port = settings.getString("lbxPort", "");


        String _proxy_login = settings.getString("proxyLogin", "");
        String _proxy_password = settings.getString("proxyPassword", "");



        // The count used for the check is the position plus one, forced to 4 for device type 1
        // because the save stores 4 for every non-zero type.
        int device_type = deviceTypeSpinner.getSelectedItemPosition();
        int devices_count = devicesCountSpinner.getSelectedItemPosition() + 1;
        if (device_type == 1) {
            devices_count = 4;
        }

        int wakeup = wakeupSpinner.getSelectedItemPosition();
        int step = stepSpinner.getSelectedItemPosition();
        int samp = sampSpinner.getSelectedItemPosition();
        int alarms = alarmsSpinner.getSelectedItemPosition();

        String name = nameInput.getText().toString();
        String ap_ssid = apSsidInput.getText().toString();
        String ap_pass = apPasswordInput.getText().toString();

        String ssid = ssidInput.getText().toString();
        String pass = passwordInput.getText().toString();
        String gate = gatewayInput.getText().toString();
        String port = portInput.getText().toString();

        String proxy_login = proxyLoginInput.getText().toString();
        String proxy_password = proxyPasswordInput.getText().toString();

        String lbx_ip = lbxIpInput.getText().toString();
        String lbx_port = lbxPortInput.getText().toString();


        // The current value of mode decides which credentials count: hotspot SSID and key only in
        // mode 0, client SSID, password and gateway only in mode 1. For example, editing the
        // client password while mode is 0 leaves the save bar hidden.
        if (_mode == mode &&
                _device_type == device_type &&
                _devices_count == devices_count &&
                _wakeup == wakeup &&
                _step == step &&
                _samp == samp &&
                _alarms == alarms &&
                ((mode != 0) || (_ap_ssid.compareTo(ap_ssid) == 0 && _ap_pass.compareTo(ap_pass) == 0)) &&
                ((mode != 1) || (_ssid.compareTo(ssid) == 0 && _pass.compareTo(pass) == 0 && _gate.compareTo(gate) == 0)) &&
                _port.compareTo(port) == 0 &&
                _lbx_ip.compareTo(lbx_ip) == 0 &&
                _lbx_port.compareTo(lbx_port) == 0 &&
                _proxy_login.compareTo(proxy_login) == 0 &&
                _proxy_password.compareTo(proxy_password) == 0 &&
                TextUtils.equals(_name, name)

        ) {
            if (!MainActivity.registrationActive) {
                saveBar.setVisibility(View.GONE);
            }
            return false;
        } else {
            if (!MainActivity.registrationActive) {
                saveBar.setVisibility(View.VISIBLE);
            }
            return true;
        }
    }

    /**
     * Only SCAN_RESULTS_AVAILABLE_ACTION produces output. In that case the current scan list is
     * read from wifiManager and handed to updateWifiNetworkList.
     */
    public final BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                updateWifiNetworkList(scanResults);
            }
            action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        }
    };

    /**
     * Builds one WifiNetworkInfo per scan result, in scan order, without merging duplicate SSIDs.
     * An empty scan list still reaches the callback as an empty list.
     */
    private void updateWifiNetworkList(List<ScanResult> scanResults) {
        // Process the list of access points
        ArrayList<WifiNetworkInfo> networkInfoList = new ArrayList<>();

        for (ScanResult scanResult : scanResults) {
            // Upper-casing puts every BSSID in one letter case; for example, "aa:bb:cc:dd:ee:ff"
            // becomes "AA:BB:CC:DD:EE:FF".
            String scanBssid = scanResult.BSSID.toUpperCase();
            String scanSsid = scanResult.SSID;
            WifiNetworkInfo localWifiNetworkInfo = new WifiNetworkInfo();
            localWifiNetworkInfo.ssid = scanSsid;
            localWifiNetworkInfo.bssid = scanBssid;
            networkInfoList.add(localWifiNetworkInfo);
        }
        if (scanResultsCallback != null) {
            scanResultsCallback.onResults(networkInfoList);
        }
    }
}
