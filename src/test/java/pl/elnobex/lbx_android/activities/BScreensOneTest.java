/*
 * Robolectric tests on API 35 for the version B screens, with RefusingLicense making every licence
 * key fail. Most tests build one activity, drive it through its views or handlers, and read back
 * started intents, toasts, dialogs, preferences or the track database. More than one screen reads
 * the static fields MainActivity.measuring, connected and sharedBuffer, so tests set them directly
 * and reset puts back the defaults after each test. openPanel and pickStart prepare the Main input
 * panel, nextCommand picks service commands out of the started-service queue, and waitFor waits
 * for work that other threads post back to the main looper. The ride test drives DataService by
 * hand and talks to WifiLoggerStandIn over a local port found free beforehand.
 */
package pl.elnobex.lbx_android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.barcode.Scanner;
import android.hardware.uhf.magic.reader;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.dialog.MessageDialog;
import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.model.License;
import pl.elnobex.lbx_android.view.DigitalClock;
import pl.elnobex.lbx_android.RefusingLicense;
import pl.label.trans_logger.R;
import stubs.WifiLoggerStandIn;
import unnamed.PrefsSyncMode;
import unnamed.SettingsCipher;
import unnamed.TrackDatabase;

/**
 * Version B screens Start, Main, Login, Contact, Extras, Scan, NFC, UHF and Status. The licence
 * decoder answers as its stand-in does: every key decodes to "error".
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = RefusingLicense.class)
public class BScreensOneTest {

	/**
	 * Restores the defaults after each test: not measuring, connected, and an empty shared buffer,
	 * the state that StatusActivity and MainActivity read.
	 */
	@After
	public void reset() {
		MainActivity.measuring = false;
		MainActivity.connected = true;
		MainActivity.sharedBuffer.clear();
	}

	/** Main screen with its input panel opened and the ride inputs typed in. */
	private static MainActivity openPanel(String low, String high) {
		// Clicking Start with no ride running opens the input panel instead of starting a ride;
		// the fields are then filled with car CAR-1, route ROUTE-1, the given low and high limits
		// and a door time of 5.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonStart).performClick();
		((TextView) main.findViewById(R.id.editTextCarID)).setText("CAR-1");
		((TextView) main.findViewById(R.id.editTextTrackID)).setText("ROUTE-1");
		((TextView) main.findViewById(R.id.editTextAL)).setText(low);
		((TextView) main.findViewById(R.id.editTextAH)).setText(high);
		((TextView) main.findViewById(R.id.editTextDoorTime)).setText("5");
		// The panel is left open and unconfirmed, so each caller decides when to press OK and with
		// which start time.
		return main;
	}

	/** Back-dated start chosen through the date and time pickers. */
	private static void pickStart(MainActivity main, Calendar at) {
		// Each picker is the latest dialog right after its button is clicked; Calendar.MONTH is
		// zero-based like the picker's month, so the value passes through unchanged.
		main.findViewById(R.id.buttonChooseDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		main.findViewById(R.id.buttonChooseTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirmations may post updates, so the looper is drained before the caller presses
		// OK.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Drains the started-service queue in order and returns the first intent whose command extra
	 * matches; intents before it are consumed and lost, and null comes back when the queue runs
	 * dry. For a queue of status then start, asking for start drops status and returns start.
	 */
	private static Intent nextCommand(Activity activity, String command) {
		for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; )
			if (command.equals(intent.getStringExtra("command"))) return intent;
		return null;
	}

	/**
	 * Polls up to 200 times, idling the main looper and sleeping 50 ms each round, about ten
	 * seconds in all, then asserts so that a condition which never turns true fails the test.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			// Results from background threads reach the views only through posted messages, so the
			// looper must run between checks.
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Builds each of the nine screens in turn and fails with the class's simple name if any of
	 * them finishes itself during setup or the first looper pass.
	 */
	@Test
	public void screensOpen() {
		Class<?>[] screens = {StartActivity.class, MainActivity.class, LoginActivity.class, ContactActivity.class,
				ExtrasActivity.class, ScanActivity.class, NfcTagActivity.class, UHFActivity.class, StatusActivity.class};
		for (Class<?> screen : screens) {
			Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
			ShadowLooper.idleMainLooper();
			assertFalse(screen.getSimpleName(), activity.isFinishing());
		}
	}

	/**
	 * The settings file is a Properties XML file in external storage whose keys and values are
	 * each encrypted with SettingsCipher under PrefsSyncMode.SETTINGS_KEY; pressing Start imports
	 * it into the shared settings before opening Main.
	 */
	@Test
	public void startImportsSettingsFileThenOpensMain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Storage permission is granted first so that StartActivity can read the file.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SettingsCipher cipher = new SettingsCipher();
		Properties props = new Properties();
		props.setProperty(cipher.encrypt("mode", PrefsSyncMode.SETTINGS_KEY), cipher.encrypt("1", PrefsSyncMode.SETTINGS_KEY));
		props.setProperty(cipher.encrypt("trackFirstId", PrefsSyncMode.SETTINGS_KEY), cipher.encrypt("7", PrefsSyncMode.SETTINGS_KEY));
		props.setProperty(cipher.encrypt("ssid", PrefsSyncMode.SETTINGS_KEY), cipher.encrypt("lorry", PrefsSyncMode.SETTINGS_KEY));
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), PrefsSyncMode.SETTINGS_FILE))) {
			props.storeToXML(out, null);
		}

		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.onClickStart(null);

		SharedPreferences prefs = DeviceUtils.getSharedSettings(app);
		assertEquals(1, prefs.getInt("mode", 0));
		// The entry named trackFirstId is stored under the preference key l, and numeric strings
		// such as 7 become ints.
		assertEquals(7, prefs.getInt("l", 0));
		assertEquals("lorry", prefs.getString("ssid", null));
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * A mode value of one cannot be read as an int, yet Start must still open Main.
	 */
	@Test
	public void startSkipsASettingsFileWithANonNumericInt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SettingsCipher cipher = new SettingsCipher();
		Properties props = new Properties();
		props.setProperty(cipher.encrypt("mode", PrefsSyncMode.SETTINGS_KEY), cipher.encrypt("one", PrefsSyncMode.SETTINGS_KEY));
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), PrefsSyncMode.SETTINGS_FILE))) {
			props.storeToXML(out, null);
		}

		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.onClickStart(null);
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * In version B the English locale selects instruction-en.html; with no ride running, close
	 * finishes the screen without a dialog.
	 */
	@Test
	public void startHelpContactAndClose() {
		Locale.setDefault(Locale.US);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.onClickInstruction(null);
		Intent help = shadowOf(start).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("instruction-en.html", help.getStringExtra("file"));
		start.onClickContact(null);
		assertEquals(ContactActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		start.onClickClose(null);
		assertTrue(start.isFinishing());
	}

	/**
	 * Request code 1 with storage denied shows a MessageDialog with the storage-required text and
	 * starts nothing.
	 */
	@Test
	public void startAsksAgainWhenStorageIsDenied() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		start.getFragmentManager().executePendingTransactions();
		assertEquals(start.getString(R.string.alert_write_storage_required), ((MessageDialog) start.getFragmentManager().findFragmentByTag("Dialog")).message);
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	/**
	 * Phone opens an ACTION_VIEW tel URI with the phone1_b number, info starts a chooser that
	 * wraps a mail intent in EXTRA_INTENT, and the map button ends in the error_no_maps toast.
	 */
	@Test
	public void contactDialsMailsAndWantsMaps() {
		ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
		contact.findViewById(R.id.buttonPhone1).performClick();
		Intent dial = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:" + contact.getString(R.string.phone1_b), dial.getData().toString());
		contact.findViewById(R.id.goInfo).performClick();
		Intent mail = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		contact.findViewById(R.id.imageButtonMap).performClick();
		assertEquals(contact.getString(R.string.error_no_maps), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The key ABCDEF is refused: a toast appears and no key is saved in the licence preferences.
	 */
	@Test
	public void loginRefusesKeyAndStays() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.editTextKey)).setText("ABCDEF");
		login.findViewById(R.id.buttonConfirm).performClick();
		assertEquals(login.getString(R.string.incorrect_license_key), ShadowToast.getTextOfLatestToast());
		assertFalse(License.getPreferences(login).contains("key"));
		// Calling finish does not mark the login screen as finishing, so it stays open while no
		// licence is held.
		login.finish();
		assertFalse(login.isFinishing());
	}

	/**
	 * Main is built first so that the login cancel has a second screen to close.
	 */
	@Test
	public void loginGetKeyMailsTheSystemIdAndCancelClosesMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.buttonGetKey).performClick();
		Intent mail = shadowOf(login).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail text is the system_id string with DeviceUtils.getSystemId filled in, so the key
		// request carries this device's id.
		assertEquals(login.getString(R.string.system_id, DeviceUtils.getSystemId(login)), mail.getStringExtra(Intent.EXTRA_TEXT));
		login.findViewById(R.id.buttonCancel).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(login.isFinishing());
		assertTrue(main.isFinishing());
	}

	/**
	 * With every key refused, Main starts LoginActivity during setup.
	 */
	@Test
	public void mainUnderRefusedLicenceOpensLogin() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Scan and NFC are opened through the activity's methods, and UHF through its button.
	 */
	@Test
	public void extrasOpenScanNfcAndUhf() {
		ExtrasActivity extras = Robolectric.buildActivity(ExtrasActivity.class).setup().get();
		extras.openScan(null);
		assertEquals(ScanActivity.class.getName(), shadowOf(extras).getNextStartedActivity().getComponent().getClassName());
		extras.openNfc(null);
		assertEquals(NfcTagActivity.class.getName(), shadowOf(extras).getNextStartedActivity().getComponent().getClassName());
		extras.findViewById(R.id.buttonUHF).performClick();
		assertEquals(UHFActivity.class.getName(), shadowOf(extras).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * A message with what 10 and the code as obj goes through Scanner.b and is handled on the main
	 * looper; each read is appended as a numbered line.
	 */
	@Test
	public void scanShowsCodeFromScanner() {
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		Scanner.b.obtainMessage(10, "5901234123457").sendToTarget();
		ShadowLooper.idleMainLooper();
		assertEquals("1. 5901234123457\n", ((TextView) scan.findViewById(R.id.textViewScanData)).getText().toString());
	}

	@Test
	public void nfcShowsTextOfTag() {
		Application app = RuntimeEnvironment.getApplication();
		// NFC is reported as a system feature before the screen is built; tags then arrive as new
		// intents carrying NDEF messages.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ActivityController<NfcTagActivity> controller = Robolectric.buildActivity(NfcTagActivity.class).setup();
		Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
		NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "pallet 12"));
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
		controller.newIntent(intent);
		// The text record is shown without its language code, and lines are numbered from 1.
		assertEquals("1. pallet 12\n", ((TextView) controller.get().findViewById(R.id.textViewNFCData)).getText().toString());
		// a language code of other than two letters
		message = new NdefMessage(NdefRecord.createTextRecord("en-US", "crate 7"));
		// The same intent is reused with the message replaced; the numbering goes on to 2, so
		// readings accumulate across tags.
		controller.newIntent(intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message}));
		assertEquals("1. pallet 12\n2. crate 7\n", ((TextView) controller.get().findViewById(R.id.textViewNFCData)).getText().toString());
	}

	/**
	 * A status broadcast with registration active, an empty LBTrack and one LBData must become a
	 * tile, switch the button to stop and copy the data into sharedBuffer.
	 */
	@Test
	public void mainShowsReadingsOfServiceStatus() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		LBData data = new LBData();
		data.name = "Fridge";
		data.deviceId = 17;
		data.temps[0] = 21.5f;
		data.batteryLevel = 5;
		ArrayList<LBData> datas = new ArrayList<>();
		datas.add(data);
		main.sendBroadcast(new Intent("event-data-trans").putExtra("command", "status").putExtra("isRegistrationActive", true)
				.putExtra("track", new LBTrack()).putParcelableArrayListExtra("datas", datas));
		ShadowLooper.idleMainLooper();

		DigitalClock tile = (DigitalClock) ((ViewGroup) main.findViewById(R.id.gridView)).getChildAt(0);
		// The expected text uses the default locale with one decimal, so 21.5f reads 21.5°C in an
		// English locale; the title is T1, the name and the device number.
		assertEquals(String.format("%.1f\u00B0C", 21.5f), tile.hoursView.getText().toString());
		assertEquals("T1: Fridge, Nr 17", tile.titleView.getText().toString());
		assertEquals(main.getString(R.string.stop), ((Button) main.findViewById(R.id.buttonStart)).getText().toString());
		assertEquals(17, MainActivity.sharedBuffer.get(0).deviceId);
		controller.pause();
	}

	/**
	 * With the track table empty, Report only shows no_reports; once a row is inserted, it opens
	 * ReportsActivity. Settings and the info and extras menu items open their own screens.
	 */
	@Test
	public void mainButtonsAndMenuOpenTheirScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).getNextStartedActivity(); // the login screen of the refused licence
		main.findViewById(R.id.buttonReport).performClick();
		assertEquals(main.getString(R.string.no_reports), ShadowToast.getTextOfLatestToast());
		ContentValues ride = new ContentValues();
		ride.put("userCarId", "CAR-1");
		TrackDatabase database = new TrackDatabase(main);
		// A row holding only userCarId is enough for the report button to find a ride.
		database.getWritableDatabase().insert("track", null, ride);
		database.close();
		main.findViewById(R.id.buttonReport).performClick();
		assertEquals(ReportsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.buttonSettings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.info);
		assertEquals(StatusActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.extras);
		assertEquals(ExtrasActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// a release build: the extras item is hidden
		Menu menu = new RoboMenu(main);
		// A fresh RoboMenu is passed to onCreateOptionsMenu, so visibility comes from what the
		// activity sets there, not from the clicks above.
		main.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.extras).isVisible());
	}

	/**
	 * The panel opened with low 5 and high 2 is checked in order: a start three days back fails
	 * the date check, a start five minutes back passes it but fails on the limits, and a door time
	 * beyond int range fails parsing.
	 */
	@Test
	public void mainInputPanelChecksStartDateAndLimits() {
		MainActivity main = openPanel("5", "2");
		// 100 ms of looper time lets the panel's fade-in finish, so alpha is 1.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(1f, main.findViewById(R.id.inputView).getAlpha(), 0f);
		Calendar old = Calendar.getInstance();
		old.add(Calendar.DAY_OF_MONTH, -3);
		pickStart(main, old);
		// The picked date shows as year-month-day with a one-based month, so a Calendar month of 0
		// prints as 01.
		assertEquals(String.format("%04d-%02d-%02d", old.get(Calendar.YEAR), old.get(Calendar.MONTH) + 1, old.get(Calendar.DAY_OF_MONTH)),
				((TextView) main.findViewById(R.id.editTextDate)).getText().toString());
		main.findViewById(R.id.buttonOK).performClick();
		assertEquals(main.getString(R.string.alert_date_is_to_low), ShadowToast.getTextOfLatestToast());

		// five minutes back passes; then the low limit above the high one is refused
		Calendar recent = Calendar.getInstance();
		recent.add(Calendar.MINUTE, -5);
		pickStart(main, recent);
		main.findViewById(R.id.buttonOK).performClick();
		main.getFragmentManager().executePendingTransactions();
		assertEquals(main.getString(R.string.dialog_alarm), ((MessageDialog) main.getFragmentManager().findFragmentByTag("Dialog")).message);
		// a door time past the int range is refused by the error dialog
		((TextView) main.findViewById(R.id.editTextAL)).setText("2");
		((TextView) main.findViewById(R.id.editTextAH)).setText("8");
		((TextView) main.findViewById(R.id.editTextDoorTime)).setText("99999999999");
		main.findViewById(R.id.buttonOK).performClick();
		main.getFragmentManager().executePendingTransactions();
		assertEquals(main.getString(R.string.error_temperatur_value), ((MessageDialog) main.getFragmentManager().findFragmentByTag("Dialog")).message);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// After every refusal the service has no start command and measuring stays false; cancel
		// then hides the panel once 200 ms of looper time have run.
		assertNull(nextCommand(main, "start"));
		assertFalse(MainActivity.measuring);
		main.findViewById(R.id.buttonInputCancel).performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, main.findViewById(R.id.inputView).getVisibility());
	}

	/**
	 * Runs a whole ride: the typed inputs reach DataService as a start command, the logger
	 * receives the limits and sends readings that a tile shows, and stop writes the ride to the
	 * track database with the picked start time.
	 */
	@Test
	public void mainStartsAndStopsARideThroughTheService() throws Exception {
		int port;
		// Opening a DatagramSocket on port 0 gets a free port from the system; the socket is
		// closed at once so the port can be used for the ride.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			port = socket.getLocalPort();
		}
		// The port is stored as a string in the shared settings.
		DeviceUtils.getSharedSettings(RuntimeEnvironment.getApplication()).edit().putString("port", "" + port).putString("name", "Truck").commit();
		MainActivity main = openPanel("2", "8");
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MINUTE, -4);
		pickStart(main, start);
		main.findViewById(R.id.buttonOK).performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// The service is built by hand and given the start command the activity sent.
		DataService service = Robolectric.buildService(DataService.class).create().get();
		service.onStartCommand(nextCommand(main, "start"), 0, 1);
		// the hotspot reports enabled
		service.wifiStateReceiver.onReceive(service, new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
		// The logger reports device 4321; close in finally releases it even after a failure.
		WifiLoggerStandIn logger = new WifiLoggerStandIn(false, 4321, port).start();
		try {
			// the first frame gets the typed limits (tenths of a degree), the next one is shown
			logger.sendLive(21.5f);
			// Waits until the logger's sleeping flag is set before reading the limits it received:
			// the typed 2 and 8 arrive as 20 and 80.
			waitFor(() -> logger.sleeping);
			assertEquals(20, logger.low[0]);
			assertEquals(80, logger.high[0]);
			logger.sendLive(21.5f, 21.5f, 21.0f);
			DigitalClock tile = (DigitalClock) ((ViewGroup) main.findViewById(R.id.gridView)).getChildAt(0);
			// The tile must show the first of the three temperatures, 21.5, which appears only
			// after the update is posted to the main looper.
			waitFor(() -> tile.hoursView.getText().toString().equals(String.format("%.1f\u00B0C", 21.5f)));
			assertTrue(tile.titleView.getText().toString().endsWith(", Nr 4321"));
			// The tile's settings button opens GraphActivity for the track the service is
			// recording.
			tile.settingsButton.performClick();
			Intent graph = shadowOf(main).getNextStartedActivity();
			assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
			assertEquals(DataService.currentTrack.trackNumber, graph.<LBTrack>getParcelableExtra("track").trackNumber);

			main.findViewById(R.id.buttonStart).performClick();
			// The stop command the button sent is handed over by hand with start id 2.
			service.onStartCommand(nextCommand(main, "stop"), 0, 2);
			ShadowLooper.idleMainLooper();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(main.getString(R.string.start), ((Button) main.findViewById(R.id.buttonStart)).getText().toString());
			TrackDatabase database = new TrackDatabase(main);
			LBTrack track = database.loadAllTracks().get(0);
			database.close();
			assertEquals("CAR-1", track.userCarId);
			// the picked start (seconds cleared), closed at the stop
			assertEquals(start.getTimeInMillis() / 60000, track.startTime / 60000);
			assertTrue(track.stopTime > track.startTime);
		} finally {
			logger.close();
			// Stops the registration if the test ended before the stop command went through.
			if (service.registrationActive) service.stopRegistration();
		}
	}

	/**
	 * The reader's tag list gets one tag id; the scan result arrives through the main looper, so
	 * the test waits for the text before comparing the numbered line.
	 */
	@Test
	public void uhfShowsTagsOfTheReader() throws Exception {
		UHFActivity uhf = Robolectric.buildActivity(UHFActivity.class).setup().get();
		reader.tags.add("E2003411B802011803B2");
		uhf.findViewById(R.id.buttonScanUHF).performClick();
		TextView text = uhf.findViewById(R.id.textViewUHF);
		waitFor(() -> text.getText().length() > 0);
		assertEquals("1. E2003411B802011803B2\n", text.getText().toString());
	}

	/**
	 * The settings, a buffered LBData and the static flags are all set before the screen is built.
	 */
	@Test
	public void statusShowsConfigServersAndLbxState() {
		Application app = RuntimeEnvironment.getApplication();
		DeviceUtils.getSharedSettings(app).edit().putString("name", "Truck").putInt("devicesCount", 2).putInt("mode", 1)
				.putString("ssid", "depot").putString("lbxIp", "10.0.0.9").commit();
		LBData data = new LBData();
		data.ipAddress = "192.168.43.20";
		data.port = 2000;
		data.c1Time = 12;
		MainActivity.sharedBuffer.add(data);
		MainActivity.measuring = true;
		MainActivity.connected = false;
		MainActivity.lastUpdateMillis = 0;
		StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();

		String conf = ((TextView) status.findViewById(R.id.textViewConfInfo)).getText().toString();
		// The config text holds the name, the device count and the SSID; the servers text holds a
		// line of IP and port, then C1 with its time in ms.
		assertTrue(conf, conf.contains(": Truck\n") && conf.contains(" 2\n") && conf.contains(": depot\n"));
		String servers = ((TextView) status.findViewById(R.id.textViewConnectionStatus)).getText().toString();
		assertTrue(servers, servers.contains("\n192.168.43.20 2000\nC1:   12ms"));
		TextView lbx = status.findViewById(R.id.textViewLBXStatus);
		// Measuring without a connection shows lbx_status2 wrapped around the lbx_status_info
		// text; once connected turns true and the refresh broadcast is handled, the label shows
		// lbx_status3.
		assertEquals(status.getString(R.string.lbx_status2, status.getString(R.string.lbx_status_info)), lbx.getText().toString());
		MainActivity.connected = true;
		status.sendBroadcast(new Intent("event-refresh-logs-trans"));
		ShadowLooper.idleMainLooper();
		assertEquals(status.getString(R.string.lbx_status3), lbx.getText().toString());
	}
}
