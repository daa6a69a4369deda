/*
 * Drives the settings, scan and status screens, MainActivity's device setup and
 * FilesDownloadManager under Robolectric on SDK 35 with the RefusingLicense shadow. Results are
 * read from widget fields, dialogs, toasts, started intents and the "SETTINGS" preferences. Dialog
 * steps go through latestDialog and click, which idle the main looper so dialogs appear and their
 * handlers finish before the next assertion. Serial scanning reads files under a temporary root
 * passed in the serialport.root property, under the HdxDevice and HdxLibrary shadows. The device
 * tests run a DataService with a logger on a free loopback port, and reset clears the static and
 * per-process state after every test.
 */
package pl.elnobex.lbx_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import hdx.HdxUtil;
import pl.elnobex.lbx_android.activity.MainActivity;
import pl.elnobex.lbx_android.activity.ScanActivity;
import pl.elnobex.lbx_android.activity.SettingsActivity;
import pl.elnobex.lbx_android.activity.StatusActivity;
import pl.elnobex.lbx_android.common.MMLogManager;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.dialog.ChoiceDialog;
import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.manager.FilesDownloadManager;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.License;
import stubs.WifiLoggerStandIn;
import unnamed.TrackDatabase;

/**
 * Jobs of the settings, scan and status screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = RefusingLicense.class)
public class SettingsScanStatusTest {

	/** The device is an HDX handheld (only ScanActivity asks). */
	@Implements(DeviceUtils.class)
	public static class HdxDevice {
		/**
		 * Under this shadow isHdxDevice always returns true.
		 */
		@Implementation
		public static boolean isHdxDevice() {
			return true;
		}
	}

	/** libhdxutil answers every call with 0. */
	@Implements(HdxUtil.class)
	public static class HdxLibrary {
		/**
		 * An empty __staticInitializer__ replaces HdxUtil's static initializer, and the three
		 * calls below answer 0 without running the library.
		 */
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

	/**
	 * Tests that start a service, a logger or MainActivity keep them here so that reset can stop
	 * them.
	 */
	private DataService service;
	private WifiLoggerStandIn logger;
	private MainActivity main;

	@After
	public void reset() {
		// FileProvider keeps an authority's roots for the process; each test has a data dir of its own.
		((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
		// MainActivity's static fields outlive any instance, so the registration flag and recent
		// data are reset for the next test; running is turned off on the activity the test built.
		if (service != null && service.registrationActive) service.stopRegistration();
		if (logger != null) logger.close();
		if (main != null) main.running = false;
		MainActivity.registrationActive = false;
		MainActivity.recentData.clear();
	}

	private static SharedPreferences settings() {
		// Every settings read and write in these tests goes through the "SETTINGS" file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", Context.MODE_MULTI_PROCESS);
	}

	private static AlertDialog latestDialog() {
		// Idling first lets a dialog requested through a posted message or a fragment transaction
		// appear before it is fetched.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		// Idles after the click so that the button's handler, and anything it posts, runs.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsLoadsTheStoredValuesAndSavesTheEditedOnes() {
		// The stored wakeupId 3 must select spinner position 3 when the screen loads.
		settings().edit().putString("name", "Truck 1").putString("port", "2100").putInt("wakeupId", 3).commit();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("Truck 1", activity.nameInput.getText().toString());
		assertEquals("2100", activity.portInput.getText().toString());
		assertEquals(3, activity.wakeupSpinner.getSelectedItemPosition());

		activity.nameInput.setText("Truck 2");
		// Editing the name and picking step position 7 marks the form as changed, which shows the
		// save bar.
		activity.stepSpinner.setSelection(7);
		assertEquals(View.VISIBLE, activity.saveBar.getVisibility());
		activity.findViewById(R.id.save_ap).performClick();
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

		// The confirmed save keeps the name and maps the selections: wakeup id 3 is stored with
		// wakeup 10, and step id 7 with step 60. The screen then finishes.
		assertEquals("Truck 2", settings().getString("name", ""));
		assertEquals(10, settings().getInt("wakeup", 0));
		assertEquals(7, settings().getInt("stepId", 0));
		assertEquals(60, settings().getInt("step", 0));
		assertTrue(activity.isFinishing());
	}

	private String save(SettingsActivity activity) {
		// Confirms the save and returns the latest toast, which is where validation messages
		// appear.
		activity.confirmAndSave();
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void saveRejectsShortWifiDataAndBadPorts() {
		// Mode 1 turns on the SSID and password checks.
		settings().edit().putString("name", "Truck").putInt("mode", 1).commit();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// A one-character SSID fails the minimum-length check; once the SSID is valid, the
		// password "short" fails next.
		activity.ssidInput.setText("A");
		activity.passwordInput.setText("secret123");
		assertEquals(activity.getString(R.string.wifi_ssid_min), save(activity));
		activity.ssidInput.setText("Loggers");
		activity.passwordInput.setText("short");
		assertEquals(activity.getString(R.string.password_too_short), save(activity));

		// Port 70000 is rejected; the message names 2000, and the field is reset to 2000.
		activity.portInput.setText("70000");
		assertEquals(activity.getString(R.string.wrong_port, "2000"), save(activity));
		assertEquals("2000", activity.portInput.getText().toString());

		// the LBX port is checked itself once an LBX server is set (mode 0 needs no Wi-Fi check)
		activity.modeGroup.check(R.id.mode_ap);
		activity.lbxIpInput.setText("10.0.0.5");
		activity.lbxPortInput.setText("x");
		// "x" is not a port, so the LBX port is reset to 19522, which the message names. Nothing
		// was saved: the screen stays open and lbxIp is still empty in the preferences.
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
		// With an unsaved name, finish() is held back and the exit dialog opens instead; its
		// negative button, labelled title_exit_no_save, finishes without saving, so the stored
		// name stays "Truck".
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
		// The serial port is a plain file at dev/ttyS1 under a temporary root, holding a 13-digit
		// code.
		File root = Files.createTempDirectory("serial").toFile();
		File port = new File(root, "dev/ttyS1");
		port.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(port)) {
			out.write("5901234123457".getBytes(StandardCharsets.US_ASCII));
		}
		// The property is set only while the activity is set up and is cleared right after, so
		// later tests do not see it.
		System.setProperty("serialport.root", root.getPath());
		ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
		System.clearProperty("serialport.root");
		// Polls for up to 2 s (100 × 20 ms), idling the looper, until the reader thread's result
		// reaches the view.
		for (int i = 0; i < 100 && activity.resultView.getText().length() == 0; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("1. 5901234123457\n", activity.resultView.getText().toString());
		// The scan is stored as an extras row of type 2 with the code as its text.
		try (Cursor cursor = new TrackDatabase(activity).getReadableDatabase().rawQuery("SELECT type, text FROM extras", null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(2, cursor.getInt(0));
			assertEquals("5901234123457", cursor.getString(1));
		}
		activity.finish();
	}

	@Test
	@Config(shadows = {HdxDevice.class, HdxLibrary.class})
	public void serialReaderGoesOnAfterAnEmptyReadAndEndsCleanlyOnDestroy() throws Exception {
		File root = Files.createTempDirectory("serial").toFile();
		new File(root, "dev").mkdirs();
		new File(root, "dev/ttyS1").createNewFile();
		System.setProperty("serialport.root", root.getPath());
		ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
		System.clearProperty("serialport.root");
		ScanActivity activity = controller.get();
		// two scans with a zero-byte read between them, then a third one still arriving
		activity.inputStream = new InputStream() {
			final String[] reads = {"111", "", "222", null};
			int next = 0;

			@Override
			public int read() {
				return -1;
			}

			@Override
			public int read(byte[] buffer) {
				String text = next == reads.length ? "3" : reads[next++];
				if (text == null) return -1;
				System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, buffer, 0, text.length());
				return text.length();
			}
		};
		for (int i = 0; i < 100 && !activity.resultView.getText().toString().contains("2."); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("1. 111\n2. 222\n", activity.resultView.getText().toString());

		AtomicReference<Throwable> crash = new AtomicReference<>();
		// The handler captures anything the reader thread throws after destroy; the thread must
		// end within 2 s with no error.
		activity.readerThread.setUncaughtExceptionHandler((thread, error) -> crash.set(error));
		controller.destroy();
		activity.readerThread.join(2000);
		assertFalse(activity.readerThread.isAlive());
		assertEquals(null, crash.get());
	}

	@Test
	public void statusShowsTheLbxStateAndRefreshesOnEvent() {
		// Static flags describe a live registration with LBX connected and internet available, and
		// an LBX address is stored, so the screen shows the connected message.
		MainActivity.registrationActive = true;
		MainActivity.lbxConnected = true;
		MainActivity.internetUnavailable = false;
		settings().edit().putString("lbxIp", "10.0.0.5").commit();
		StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
		assertEquals(activity.getString(R.string.status_message_connected), activity.statusText.getText().toString());

		// After the flags change and a data entry for device 4711 is added, the
		// "event-refresh-logs-trans" broadcast refreshes the screen. With lbxTimestamp 0, the
		// disconnected message uses its empty last-time text, and the log lists 4711.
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

	@Test
	public void bluetoothIsSwitchedOffOnLeavingOnlyWhenTheScreenSwitchedItOn() {
		// If the adapter was on beforehand, the screen leaves it on when destroyed; if it was off,
		// setting the screen up switches it on and destroying the screen switches it off again.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		Robolectric.buildActivity(SettingsActivity.class).setup().destroy();
		assertTrue(adapter.isEnabled());

		adapter.disable();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		assertTrue(adapter.isEnabled());
		controller.destroy();
		assertFalse(adapter.isEnabled());
	}

	/** Downloads the URLs through FilesDownloadManager and gives the result it reported at the end. */
	private static Boolean download(String... urls) throws Exception {
		// AsyncTasks run inline, the listener stores the final result, and the looper is idled to
		// deliver it; null is returned if no end was reported.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AtomicReference<Boolean> result = new AtomicReference<>();
		new FilesDownloadManager(RuntimeEnvironment.getApplication()).downloadContent(new FilesDownloadManager.FilesDownloadListener() {
			@Override
			public void onFileDownloadProgress(int progress, String fileName) {
			}

			@Override
			public void onFileDownloadEnd(boolean fileDownloaded) {
				result.set(fileDownloaded);
			}
		}, new ArrayList<>(java.util.Arrays.asList(urls)));
		ShadowLooper.idleMainLooper();
		return result.get();
	}

	@Test
	public void downloadReportsAFailedFileAndUnmountedStorageAsFailure() throws Exception {
		// A real file in a temporary directory is fetched by file URI; b.pdf is never created, so
		// its URI cannot be read.
		File dir = Files.createTempDirectory("files").toFile();
		File good = new File(dir, "a.pdf");
		Files.write(good.toPath(), "pdf".getBytes(StandardCharsets.US_ASCII));
		String missing = new File(dir, "b.pdf").toURI().toString();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// One readable file succeeds; adding the unreadable one makes the whole batch report
		// failure; with storage unmounted, even the readable file fails.
		assertEquals(Boolean.TRUE, download(good.toURI().toString()));
		assertEquals(Boolean.FALSE, download(good.toURI().toString(), missing));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(Boolean.FALSE, download(good.toURI().toString()));
	}

	private static ListView devicesList() {
		// The list in the device picker dialog, fetched after idling.
		return latestDialog().findViewById(R.id.listViewDevices);
	}

	@Test
	public void wifiListOffersTheScannedNetworksAndAPickFillsTheSsid() {
		settings().edit().putInt("mode", 1).commit();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The scan result is set on the shadow before refresh; the results broadcast then fills
		// the list, whose entries show the SSID with the BSSID in upper case.
		shadowOf(activity.wifiManager).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("Loggers", "aa:bb:cc:dd:ee:ff", "", -50, 2412)));
		activity.findViewById(R.id.refresh_button).performClick();
		ShadowLooper.idleMainLooper();
		activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ListView list = devicesList();
		assertEquals("Loggers (AA:BB:CC:DD:EE:FF)", list.getAdapter().getItem(0));
		// Picking the entry puts the bare SSID into the field and marks the form as changed.
		shadowOf(list).performItemClick(0);
		assertEquals("Loggers", activity.ssidInput.getText().toString());
		assertEquals(View.VISIBLE, activity.saveBar.getVisibility());
	}

	@Test
	public void hotspotLinkOpensTheSystemTetherScreen() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		activity.hotspotButton.performClick();
		// The button opens the system tether settings screen by component name.
		assertEquals("com.android.settings.TetherSettings", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bluetoothPrinterIsPickedAndCleared() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// One bonded device named Printer; in the picker, item 0 is the no-printer entry and item
		// 1 is the printer.
		BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(printer).setName("Printer");
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		activity.bluetoothButton.performClick();
		shadowOf(devicesList()).performItemClick(1);
		assertEquals("Printer (00:11:22:33:44:55)", activity.bluetoothButton.getText().toString());
		activity.bluetoothButton.performClick();
		shadowOf(devicesList()).performItemClick(0);
		// Picking item 0 clears the choice: the button shows the no-printer text and btAddress
		// becomes empty.
		assertEquals(activity.getString(R.string.bluethooth_print_none), activity.bluetoothButton.getText().toString());
		assertEquals("", activity.btAddress);
	}

	/** Runs the service on a start command as MainActivity sent it; the hotspot reports enabled. */
	private void runService(Intent start) {
		service = Robolectric.buildService(DataService.class).create().get();
		service.onStartCommand(start, 0, 1);
		service.wifiStateReceiver.onReceive(service, new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Waits up to about 10 s, idling before each sleep; unlike the helper in ServiceJobsTest,
		// no idle follows the last poll.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static int freePort() throws Exception {
		// Binding port 0 makes the system pick an unused UDP port, which is free again once the
		// socket closes.
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void deviceSetupLimitsOfOneDeviceReachThatLogger() throws Exception {
		int port = freePort();
		// The port preference puts the service on a free port; alarmsConfig 1 with devicesCount 2
		// makes device setup show two alarm rows.
		settings().edit().putString("name", "Truck").putString("port", "" + port).putInt("alarmsConfig", 1).putInt("devicesCount", 2).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main.findViewById(R.id.deviceSetupButton).performClick();
		assertEquals(2, main.alarmsContainer.getChildCount());
		main.getFragmentManager().executePendingTransactions();
		// The ChoiceDialog tagged "Dialog" opens with the setup, and its first item is chosen
		// before the rows are filled.
		ChoiceDialog choice = (ChoiceDialog) main.getFragmentManager().findFragmentByTag("Dialog");
		shadowOf((AlertDialog) choice.getDialog()).clickOnItem(0);

		// Row alarm0 is set for logger 4321 with limits -5 and 8, while the ride-wide limits are
		// -20 and 20 with a door limit of 1.
		View row = main.alarmsContainer.findViewWithTag("alarm0");
		((EditText) row.findViewById(R.id.inputAlarmSerial)).setText("4321");
		((EditText) row.findViewById(R.id.inputAlarmLow)).setText("-5");
		((EditText) row.findViewById(R.id.inputAlarmHigh)).setText("8");
		main.carIdInput.setText("1");
		main.trackIdInput.setText("7");
		main.alarmLowInput.setText("-20");
		main.alarmHighInput.setText("20");
		main.alarmDoorInput.setText("1");
		main.findViewById(R.id.saveSettingButton).performClick();
		// Idles 100 ms of main-looper time so delayed work from saving runs; started services are
		// then skipped until the one carrying command "start", which is handed to runService.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Intent start;
		do {
			start = shadowOf(main).getNextStartedService();
		} while (!"start".equals(start.getStringExtra("command")));
		runService(start);

		logger = new WifiLoggerStandIn(false, 4321, port).start();
		logger.sendLive(21.5f);
		waitFor(() -> logger.sleeping);
		// The logger receives its own row's limits in tenths of a degree (-5 becomes -50 and 8
		// becomes 80), not the ride-wide -20 and 20.
		assertEquals(-50, logger.low[0]);
		assertEquals(80, logger.high[0]);
	}

	@Test
	public void sendLogZipsTheLogsAndSharesTheZip() throws Exception {
		// A log file is written into files/Logs, and an activity accepting ACTION_SEND_MULTIPLE
		// with type message/rfc822 is registered so the share intent resolves to it.
		File logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Logs");
		logs.mkdirs();
		Files.write(new File(logs, "log_test.log").toPath(), "line".getBytes(StandardCharsets.US_ASCII));
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "message/rfc822");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
		StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
		activity.findViewById(R.id.activity_status_btn_send_log).performClick();

		// The shared stream is a content URI for temp/logs.zip, and that zip under the files
		// directory must contain the log file.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("content://pl.label.trans_logger.provider/temp/logs.zip", streams.get(0).toString());
		ArrayList<String> names = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(activity.getFilesDir(), "temp/logs.zip")))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
		}
		assertTrue(names.contains("log_test.log"));
	}

	@Test
	public void resetButtonMakesTheServiceReopenTheDeviceSocket() throws Exception {
		int port = freePort();
		// The "debug" flag is switched on before the service starts; the log text from before the
		// click is kept, so only the lines added afterwards are searched.
		RuntimeEnvironment.getApplication().getSharedPreferences("debug", Context.MODE_MULTI_PROCESS).edit().putBoolean("debug", true).commit();
		runService(new Intent().putExtra("command", "start").putExtra("mode", 0).putExtra("port", "" + port)
				.putExtra("startTimestamp", System.currentTimeMillis()).putExtra("userCarId", "car").putExtra("userTrackId", "ride")
				.putExtra("ssid", "lbx").putExtra("deviceName", "phone").putExtra("deviceId", 1234));
		StatusActivity activity = Robolectric.buildActivity(StatusActivity.class).setup().get();
		String before = new String(Files.readAllBytes(MMLogManager.logFile.toPath()), StandardCharsets.UTF_8);
		activity.findViewById(R.id.activity_status_btn_reset).performClick();
		// The reset button only starts a service intent, so the test passes it to the running
		// service by hand; the new log lines must show the device socket being closed.
		service.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 2);
		String log = new String(Files.readAllBytes(MMLogManager.logFile.toPath()), StandardCharsets.UTF_8);
		assertTrue(log.substring(before.length()).contains("[UDPServer] closeSocket"));

		// the server's loop opens a new socket: the next logger is still answered
		Thread.sleep(200);
		// After 200 ms, a new logger on the same port still reaches the sleeping state, so the
		// device server answers on that port again.
		logger = new WifiLoggerStandIn(false, 4321, port).start();
		logger.sendLive(21.5f);
		waitFor(() -> logger.sleeping);
	}
}
