package pl.elnobex.lbx_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import hdx.HdxUtil;
import pl.elnobex.lbx_android.activity.MainActivity;
import pl.elnobex.lbx_android.activity.ScanActivity;
import pl.elnobex.lbx_android.activity.SettingsActivity;
import pl.elnobex.lbx_android.activity.StatusActivity;
import pl.elnobex.lbx_android.common.Utils;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.License;
import unnamed.TrackDatabase;

/**
 * Jobs of the settings, scan and status screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = SettingsScanStatusTest.RefusingLicense.class)
public class SettingsScanStatusTest {

	@Implements(License.class)
	public static class RefusingLicense {
		@Implementation
		public byte[] stringFromJNI(String key) {
			return "error".getBytes(StandardCharsets.US_ASCII);
		}
	}

	/** The device is an HDX handheld (only ScanActivity asks). */
	@Implements(Utils.class)
	public static class HdxDevice {
		@Implementation
		public static boolean isHdxDevice() {
			return true;
		}
	}

	/** libhdxutil answers every call with 0. */
	@Implements(HdxUtil.class)
	public static class HdxLibrary {
		@Implementation
		protected static void __staticInitializer__() {
		}

		@Implementation
		public static int SwitchSerialFunction(int mode) {
			return 0;
		}

		@Implementation
		public static int buzzerControl(int state) {
			return 0;
		}

		@Implementation
		public static int PowerOffScan() {
			return 0;
		}
	}

	@After
	public void reset() {
		MainActivity.registrationActive = false;
		MainActivity.recentData.clear();
	}

	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", Context.MODE_MULTI_PROCESS);
	}

	private static AlertDialog latestDialog() {
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsLoadsTheStoredValuesAndSavesTheEditedOnes() {
		settings().edit().putString("name", "Truck 1").putString("port", "2100").putInt("wakeupId", 3).commit();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("Truck 1", activity.nameInput.getText().toString());
		assertEquals("2100", activity.portInput.getText().toString());
		assertEquals(3, activity.wakeupSpinner.getSelectedItemPosition());

		activity.nameInput.setText("Truck 2");
		activity.stepSpinner.setSelection(7);
		assertEquals(View.VISIBLE, activity.saveBar.getVisibility());
		activity.findViewById(R.id.save_ap).performClick();
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

		assertEquals("Truck 2", settings().getString("name", ""));
		assertEquals(10, settings().getInt("wakeup", 0));
		assertEquals(7, settings().getInt("stepId", 0));
		assertEquals(60, settings().getInt("step", 0));
		assertTrue(activity.isFinishing());
	}

	private String save(SettingsActivity activity) {
		activity.confirmAndSave();
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void saveRejectsShortWifiDataAndBadPorts() {
		settings().edit().putString("name", "Truck").putInt("mode", 1).commit();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		activity.ssidInput.setText("A");
		activity.passwordInput.setText("secret123");
		assertEquals(activity.getString(R.string.wifi_ssid_min), save(activity));
		activity.ssidInput.setText("Loggers");
		activity.passwordInput.setText("short");
		assertEquals(activity.getString(R.string.password_too_short), save(activity));

		activity.portInput.setText("70000");
		assertEquals(activity.getString(R.string.wrong_port, "2000"), save(activity));
		assertEquals("2000", activity.portInput.getText().toString());

		// the LBX port is checked itself once an LBX server is set (mode 0 needs no Wi-Fi check)
		activity.modeGroup.check(R.id.mode_ap);
		activity.lbxIpInput.setText("10.0.0.5");
		activity.lbxPortInput.setText("x");
		assertEquals(activity.getString(R.string.wrong_port, "19522"), save(activity));
		assertEquals("19522", activity.lbxPortInput.getText().toString());
		assertFalse(activity.isFinishing());
		assertEquals("", settings().getString("lbxIp", ""));
	}

	@Test
	public void leavingWithUnsavedChangesAsksFirst() {
		settings().edit().putString("name", "Truck").commit();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		activity.nameInput.setText("Other");
		activity.finish();
		assertFalse(activity.isFinishing());
		AlertDialog dialog = latestDialog();
		assertEquals(activity.getString(R.string.title_exit_no_save), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertEquals("Truck", settings().getString("name", ""));
	}

	@Test
	@Config(shadows = {HdxDevice.class, HdxLibrary.class})
	public void scanReadsACodeFromTheSerialPortAndStoresIt() throws Exception {
		File root = Files.createTempDirectory("serial").toFile();
		File port = new File(root, "dev/ttyS1");
		port.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(port)) {
			out.write("5901234123457".getBytes(StandardCharsets.US_ASCII));
		}
		System.setProperty("serialport.root", root.getPath());
		ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
		System.clearProperty("serialport.root");
		for (int i = 0; i < 100 && activity.resultView.getText().length() == 0; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("1. 5901234123457\n", activity.resultView.getText().toString());
		try (Cursor cursor = new TrackDatabase(activity).getReadableDatabase().rawQuery("SELECT type, text FROM extras", null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(2, cursor.getInt(0));
			assertEquals("5901234123457", cursor.getString(1));
		}
		activity.finish();
	}

	@Test
	public void statusShowsTheLbxStateAndRefreshesOnEvent() {
		MainActivity.registrationActive = true;
		MainActivity.lbxConnected = true;
		MainActivity.internetUnavailable = false;
		settings().edit().putString("lbxIp", "10.0.0.5").commit();
		StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
		assertEquals(activity.getString(R.string.status_message_connected), activity.statusText.getText().toString());

		MainActivity.lbxConnected = false;
		MainActivity.lbxTimestamp = 0;
		LBData data = new LBData();
		data.deviceId = 4711;
		MainActivity.recentData.add(data);
		activity.sendBroadcast(new Intent("event-refresh-logs-trans"));
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.status_message_disconnected_last, activity.getString(R.string.status_message_disconnected_last_empty)),
				activity.statusText.getText().toString());
		assertTrue(activity.logText.getText().toString().contains("4711"));
	}
}
