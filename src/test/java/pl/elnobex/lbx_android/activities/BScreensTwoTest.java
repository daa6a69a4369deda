/*
 * Drives the settings, report list, single report and graph screens under Robolectric against
 * rides stored in the real track database. Each test checks saved preferences, dialogs, toasts,
 * started intents, printed images or written CSV and PDF files. Rides come from
 * ReportJobsTest.writeRide, or from writeDoorRide, which replaces the readings with sixty door
 * thermometer rows. Each activity is built with the ride passed as the "track" extra. The @Before
 * step runs AsyncTask work inline and clears FileProvider's cached roots, nested shadows change
 * DeviceUtils answers per test through @Config, and tests idle the main looper after each click so
 * posted dialogs and results exist before asserting.
 */
package pl.elnobex.lbx_android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import hardware.print.printer;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.model.Alarm;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBDevice;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.model.License;
import pl.elnobex.lbx_android.view.LineChartView;
import pl.elnobex.lbx_android.view.PredicateLayout;
import pl.elnobex.lbx_android.RefusingLicense;
import pl.elnobex.lbx_android.ReportJobsTest;
import pl.label.trans_logger.R;
import unnamed.TrackDatabase;

/**
 * Version B screens Settings, Reports, Report and Graph, on rides written through TrackDatabase.
 * The licence decoder answers as its stand-in does: every key decodes to "error".
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = RefusingLicense.class)
public class BScreensTwoTest {

	/** A device with the built-in printer of hardware.print. */
	@Implements(DeviceUtils.class)
	public static class BuiltinPrinterDevice {
		@Implementation
		public static boolean isBuiltinPrinter() {
			return true;
		}

		/**
		 * Also answers true, so a check through either method sees the printer.
		 */
		@Implementation
		public static boolean hasBuildinPrinter() {
			return true;
		}
	}

	/** A hotspot whose configuration holds no key. */
	@Implements(DeviceUtils.class)
	public static class OpenHotspotDevice {
		/**
		 * Ignores the WifiManager and returns a new configuration with only the SSID set, so any
		 * code reading its key finds none.
		 */
		@Implementation
		public static WifiConfiguration getWifiApConfiguration(WifiManager wifiManager) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = "hotspot";
			return config;
		}
	}

	/**
	 * This is the application the activities run in, so preferences and the database opened
	 * through it are the ones the screens write.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void runTasksInline() {
		// Runnable::run executes each AsyncTask body at once on the submitting thread, so work
		// started by a click has run before the next line; callbacks posted to the main looper
		// still need an idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// FileProvider keeps an authority's roots for the process; each test has a data dir of its own.
		((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
	}

	/** A finished ride of one thermometer "Chamber" (101) with readings 4.0, 9.5 and 3.0. */
	private LBTrack writeRide(String carId) {
		// Each call adds another track, so a test that calls it twice lists two rides.
		return ReportJobsTest.writeRide(context, carId);
	}

	/** A ride of one door thermometer: 60 readings, each crossing the high limit; the door opens for 7 s, then for 11 s. */
	private LBTrack writeDoorRide() {
		LBTrack track = writeRide("CAR-9");
		TrackDatabase database = new TrackDatabase(context);
		// Clears every row of the data table, not only this track's, so the sixty rows below are
		// the only readings left.
		database.getWritableDatabase().delete("data", null, null);
		for (int i = 0; i < 60; i++) {
			ContentValues values = new ContentValues();
			values.put("trackId", track.trackNumber);
			values.put("deviceId", 101);
			// The first reading is 30 s after the base time and each next one 30 s later, so i =
			// 59 lands 1,800,000 ms (30 min) after it.
			values.put("timestamp", 1700000000000L + 30000L * (i + 1));
			// Even rows read 4.0 and odd rows 9.5; against alarmH 8 each odd row is above the high
			// limit and each even row back inside 2..8, so the ride leaves and re-enters alarm
			// thirty times.
			values.put("temperature", i % 2 == 0 ? 4.0f : 9.5f);
			// Row 0 carries 7 and row 2 carries 11; every other row holds 0, which is what the CSV
			// test later matches as ";7" and ";11" line endings.
			values.put("door", i == 0 ? 7 : i == 2 ? 11 : 0);
			values.put("alarmL", 2);
			values.put("alarmH", 8);
			values.put("deviceType", LBDevice.TERMODOORMETER);
			values.put("name", "Chamber");
			database.getWritableDatabase().insert("data", null, values);
		}
		// Closed before returning; the activities open their own database instance.
		database.close();
		return track;
	}

	/**
	 * Walks depth-first in child order, appending each TextView's text (button labels included)
	 * and a newline, so assertions can match a whole text such as "CAR-7\n".
	 */
	private static void collectTexts(View view, StringBuilder out) {
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
	}

	/**
	 * setText fires any attached TextWatcher, so the screen treats the field as edited; the save
	 * bar and leave-dialog tests rely on that.
	 */
	private static void type(SettingsActivity settings, int id, String text) {
		((TextView) settings.findViewById(id)).setText(text);
	}

	@Test
	public void settingsSaveTheClientModeFields() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Client mode is expected to be stored as mode 1.
		settings.findViewById(R.id.radioButtonModeAPClient).performClick();
		type(settings, R.id.editTextName, "Truck 1");
		type(settings, R.id.editTextSSIDAPC, "depot");
		type(settings, R.id.editTextPassAPC, "secret");
		type(settings, R.id.editTextGateway, "192.168.1.1");
		type(settings, R.id.editTextLBXIP, "lbx.example");
		type(settings, R.id.editTextLBXPort, "19522");
		// A valid save writes the preferences and closes the screen.
		settings.findViewById(R.id.buttonSettingSave).performClick();

		SharedPreferences prefs = DeviceUtils.getSharedSettings(context);
		assertEquals(1, prefs.getInt("mode", 0));
		assertEquals("Truck 1", prefs.getString("name", ""));
		assertEquals("depot", prefs.getString("ssid", ""));
		assertEquals("http://lbx.example", prefs.getString("lbxIp", ""));
		// spinner position 2 of {1, 2, 5, ...}
		assertEquals(5, prefs.getInt("step", 0));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void settingsRefuseAPortAbove65534() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		type(settings, R.id.editTextName, "Truck 1");
		// 70000 is above 65534, so saving is refused: the field is reset to 2000 and the toast
		// names that value.
		type(settings, R.id.editTextPort, "70000");
		settings.findViewById(R.id.buttonSettingSave).performClick();

		assertEquals("2000", ((TextView) settings.findViewById(R.id.editTextPort)).getText().toString());
		assertEquals(settings.getString(R.string.error_port_number, "2000"), ShadowToast.getTextOfLatestToast());
		// Nothing is written, not even the name that was typed.
		assertFalse(DeviceUtils.getSharedSettings(context).contains("name"));
		assertFalse(settings.isFinishing());

		// the LBX port is checked the same way
		type(settings, R.id.editTextSSID, "depot");
		// With SSID and password also filled, the refusal that follows comes from the LBX port
		// alone, which resets to 19522.
		type(settings, R.id.editTextPassword, "secret");
		type(settings, R.id.editTextLBXPort, "99999");
		settings.findViewById(R.id.buttonSettingSave).performClick();
		assertEquals("19522", ((TextView) settings.findViewById(R.id.editTextLBXPort)).getText().toString());
		assertEquals(settings.getString(R.string.error_port_number, "19522"), ShadowToast.getTextOfLatestToast());
		assertFalse(DeviceUtils.getSharedSettings(context).contains("name"));
	}

	@Test
	@Config(shadows = OpenHotspotDevice.class)
	public void settingsOfAHotspotWithoutKeyShowTheSaveBar() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// One edit is enough for the save bar to show when the hotspot configuration has no key.
		type(settings, R.id.editTextName, "Truck 2");
		assertEquals(View.VISIBLE, settings.findViewById(R.id.linearSave).getVisibility());
	}

	@Test
	public void settingsLeftWithChangesAskAndNoDiscards() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		type(settings, R.id.editTextName, "Truck 9");
		// With an unsaved edit, finish() is held back: the activity is not finishing and a
		// question dialog is posted, which the idle below shows.
		settings.finish();
		assertFalse(settings.isFinishing());
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Answering no closes the screen without writing the preferences.
		ShadowLooper.idleMainLooper();
		assertTrue(settings.isFinishing());
		assertFalse(DeviceUtils.getSharedSettings(context).contains("name"));
	}

	@Test
	public void reportsListAndDeleteTheSelectedRide() {
		writeRide("CAR-1");
		writeRide("CAR-2");
		ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
		ListView list = reports.findViewById(R.id.listViewReports);
		assertEquals(2, list.getAdapter().getCount());

		ArrayList<LBTrack> selected = new ArrayList<>();
		// Selects the ride in the last row through the static getReports accessor and hands it to
		// the selection callback.
		selected.add((LBTrack) ReportsActivity.getReports(reports).get(list.getAdapter().getCount() - 1));
		reports.onSelectedReportChanged(selected);
		// Delete asks for confirmation first; the positive button below carries it out.
		reports.findViewById(R.id.buttonDelete).performClick();
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Both the list and the database drop to one ride.
		assertEquals(1, list.getAdapter().getCount());
		TrackDatabase database = new TrackDatabase(context);
		assertEquals(1, database.loadAllTracks().size());
		database.close();
		// With no selection left after the delete, the delete button is disabled.
		assertFalse(reports.findViewById(R.id.buttonDelete).isEnabled());
		// tapping the one left opens it
		org.robolectric.Shadows.shadowOf(list).performItemClick(0);
		// Only the class of the started activity is checked, not its extras.
		assertEquals(ReportActivity.class.getName(), org.robolectric.Shadows.shadowOf(reports).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reportsSendWithoutLbxServerOnlyShowsTheError() {
		ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
		// Fresh preferences hold no LBX server, so sending only shows the dialog_no_lbx_config
		// message.
		org.robolectric.Shadows.shadowOf(reports).clickMenuItem(R.id.menu_action_send);
		ShadowLooper.idleMainLooper();

		assertEquals(reports.getString(R.string.dialog_no_lbx_config),
				org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// No service may have been started.
		assertEquals(null, org.robolectric.Shadows.shadowOf(reports).getNextStartedService());
	}

	@Test
	@Config(shadows = {ReportJobsTest.KeepingPrinter.class, BuiltinPrinterDevice.class})
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void reportPrintsTheShortReportOnTheBuiltinPrinter() {
		// images is a static list shared by the tests, so it is emptied first; NATIVE graphics
		// mode lets the report render into real bitmaps.
		ReportJobsTest.KeepingPrinter.images.clear();
		LBTrack track = writeRide("CAR-7");
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class,
				new Intent(context, ReportActivity.class).putExtra("track", track)).setup().get();
		ShadowLooper.idleMainLooper();
		report.findViewById(R.id.buttonPrint).performClick();
		ShadowLooper.idleMainLooper();
		// Item 0 of the print choice dialog is taken.
		org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();

		// The count is the failure message, so a short job shows how many images were printed.
		assertTrue(String.valueOf(ReportJobsTest.KeepingPrinter.images.size()), ReportJobsTest.KeepingPrinter.images.size() > 20);
		assertEquals(0, ReportJobsTest.KeepingPrinter.images.get(5).length % 384);
	}

	@Test
	@Config(shadows = {ReportJobsTest.KeepingPrinter.class, BuiltinPrinterDevice.class})
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void reportOfOver50RowsAsksTheFullTypeBeforePrinting() {
		ReportJobsTest.KeepingPrinter.images.clear();
		// The door ride has sixty rows, more than the 50 the test name gives as the limit.
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class,
				new Intent(context, ReportActivity.class).putExtra("track", writeDoorRide())).setup().get();
		ShadowLooper.idleMainLooper();
		report.findViewById(R.id.buttonPrint).performClick();
		ShadowLooper.idleMainLooper();
		// Choosing item 1 prints nothing yet, as the next assertion checks.
		org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertTrue(ReportJobsTest.KeepingPrinter.images.isEmpty());
		// Advances the looper 300 ms so a delayed follow-up dialog is shown; picking its item 0
		// then starts printing.
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertFalse(ReportJobsTest.KeepingPrinter.images.isEmpty());
	}

	@Test
	public void reportShowsTheRideAndSavesCsvAndPdf() throws Exception {
		LBTrack track = writeRide("CAR-7");
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class,
				new Intent(context, ReportActivity.class).putExtra("track", track)).setup().get();
		ShadowLooper.idleMainLooper();
		StringBuilder texts = new StringBuilder();
		collectTexts(report.findViewById(R.id.linearMain), texts);
		// The full collected text is the failure message.
		assertTrue(texts.toString(), texts.toString().contains("CAR-7\n"));
		assertTrue(texts.toString().contains("Chamber\n"));

		// Saving writes both files into the TRANS-LOGGER folder on external storage.
		report.findViewById(R.id.buttonSaveToFile).performClick();
		ShadowLooper.idleMainLooper();

		File folder = new File(Environment.getExternalStorageDirectory(), "TRANS-LOGGER");
		String csv = new String(Files.readAllBytes(new File(folder, "raport_.csv").toPath()), Charset.forName("Windows-1250"));
		// The car ID is expected as a quoted field.
		assertTrue(csv, csv.contains("\"CAR-7\""));
		// ISO-8859-1 maps each byte to one character, so binary PDF content survives for string
		// matching.
		String pdf = new String(Files.readAllBytes(new File(folder, "raport_.pdf").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF"));
	}

	@Test
	public void reportOfADoorThermometerTimesEachOpeningAndBreaksAlarmPages() throws Exception {
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class,
				new Intent(context, ReportActivity.class).putExtra("track", writeDoorRide())).setup().get();
		ShadowLooper.idleMainLooper();
		report.findViewById(R.id.buttonSaveToFile).performClick();
		ShadowLooper.idleMainLooper();

		File folder = new File(Environment.getExternalStorageDirectory(), "TRANS-LOGGER");
		String csv = new String(Files.readAllBytes(new File(folder, "raport_.csv").toPath()), Charset.forName("Windows-1250"));
		// Each door opening time ends a CSV line: 7 s and 11 s.
		assertTrue(csv, csv.contains(";7\n") && csv.contains(";11\n"));
		// The pattern below looks for a Td text move with a negative second operand right after a
		// Tf font selection.
		String pdf = new String(Files.readAllBytes(new File(folder, "raport_.pdf").toPath()), StandardCharsets.ISO_8859_1);
		// no line is drawn below the page bottom
		assertFalse(Pattern.compile(" Tf \\d+ -\\d+ Td").matcher(pdf).find());
	}

	@Test
	public void reportSharesCsvAndPdfByEmail() {
		LBTrack track = writeRide("CAR-8");
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class,
				new Intent(context, ReportActivity.class).putExtra("track", track)).setup().get();
		ShadowLooper.idleMainLooper();
		// Sending builds an email intent carrying the CSV and PDF.
		report.findViewById(R.id.buttonSend).performClick();
		ShadowLooper.idleMainLooper();

		Intent chooser;
		// Skips any other started activities until the chooser; if none is found,
		// getNextStartedActivity returns null and the loop fails with a NullPointerException.
		do chooser = org.robolectric.Shadows.shadowOf(report).getNextStartedActivity();
		while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
		// The mail intent is wrapped in the chooser's EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Two attachments, the second shared through the FileProvider authority.
		assertEquals(2, files.size());
		assertTrue(files.get(1).toString(), files.get(1).toString().startsWith("content://pl.label.trans_logger.provider/"));
	}

	@Test
	public void graphDrawsEveryDeviceOfTheRide() {
		LBTrack track = writeRide("CAR-7");
		GraphActivity graph = Robolectric.buildActivity(GraphActivity.class,
				new Intent(context, GraphActivity.class).putExtra("track", track)).setup().get();
		ShadowLooper.idleMainLooper();

		LineChartView chart = graph.findViewById(R.id.graphView);
		// One series per device, and the single thermometer has three readings.
		assertEquals(1, chart.multiSeries.size());
		assertEquals(3, chart.multiSeries.get(0).size());
		PredicateLayout tags = graph.findViewById(R.id.predicateLayout);
		// The first legend tag shows the device name.
		assertEquals("Chamber", ((TextView) tags.getChildAt(0)).getText().toString());
	}
}
