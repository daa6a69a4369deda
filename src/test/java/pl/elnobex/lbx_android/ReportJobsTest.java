package pl.elnobex.lbx_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import hardware.print.printer;
import pl.elnobex.lbx_android.activity.ReportActivity;
import pl.elnobex.lbx_android.common.Utils;
import pl.elnobex.lbx_android.model.Alarm;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBDevice;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.model.License;
import unnamed.PrinterBridge;
import unnamed.TrackDatabase;

/**
 * The report of one ride written through TrackDatabase: screen, PDF, CSV, printing and sharing.
 * Native code answers as its stand-ins in stubs/ do: the licence decoder refuses, the built-in
 * printer keeps the line images it is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ReportJobsTest.RefusingLicense.class)
public class ReportJobsTest {
	private static final long START = 1700000000000L;

	@Implements(License.class)
	public static class RefusingLicense {
		@Implementation
		public byte[] stringFromJNI(String key) {
			return "error".getBytes(StandardCharsets.US_ASCII);
		}
	}

	/** libhardware-print as stubs/libhardware-print keeps it: every line image sent. */
	@Implements(printer.class)
	public static class KeepingPrinter {
		static final List<byte[]> images = new ArrayList<>();

		@Implementation
		protected static void __staticInitializer__() {}

		@Implementation
		public static int Open() {
			return 0;
		}

		@Implementation
		public static int PrintImageEx(byte[] data, int length) {
			images.add(data);
			return 0;
		}

		@Implementation
		public static int PrintImage(short[] data) {
			images.add(new byte[data.length * 2]);
			return 0;
		}
	}

	/** A device with the built-in printer of hardware.print. */
	@Implements(Utils.class)
	public static class BuiltinPrinterDevice {
		@Implementation
		public static boolean isBuiltinPrinter() {
			return true;
		}
	}

	/** A device whose built-in printer is on a serial port. */
	@Implements(Utils.class)
	public static class SerialPrinterDevice {
		@Implementation
		public static boolean hasBuildinPrinter() {
			return true;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<ReportActivity> controller;

	@Before
	public void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void close() {
		if (controller != null) controller.pause().stop().destroy();
	}

	/** A finished ride of one thermometer (alarms 2..8 C) with readings 4.0, 9.5 and 3.0. */
	private ReportActivity openReport() {
		TrackDatabase database = new TrackDatabase(context);
		ContentValues values = new ContentValues();
		values.put("userCarId", "CAR-7");
		values.put("userTrackId", "ROUTE-3");
		values.put("timestampStart", START);
		values.put("timestampEnd", START + 3600000L);
		values.put("timestamp", START + 3600000L);
		values.put("tempAlarmLow", 2);
		values.put("tempAlarmHigh", 8);
		values.put("doorAlarm", 60);
		int trackId = (int) database.getWritableDatabase().insert("track", null, values);
		LBDevice device = new LBDevice();
		device.trackId = trackId;
		device.deviceId = 101;
		device.name = "Chamber";
		device.alarm = new Alarm();
		device.alarm.low = 2;
		device.alarm.high = 8;
		device.alarm.door = 60;
		database.findOrInsertDevicePosition(device);
		LBTrack track = database.loadTracks("DESC").get(0);
		LBData data = new LBData();
		data.deviceId = 101;
		data.name = "Chamber";
		data.interval = 1;
		data.recordCount = 3;
		float[] readings = {4.0f, 9.5f, 3.0f};
		for (int i = 0; i < 3; i++) {
			data.recordTimes[i] = START + 60000L * (i + 1);
			data.recordValues[i] = readings[i];
		}
		database.saveData(track, data);
		database.close();
		controller = Robolectric.buildActivity(ReportActivity.class,
				new Intent(context, ReportActivity.class).putExtra("track", track)).setup();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	private static void collectTexts(View view, StringBuilder out) {
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
	}

	/** Picks the short report in the print-type dialog. */
	private void printShortReport(ReportActivity report) {
		report.findViewById(R.id.buttonPrint).performClick();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void showsTheRideAndOneCardPerDevice() {
		ReportActivity report = openReport();
		StringBuilder texts = new StringBuilder();
		collectTexts(report.findViewById(R.id.linearMain), texts);

		assertTrue(texts.toString(), texts.toString().contains("CAR-7\n"));
		assertTrue(texts.toString().contains("ROUTE-3\n"));
		assertTrue(texts.toString().contains("60min."));
		assertTrue(texts.toString().contains("Chamber\n"));
		assertEquals(1, report.chartsLayout.getChildCount());
	}

	@Test
	public void csvHoldsPerDeviceMaxMinAndAverage() throws Exception {
		ReportActivity report = openReport();
		File csv = report.exportCsv(report.track, report.database);
		String text = new String(Files.readAllBytes(csv.toPath()), Charset.forName("Windows-1250"));

		assertTrue(text, text.contains("Name1;Chamber\n"));
		assertTrue(text.contains("Maximum temperature9,5\nMinimum temperature3,0\nAverage temperature5,5\n"));
		assertTrue(text.contains("Time in alarm [min.];"));
	}

	@Test
	public void pdfExportWritesAPdf() throws Exception {
		ReportActivity report = openReport();
		File pdf = report.exportPdf();
		String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);

		assertTrue(text.startsWith("%PDF-1.4"));
		assertTrue(text.contains("(Chamber / 101) Tj"));
		assertTrue(text.trim().endsWith("%%EOF"));
	}

	@Test
	public void saveSharesBothFilesThroughTheFileProvider() {
		ReportActivity report = openReport();
		report.findViewById(R.id.buttonSaveToFile).performClick();
		ShadowLooper.idleMainLooper();

		Intent chooser = Shadows.shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertEquals("pl.label.trans_logger.provider", uris.get(0).getAuthority());
		assertTrue(uris.get(0).getPath().endsWith(".csv"));
		assertTrue(uris.get(1).getPath().endsWith(".pdf"));
	}

	@Test
	@Config(shadows = {KeepingPrinter.class, BuiltinPrinterDevice.class})
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void builtinPrinterGetsOneImagePerLine() {
		KeepingPrinter.images.clear();
		ReportActivity report = openReport();
		printShortReport(report);

		assertTrue(String.valueOf(KeepingPrinter.images.size()), KeepingPrinter.images.size() > 30);
		byte[] line = KeepingPrinter.images.get(5);
		assertEquals(0, line.length % (384 * 4));
		boolean inked = false;
		for (int i = 0; i < line.length; i += 4) inked |= line[i] == 0 && line[i + 1] == 0 && line[i + 2] == 0;
		assertTrue(inked);
	}

	@Test
	@Config(shadows = SerialPrinterDevice.class)
	public void serialPrinterGetsTheReportText() throws Exception {
		File port = File.createTempFile("ttyS", ".out");
		PrinterBridge.serialDevice = port.getPath();
		ReportActivity report = openReport();
		printShortReport(report);

		String printed = "";
		for (int i = 0; i < 50 && !printed.contains("Chamber"); i++) {
			Thread.sleep(100);
			printed = new String(Files.readAllBytes(port.toPath()), StandardCharsets.ISO_8859_1);
		}
		assertTrue(printed, printed.contains("CAR-7\n"));
		assertTrue(printed.contains("Chamber\n"));
		assertTrue(printed.contains("\u001bv"));
	}
}
