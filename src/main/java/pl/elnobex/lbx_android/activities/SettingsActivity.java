/*
 * Shows and edits the app's stored configuration: a name, a device count, three spinner choices,
 * mode-specific network credentials, a port, a server address and port with proxy login, and a
 * Bluetooth or built-in printer. onCreate binds the views, loadSettings fills them from shared
 * preferences and from the Wi-Fi configuration that DeviceUtils reads, and each text edit or
 * spinner pick re-runs hasSettingsChanged, which shows or hides the save bar. Separate listener
 * and receiver classes reach back in through the static accessors to change the mode, the printer
 * or the exit state, and to start validation and saving. finish asks before closing when the
 * stored and shown values differ, unless a measurement is running; saveSettings writes each group
 * through one editor, commits, then syncs the preferences.
 */
package pl.elnobex.lbx_android.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputEditText;
import androidx.appcompat.app.AppCompatActivity;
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

import java.util.ArrayList;
import java.util.List;

import pl.label.trans_logger.R;

import pl.elnobex.lbx_android.model.Device;
import unnamed.NetworkStateReceiver;
import unnamed.SaveConfirmListener;
import unnamed.WifiRemoveDialogListener;
import unnamed.BluetoothDeviceCallback;
import unnamed.WifiScanReceiver;
import unnamed.WifiNetworkSelectListener;
import unnamed.PrinterChooseClickListener;
import unnamed.ModeChangeListener;
import unnamed.BuildinPrinterCheckListener;
import unnamed.WifiSearchClickListener;
import unnamed.ClearPrinterClickListener;
import unnamed.CancelClickListener;
import unnamed.SaveClickListener;
import unnamed.BluetoothScanner;
import unnamed.PrefsSyncMode;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.dialog.DevicesDialogFragment;
import pl.elnobex.lbx_android.dialog.MessageDialog;

/**
 * One instance serves as the text watcher for all twelve input fields and as the selection
 * listener for all four spinners, so any edit ends in the same change check.
 */
public class SettingsActivity extends AppCompatActivity implements TextWatcher, AdapterView.OnItemSelectedListener {

	private LinearLayout rootLayout;
	/**
	 * The bar holding the save controls; only hasSettingsChanged toggles it, and only while no
	 * measurement is running.
	 */
	private LinearLayout saveBar;
	private Spinner     devicesSpinner;
	private Spinner     wakeupSpinner;
	private Spinner     stepSpinner;
	private Spinner     sampSpinner;
	
	private TextInputEditText    nameEdit;
	private TextInputEditText    ssidEdit;
	private TextInputEditText    passwordEdit;
	private TextInputEditText    apSsidEdit;
	private TextInputEditText    apPassEdit;
	private TextInputEditText    gatewayEdit;
	private TextInputEditText    portEdit;
	private TextInputEditText    ipEdit;
	private TextInputEditText    lbxIpEdit;
	private TextInputEditText    lbxPortEdit;
	private TextInputEditText    proxyLoginEdit;
	private TextInputEditText    proxyPasswordEdit;
	
	private Button            printerButton;
	private WifiManager       wifiManager;
	private RadioGroup        modeGroup;
	private CheckBox          buildinPrinterCheck;
	
	private LinearLayout  apLayout;
	private LinearLayout  apClientLayout;
	
	private ImageButton showPassButton;
	private ImageButton showPassButton2;
	private ImageButton showPassButton3;
	
	/**
	 * Selects which credentials apply: 0 uses ssidEdit and passwordEdit written into the
	 * WifiConfiguration, while other values use the preference-backed apSsid, apPass and gateway
	 * fields. It is also the index of the radio button checked in modeGroup.
	 */
	private int         mode = 0;
	/**
	 * An empty address means no printer is chosen; loadSettings then labels the printer button
	 * with choose_printer.
	 */
	private String btAddress = "";
	private String btName = "";
	private TextView saveInfoText;
	/**
	 * Once true, finish closes at once without comparing values, so it must only be set after the
	 * user has answered or nothing has changed.
	 */
	private boolean exitConfirmed = false;
	private boolean hasChanges = false;
	private boolean buildinPrinterSupported = false;
	private boolean bluetoothEnabledHere = false;
	
	/**
	 * Spinner positions index this table: saveGeneralPrefs stores both the position and the value
	 * at that position. For example, position 2 stores 5 and position 7 stores 60. The wakeup,
	 * step and sampling spinners must therefore offer at most nine entries.
	 */
	private int[]                stepValues = { 1, 2, 5, 10, 15, 20, 30, 60, 90 };
	/**
	 * Stays null until showWifiPicker first opens the dialog; until then showWifiResults drops
	 * incoming scan results.
	 */
	private DevicesDialogFragment       wifiDialog;
	
	/**
	 * Registered in onCreate with the DeviceUtils filter and unregistered in onDestroy, so the two
	 * calls must stay paired.
	 */
	private final BroadcastReceiver stateReceiver = new NetworkStateReceiver(this);
	/**
	 * Registered by registerScanReceiver for scan-result and network-state broadcasts, and
	 * unregistered in onDestroy.
	 */
	private final BroadcastReceiver scanReceiver  = new WifiScanReceiver(this);

	// Accessors used by the listener and receiver classes
	public static int setMode( SettingsActivity activity, int mode ) {
		// Each setter returns the value it stored, so callers can use the assignment inside an
		// expression.
		activity.mode = mode;
		return mode;
	}

	public static String setBtAddress( SettingsActivity activity, String btAddress ) {
		activity.btAddress = btAddress;
		return btAddress;
	}

	public static void refreshModeViews( SettingsActivity activity ) {
		activity.updateModeViews();
	}

	public static void deliverScanResults( SettingsActivity activity, List<ScanResult> results ) {
		activity.showWifiResults(results);
	}

	public static boolean setExitConfirmed( SettingsActivity activity, boolean exitConfirmed ) {
		activity.exitConfirmed = exitConfirmed;
		return exitConfirmed;
	}

	public static String setBtName( SettingsActivity activity, String btName ) {
		activity.btName = btName;
		return btName;
	}

	public static void startBluetoothSearch( SettingsActivity activity ) {
		activity.searchBluetoothDevices();
	}

	public static int getMode( SettingsActivity activity ) {
		return activity.mode;
	}

	public static void showMessage( SettingsActivity activity, String message ) {
		activity.showMessageDialog(message);
	}

	public static LinearLayout getApLayout( SettingsActivity activity ) {
		return activity.apLayout;
	}

	public static LinearLayout getApClientLayout( SettingsActivity activity ) {
		return activity.apClientLayout;
	}

	/**
	 * Besides returning the result, this also shows or hides the save bar as a side effect.
	 */
	public static boolean checkSettingsChanged( SettingsActivity activity ) {
		return activity.hasSettingsChanged();
	}

	public static Button getPrinterButton( SettingsActivity activity ) {
		return activity.printerButton;
	}

	public static WifiManager getWifiManager( SettingsActivity activity ) {
		return activity.wifiManager;
	}

	public static void openWifiPicker( SettingsActivity activity ) {
		activity.showWifiPicker();
	}

	public static void confirmSave( SettingsActivity activity ) {
		activity.showSaveConfirmDialog();
	}

	public static boolean checkFields( SettingsActivity activity ) {
		return activity.validateFields();
	}

	public static void persistSettings( SettingsActivity activity ) {
		activity.saveSettings();
	}

	public static CheckBox getBuildinPrinterCheck( SettingsActivity activity ) {
		return activity.buildinPrinterCheck;
	}

	public static String getBtName( SettingsActivity activity ) {
		return activity.btName;
	}

	public static String getBtAddress( SettingsActivity activity ) {
		return activity.btAddress;
	}

	public static TextInputEditText getApSsidEdit( SettingsActivity activity ) {
		return activity.apSsidEdit;
	}

	public static TextInputEditText getApPassEdit( SettingsActivity activity ) {
		return activity.apPassEdit;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// Every view and the WifiManager must be bound before loadSettings runs, because loading
		// writes into all of them and reads the Wi-Fi configuration.
		rootLayout = ( LinearLayout ) findViewById(R.id.rootSettings);
		saveBar = ( LinearLayout ) findViewById(R.id.linearSave);
		saveInfoText = ( TextView ) findViewById(R.id.textViewSaveInfo);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Read once here; loading, comparing and saving consult this flag and ignore the built-in
		// printer checkbox whenever it is false.
		buildinPrinterSupported = DeviceUtils.hasBuildinPrinter();

		registerReceiver(stateReceiver, DeviceUtils.getIntentFilterApAndWiFi());
		apLayout = ( LinearLayout ) findViewById(R.id.linearLayoutAP);
		apClientLayout = ( LinearLayout ) findViewById(R.id.linearLayoutAPClient);
		devicesSpinner = ( Spinner ) findViewById(R.id.spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				this,
				R.layout.item_device,
				getResources().getStringArray(R.array.devices_count)
		);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		devicesSpinner.setAdapter(adapter);
		wakeupSpinner = ( Spinner ) findViewById(R.id.spinnerWakeup);
		stepSpinner = ( Spinner ) findViewById(R.id.spinnerStep);
		sampSpinner = ( Spinner ) findViewById(R.id.spinnerSamp);
		nameEdit = ( TextInputEditText ) findViewById(R.id.editTextName);
		ssidEdit = ( TextInputEditText ) findViewById(R.id.editTextSSID);
		passwordEdit = ( TextInputEditText ) findViewById(R.id.editTextPassword);
		apSsidEdit = ( TextInputEditText ) findViewById(R.id.editTextSSIDAPC);
		apPassEdit = ( TextInputEditText ) findViewById(R.id.editTextPassAPC);
		gatewayEdit = ( TextInputEditText ) findViewById(R.id.editTextGateway);
		portEdit = ( TextInputEditText ) findViewById(R.id.editTextPort);
		ipEdit = ( TextInputEditText ) findViewById(R.id.editTextIP);
		ipEdit.setText("192.168.43.1");
		lbxIpEdit = ( TextInputEditText ) findViewById(R.id.editTextLBXIP);
		lbxPortEdit = ( TextInputEditText ) findViewById(R.id.editTextLBXPort);
		proxyLoginEdit = ( TextInputEditText ) findViewById(R.id.editTextProxyLogin);
		proxyPasswordEdit = ( TextInputEditText ) findViewById(R.id.editTextProxyPassword);
		printerButton = ( Button ) findViewById(R.id.buttonChoosePrinter);
		printerButton.setOnClickListener(new PrinterChooseClickListener(this));
		modeGroup = ( RadioGroup ) findViewById(R.id.radioGroupMode);
		modeGroup.setOnCheckedChangeListener(new ModeChangeListener(this));
		buildinPrinterCheck = ( CheckBox ) findViewById(R.id.checkBoxPrinterBuildin);
		buildinPrinterCheck.setOnCheckedChangeListener(new BuildinPrinterCheckListener(this));
		wifiManager = ( WifiManager ) getSystemService(Context.WIFI_SERVICE);
		
		findViewById(R.id.buttonSearchWiFi).setOnClickListener(new WifiSearchClickListener(this));
		findViewById(R.id.imageButtonClearPrinter).setOnClickListener(new ClearPrinterClickListener(this));

		// The hidden checkbox keeps its default state, but no code path reads it while the flag is
		// false.
		if ( !buildinPrinterSupported ) {
			buildinPrinterCheck.setVisibility(View.GONE);
		}
		showPassButton = ( ImageButton ) findViewById(R.id.buttonShowPass);
		showPassButton2 = ( ImageButton ) findViewById(R.id.buttonShowPass2);
		showPassButton3 = ( ImageButton ) findViewById(R.id.buttonShowPass3);

		// Loading happens before the text watchers are attached below, so the setText calls made
		// while loading do not each trigger a comparison.
		loadSettings();
		// May switch Bluetooth on; the flag set there lets onDestroy switch it off again.
		enableBluetooth();
		registerScanReceiver();
		findViewById(R.id.buttonSettingsCancel).setOnClickListener(new CancelClickListener(this));
		findViewById(R.id.buttonSettingSave).setOnClickListener(new SaveClickListener(this));
		nameEdit.addTextChangedListener(this);
		ssidEdit.addTextChangedListener(this);
		passwordEdit.addTextChangedListener(this);
		portEdit.addTextChangedListener(this);
		ipEdit.addTextChangedListener(this);
		apSsidEdit.addTextChangedListener(this);
		apPassEdit.addTextChangedListener(this);
		gatewayEdit.addTextChangedListener(this);
		lbxIpEdit.addTextChangedListener(this);
		lbxPortEdit.addTextChangedListener(this);
		proxyLoginEdit.addTextChangedListener(this);
		proxyPasswordEdit.addTextChangedListener(this);
		devicesSpinner.setOnItemSelectedListener(this);
		wakeupSpinner.setOnItemSelectedListener(this);
		stepSpinner.setOnItemSelectedListener(this);
		sampSpinner.setOnItemSelectedListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// While a measurement runs, an info text is shown, finish skips the save prompt and the
		// save bar is left untouched.
		if ( MainActivity.measuring ) {
			saveInfoText.setVisibility(View.VISIBLE);
		}
		else {
			saveInfoText.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(stateReceiver);
		unregisterScanReceiver();
		disableBluetooth();

		super.onDestroy();
	}
	
	@Override
	public void finish() {
		// The confirmed or measuring path really closes the activity and plays the exit slide
		// animation, which must follow super.finish.
		if ( exitConfirmed || MainActivity.measuring ) {
			super.finish();
			overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
			return;
		}

		// Check changes
		hasChanges = hasSettingsChanged() || hasPrinterChanged();
		if ( !hasChanges ) {
			// Setting the flag first makes the recursive finish call take the closing branch above
			// instead of looping.
			exitConfirmed = true;
			finish();
			return;
		}

		// Returns without closing; whether the activity then closes is left to
		// SaveConfirmListener, which can use setExitConfirmed and persistSettings.
		showSaveConfirmDialog();
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
			// Routing the Up button through finish gives it the same unsaved-changes check as the
			// back action.
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void enableBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A null adapter means the device has no Bluetooth. enable() only starts switching on and
		// returns before the adapter is ready.
		if ( adapter != null && !adapter.isEnabled() ) {
			adapter.enable();
			bluetoothEnabledHere = true;
		}
	}
	
	private void disableBluetooth() {
		// This turns the adapter off only when enableBluetooth turned it on in onCreate.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if ( !bluetoothEnabledHere ) return;
		if ( adapter != null && adapter.isEnabled() ) {
			adapter.disable();
		}
	}
	
	/**
	 * The listener receives the user's choice; the labels are passed in the order no, then yes.
	 */
	private void showSaveConfirmDialog() {
		MessageDialog confirmDialog = new MessageDialog(
				new SaveConfirmListener(this),
				getString(R.string.dialog_change_settings),
				getString(R.string.no),
				getString(R.string.yes)
		);
		confirmDialog.show(getFragmentManager(), "Dialog");
	}
	
	/**
	 * Static and typed on AppCompatActivity, so any activity can show this prompt, not only this
	 * one.
	 */
	public static void showCantRemoveWifiDialog( AppCompatActivity activity ) {
		MessageDialog confirmDialog = new MessageDialog(
				new WifiRemoveDialogListener(activity),
				activity.getString(R.string.alert_cant_remove_wifi),
				activity.getString(R.string.cancel),
				activity.getString(R.string.go_to_settings)
		);
		confirmDialog.show(activity.getFragmentManager(), "Dialog");
	}
	
	/**
	 * Checks fields in a fixed order and stops at the first failure with a toast. Both port checks
	 * also reset the field to a default. For example, port "70000" parses to a value of at least
	 * 65535, so the field becomes "2000" and the method returns false. An empty field throws
	 * NumberFormatException and gets the same reset.
	 */
	private boolean validateFields() {
		boolean isValid = false;

		String buff = portEdit.getText().toString();
		try {
			if ( Integer.parseInt(buff) >= 65535 ) {
				portEdit.setText("2000");
				Toast.makeText(this, getString(R.string.error_port_number, "2000"), Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		catch ( NumberFormatException e ) {
			portEdit.setText("2000");
			Toast.makeText(this, getString(R.string.error_port_number, "2000"), Toast.LENGTH_SHORT).show();
			return false;
		}

		// An empty name only shows a toast; isValid stays false and the method returns false at
		// the end.
		if ( TextUtils.isEmpty(nameEdit.getText()) ) {
			Toast.makeText(this, getString(R.string.error_empty_name), Toast.LENGTH_SHORT).show();
		}
		else {
			if ( mode == 0 ) {
				// Both the SSID and the password need at least two characters, so a one-character
				// password fails here.
				if ( ssidEdit.getText().length() < 2 || passwordEdit.getText().length() < 2 ) {
					Toast.makeText(this, getString(R.string.error_router_fields), Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			else {
				if ( apSsidEdit.getText().length() < 2 || apPassEdit.getText().length() < 2 ) {
					Toast.makeText(this, getString(R.string.error_router_fields), Toast.LENGTH_SHORT).show();
					return false;
				}

				buff = gatewayEdit.getText().toString();
				// The gateway must be a dotted IP address; a host name is rejected.
				if ( !Patterns.IP_ADDRESS.matcher(buff).matches() ) {
					Toast.makeText(this, getString(R.string.error_ip_gateway), Toast.LENGTH_SHORT).show();
					return false;
				}
			}

			// The AP client SSID is passed here in both modes. A false result opens the
			// cannot-remove dialog and leaves isValid false.
			if ( !DeviceUtils.removeWifiNetwork(wifiManager, apSsidEdit.getText().toString()) ) {
				showCantRemoveWifiDialog(this);
			}
			else {
				buff = lbxIpEdit.getText().toString();
				// An empty server address is accepted. Otherwise it must match either an IP
				// address or a web URL.
				if ( buff.length() > 0 &&
				     !Patterns.IP_ADDRESS.matcher(buff).matches() && !Patterns.WEB_URL.matcher(buff).matches() ) {
					Toast.makeText(this, getString(R.string.error_ip), Toast.LENGTH_SHORT).show();
				}
				else {
					buff = lbxPortEdit.getText().toString();
					try {
						// Reaching isValid = true requires every earlier check to pass. An empty
						// server port, which is loadSettings' default, throws and is reset to
						// "19522", so a fresh setup fails the first validation and shows the
						// filled-in default.
						if ( Integer.parseInt(buff) >= 65535 ) {
							lbxPortEdit.setText("19522");
							Toast.makeText(this, getString(R.string.error_port_number, "19522"), Toast.LENGTH_SHORT).show();
						}
						else {
							isValid = true;
						}
					}
					catch ( NumberFormatException e ) {
						lbxPortEdit.setText("19522");
						Toast.makeText(this, getString(R.string.error_port_number, "19522"), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		return isValid;
	}
	
	/**
	 * Rebuilds the stored state, reading each missing preference key as its default, and compares
	 * it field by field with what the form shows.
	 */
	private boolean hasSettingsChanged() {
		WifiConfiguration wiFiConfig = DeviceUtils.getWifiApConfiguration(wifiManager);
		SharedPreferences prefs = DeviceUtils.getSharedSettings(this);
		int prefsMode = prefs.getInt("mode", 0);
		int prefsDevices = prefs.getInt("devicesCount", 1);
		int prefsWakeup = prefs.getInt("wakeupId", 2);
		int prefsStep = prefs.getInt("stepId", 2);
		int prefsSamp = prefs.getInt("sampId", 2);
		String prefsWiFi = "";
		String prefsPass = "";
		// When no configuration is returned, the mode-0 reference values stay empty. A null key
		// becomes "" so that compareTo cannot throw.
		if ( wiFiConfig != null ) {
			prefsWiFi = wiFiConfig.SSID;
			prefsPass = wiFiConfig.preSharedKey;
			if ( prefsPass == null ) prefsPass = "";
		}

		String prefsName = prefs.getString("name", "");
		String prefsSsid = prefs.getString("ssid", "");
		String prefsApPass = prefs.getString("password", "");
		String prefsGateway = prefs.getString("gateway", "");
		String prefsPort = prefs.getString("port", "2000");
		String prefsLbxIp = prefs.getString("lbxIp", "");
		String prefsLbxPort = prefs.getString("lbxPort", "");
		String prefsProxyLogin = prefs.getString("proxyLogin", "");
		String prefsProxyPassword = prefs.getString("proxyPassword", "");

		// The stored count is one-based while spinner positions are zero-based; position 0 matches
		// devicesCount 1.
		String devices = String.valueOf(devicesSpinner.getSelectedItemPosition() + 1);
		String wakeup = String.valueOf(wakeupSpinner.getSelectedItemPosition());
		String step = String.valueOf(stepSpinner.getSelectedItemPosition());
		String samp = String.valueOf(sampSpinner.getSelectedItemPosition());
		String name = nameEdit.getText().toString();
		String ssid = ssidEdit.getText().toString();
		String pass = passwordEdit.getText().toString();
		String apSsid = apSsidEdit.getText().toString();
		String apPass = apPassEdit.getText().toString();
		String gateway = gatewayEdit.getText().toString();
		String port = portEdit.getText().toString();
		String proxyLogin = proxyLoginEdit.getText().toString();
		String proxyPassword = proxyPasswordEdit.getText().toString();
		String lbxIp = lbxIpEdit.getText().toString();
		String lbxPort = lbxPortEdit.getText().toString();
		
		// Mode-0 credentials are compared with the WifiConfiguration, and mode-1 credentials with
		// preferences. Ports are compared as text, so "02000" differs from a stored "2000".
		if ( prefsMode != mode ||
		     prefsDevices != Integer.parseInt(devices) ||
		     prefsWakeup != Integer.parseInt(wakeup) ||
		     prefsStep != Integer.parseInt(step) ||
		     prefsSamp != Integer.parseInt(samp) ||
		     ( mode == 0 && ( prefsWiFi.compareTo(ssid) != 0 || prefsPass.compareTo(pass) != 0 ) ) ||
		     ( mode == 1 && ( prefsSsid.compareTo(apSsid) != 0 || prefsApPass.compareTo(apPass) != 0 || prefsGateway.compareTo(gateway) != 0 ) ) ||
		     prefsPort.compareTo(port) != 0 ||
		     prefsLbxIp.compareTo(lbxIp) != 0 || prefsLbxPort.compareTo(lbxPort) != 0 ||
		     prefsProxyLogin.compareTo(proxyLogin) != 0 || prefsProxyPassword.compareTo(proxyPassword) != 0 ||
		     !TextUtils.equals(prefsName, name) ) {
			// During a measurement the bar is left as it is, but the result is still returned to
			// finish.
			if ( !MainActivity.measuring ) {
				saveBar.setVisibility(View.VISIBLE);
			}
			return true;
		}
		
		if ( !MainActivity.measuring ) {
			saveBar.setVisibility(View.GONE);
		}
		
		return false;
	}
	
	/**
	 * The built-in flag defaults to true, matching loadSettings, and is compared only when the
	 * device supports a built-in printer.
	 */
	private boolean hasPrinterChanged() {
		SharedPreferences prefs = DeviceUtils.getSharedSettings(this);
		String prefsAddress = prefs.getString("btAddress", "");
		String prefsName = prefs.getString("btName", "");

		if ( prefsAddress.compareTo(btAddress) != 0 ||
		     prefsName.compareTo(btName) != 0 ||
		     ( buildinPrinterSupported && prefs.getBoolean("buildinPrinter", true) != buildinPrinterCheck.isChecked() ) ) {
			return true;
		}

		return false;
	}
	
	private void loadSettings() {
		SharedPreferences prefs = DeviceUtils.getSharedSettings(this);

		int devices = prefs.getInt("devicesCount", 1);
		// Converts the one-based stored count to a spinner position; a stored 1 selects the first
		// entry.
		devicesSpinner.setSelection(devices - 1);
		wakeupSpinner.setSelection(prefs.getInt("wakeupId", 2));
		stepSpinner.setSelection(prefs.getInt("stepId", 2));
		sampSpinner.setSelection(prefs.getInt("sampId", 2));

		portEdit.setText(prefs.getString("port", "2000"));
		mode = prefs.getInt("mode", 0);
		String name = prefs.getString("name", "");
		nameEdit.setText(name);
		// Mode-0 credentials come from the Wi-Fi configuration, not from preferences; if none is
		// returned, both fields keep their current text.
		WifiConfiguration wiFiConfig = DeviceUtils.getWifiApConfiguration(wifiManager);
		if ( wiFiConfig != null ) {
			ssidEdit.setText(wiFiConfig.SSID);
			passwordEdit.setText(wiFiConfig.preSharedKey);
		}

		updateModeViews();
		// Mode 0 shows apLayout and any other mode shows apClientLayout.
		if ( mode == 0 ) {
			apLayout.setVisibility(View.VISIBLE);
			apClientLayout.setVisibility(View.GONE);
		}
		else {
			apLayout.setVisibility(View.GONE);
			apClientLayout.setVisibility(View.VISIBLE);
		}

		// The AP client fields are filled whatever the mode, so switching modes shows the stored
		// values at once.
		String ssid = prefs.getString("ssid", "");
		String password = prefs.getString("password", "");
		String gateway = prefs.getString("gateway", "192.168.43.2");

		apSsidEdit.setText(ssid);
		apPassEdit.setText(password);
		gatewayEdit.setText(gateway);
		
		if ( buildinPrinterSupported ) {
			buildinPrinterCheck.setChecked(prefs.getBoolean("buildinPrinter", true));
		}
		
		btAddress = prefs.getString("btAddress", "");
		btName = prefs.getString("btName", "");

		// The button shows the address alone when no name is stored, "name (address)" when both
		// are stored, and choose_printer when no address is stored.
		if ( btAddress.length() > 0 ) {
			if ( btName.length() == 0 ) {
				printerButton.setText(btAddress);
			}
			else {
				printerButton.setText(btName + " (" + btAddress + ")");
			}
		}
		else {
			printerButton.setText(getString(R.string.choose_printer));
		}
		
		lbxIpEdit.setText(prefs.getString("lbxIp", ""));
		lbxPortEdit.setText(prefs.getString("lbxPort", ""));
		proxyLoginEdit.setText(prefs.getString("proxyLogin", ""));
		proxyPasswordEdit.setText(prefs.getString("proxyPassword", ""));
		
		( ( RadioButton ) modeGroup.getChildAt(mode) ).setChecked(true);
	}
	
	private void updateModeViews() {
	}
	
	private void showMessageDialog( String message ) {
		MessageDialog confirmDialog = new MessageDialog(
				null,
				message,
				null,
				"OK"
		);
		confirmDialog.show(getFragmentManager(), "Dialog");
	}
	
	/**
	 * saveSettings checks nothing itself; validation lives in validateFields. All helpers share
	 * one editor and each calls apply. The final commit writes synchronously before the
	 * preferences go to DeviceUtils.syncPreferences in SAVE mode.
	 */
	private void saveSettings() {
		SharedPreferences prefs = DeviceUtils.getSharedSettings(this);
		SharedPreferences.Editor editor = prefs.edit();

		saveGeneralPrefs(editor);

		saveModePrefs(editor);
		
		saveLbxPrefs( editor );
		savePortPref( editor );
		saveBtPrefs( editor );

		editor.commit();

		DeviceUtils.syncPreferences(prefs, PrefsSyncMode.SAVE);
	}

	private void saveGeneralPrefs( SharedPreferences.Editor editor ) {
		// Only the saved name is trimmed; the change check compares the untrimmed field text.
		editor.putString("name", nameEdit.getText().toString().trim());
		editor.putInt("devicesCount", devicesSpinner.getSelectedItemPosition() + 1);
		int wakeupId = wakeupSpinner.getSelectedItemPosition();
		int stepId = stepSpinner.getSelectedItemPosition();
		int sampId = sampSpinner.getSelectedItemPosition();
		editor.putInt("wakeupId", wakeupId);
		editor.putInt("stepId", stepId);
		editor.putInt("sampId", sampId);
		// Both the position and the mapped value are stored. For example, wakeup position 3 stores
		// wakeupId 3 and wakeup 10.
		editor.putInt("wakeup", stepValues[wakeupId]);
		editor.putInt("step", stepValues[stepId]);
		editor.putInt("samp", stepValues[sampId]);
		editor.apply();
	}

	private void saveModePrefs( SharedPreferences.Editor editor ) {
		// In mode 0 the SSID and key go into the Wi-Fi configuration through DeviceUtils and not
		// into preferences; nothing is written if no configuration is returned.
		if ( mode == 0 ) {
			WifiConfiguration wiFiConfig = DeviceUtils.getWifiApConfiguration(wifiManager);
			if ( wiFiConfig != null ) {
				wiFiConfig.SSID = ssidEdit.getText().toString();
				// 4 = WPA2_PSK key management
				wiFiConfig.allowedKeyManagement.set(4);
				wiFiConfig.preSharedKey = passwordEdit.getText().toString();
				DeviceUtils.setWifiApConfiguration(wifiManager, wiFiConfig);
			}
		}
		else {
			String ssid = apSsidEdit.getText().toString();
			String password = apPassEdit.getText().toString();
			String gateway = gatewayEdit.getText().toString();

			editor.putString("ssid", ssid);
			editor.putString("password", password);
			editor.putString("gateway", gateway);
		}

		// The mode is stored in both branches, so the next load picks the matching layout.
		editor.putInt("mode", mode);
		editor.apply();
	}

	private void savePortPref( SharedPreferences.Editor editor ) {
		String port = portEdit.getText().toString();
		editor.putString("port", port);
		editor.apply();
	}

	private void saveLbxPrefs( SharedPreferences.Editor editor ) {
		String lbxIp = lbxIpEdit.getText().toString();
		String lbxPort = lbxPortEdit.getText().toString();
		if ( !Patterns.IP_ADDRESS.matcher(lbxIp).matches() && lbxIp.length() > 0 && !lbxIp.contains("http") ) {
			lbxIp = "http://" + lbxIp;
		}

		editor.putString("lbxIp", lbxIp);
		editor.putString("lbxPort", lbxPort);
		editor.putString("proxyLogin", proxyLoginEdit.getText().toString());
		editor.putString("proxyPassword", proxyPasswordEdit.getText().toString());
		editor.apply();
	}

	private void saveBtPrefs( SharedPreferences.Editor editor ) {
		editor.putString("btAddress", btAddress);
		editor.putString("btName", btName);

		// When the built-in printer is checked, the empty strings overwrite the address and name
		// put just above in the same editor. The btAddress and btName fields in memory keep their
		// values.
		if ( buildinPrinterSupported ) {
			editor.putBoolean("buildinPrinter", buildinPrinterCheck.isChecked());
			if ( buildinPrinterCheck.isChecked() ) {
				editor.putString("btAddress", "");
				editor.putString("btName", "");
			}
		}

		editor.apply();
	}
	
	private void searchBluetoothDevices() {
		// The callback receives the devices found by the scan and can store the choice through
		// setBtAddress and setBtName.
		BluetoothScanner btScanner = new BluetoothScanner(
				this,
				new BluetoothDeviceCallback(this),
				false
		);
		btScanner.scan();
	}

	private void registerScanReceiver() {
		// Scan results arrive through this receiver, which hands them to showWifiResults via
		// deliverScanResults.
		IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(scanReceiver, intentFilter);
	}

	private void unregisterScanReceiver() {
		unregisterReceiver(scanReceiver);
	}

	private void showWifiResults( List<ScanResult> results ) {
		ArrayList<Device> list = new ArrayList<>();
		// Each result becomes a Device holding the SSID as its name and the upper-cased BSSID as
		// its address; the list replaces the open dialog's contents.
		for ( ScanResult result : results ) {
			String bssid = result.BSSID.toUpperCase();
			Device network = new Device();
			network.name = result.SSID;
			network.address = bssid;
			list.add(network);
		}

		if ( wifiDialog != null ) {
			wifiDialog.refreshDevices(list);
		}
	}
	
	private void showWifiPicker() {
		// From Android 6 onward Wi-Fi scan results need location services on, so the picker is
		// refused with a toast when DeviceUtils reports it off.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !DeviceUtils.isGpsEnabled(this) ) {
			Toast.makeText(this, getString(R.string.alert_location_is_off), Toast.LENGTH_LONG).show();
		}
		else {
			// Wi-Fi is switched on if needed, then a scan is started and the dialog opens with an
			// empty list. The scan receiver fills the dialog later through showWifiResults.
			wifiManager = ( WifiManager ) getSystemService(Context.WIFI_SERVICE);
			if ( !wifiManager.isWifiEnabled() ) {
				wifiManager.setWifiEnabled(true);
			}
			wifiManager.startScan();
			ArrayList<Device> networks = new ArrayList<>();
			wifiDialog = new DevicesDialogFragment(
					getString(R.string.select_wifi),
					networks,
					false,
					new WifiNetworkSelectListener(this),
					false
			);
			wifiDialog.show(getFragmentManager(), "DevicesDialog");
		}
	}

	public void onClickShowPass( View view ) {
		// A null transformation means the text is visible. Each toggle swaps the state and the
		// matching icon: showPassButton pairs with apPassEdit, showPassButton2 with passwordEdit,
		// and showPassButton3 with proxyPasswordEdit.
		if ( apPassEdit.getTransformationMethod() != null ) {
			// show password
			apPassEdit.setTransformationMethod(null);
			showPassButton.setImageResource(R.drawable.ic_visibility_off_black_24dp);
		}
		else {
			// hide password
			apPassEdit.setTransformationMethod(new PasswordTransformationMethod());
			showPassButton.setImageResource(R.drawable.ic_visibility_black_24dp);
		}
		// Puts the cursor back at the end of the text after the display change.
		apPassEdit.setSelection(apPassEdit.length());
	}
	
	public void onClickShowPass2( View view ) {
		if ( passwordEdit.getTransformationMethod() != null ) {
			// show password
			passwordEdit.setTransformationMethod(null);
			showPassButton2.setImageResource(R.drawable.ic_visibility_off_black_24dp);
		}
		else {
			// hide password
			passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
			showPassButton2.setImageResource(R.drawable.ic_visibility_black_24dp);
		}
		passwordEdit.setSelection(passwordEdit.length());
	}

	public void onClickShowPass3( View view ) {
		if ( proxyPasswordEdit.getTransformationMethod() != null ) {
			// show password
			proxyPasswordEdit.setTransformationMethod(null);
			showPassButton3.setImageResource(R.drawable.ic_visibility_off_black_24dp);
		}
		else {
			// hide password
			proxyPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());
			showPassButton3.setImageResource(R.drawable.ic_visibility_black_24dp);
		}
		proxyPasswordEdit.setSelection(proxyPasswordEdit.length());
	}
	
	@Override
	public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 ) { }
	
	@Override
	public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 ) { }
	
	@Override
	public void afterTextChanged( Editable editable ) {
		// Runs on every keystroke and rereads the preferences each time, so the save bar follows
		// each edit.
		hasSettingsChanged();
	}
	
	@Override
	public void onItemSelected( AdapterView<?> adapterView, View view, int i, long l ) {
		// Each spinner pick triggers the same check, so changing a spinner back to its stored
		// position hides the bar again.
		hasSettingsChanged();
	}
	
	@Override
	public void onNothingSelected( AdapterView<?> adapterView ) { }

}
