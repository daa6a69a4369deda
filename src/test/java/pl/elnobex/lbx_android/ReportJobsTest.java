package pl.elnobex.lbx_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.LatLng;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import hardware.print.printer;
import hdx.HdxUtil;
import pl.elnobex.lbx_android.activity.MapsActivity;
import pl.elnobex.lbx_android.activity.ReportActivity;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.model.Alarm;
import pl.elnobex.lbx_android.model.GPSMarker;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBDevice;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.model.License;
import unnamed.MapListener;
import unnamed.PrinterBridge;
import unnamed.TrackDatabase;
import unnamed.UsbDeviceManager;

/**
 * The report of one ride written through TrackDatabase: screen, PDF, CSV, printing and sharing.
 * Native code answers as its stand-ins in stubs/ do: the licence decoder refuses, the built-in
 * printer keeps the line images it is sent, libhdxutil keeps its calls. Bluetooth printers are
 * Robolectric's sockets, read from their output sinks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = RefusingLicense.class)
public class ReportJobsTest {
	private static final long START = 1700000000000L;

	/** libhardware-print as stubs/libhardware-print keeps it: every line image sent. */
	@Implements(printer.class)
	public static class KeepingPrinter {
		public static final List<byte[]> images = new ArrayList<>();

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
	@Implements(DeviceUtils.class)
	public static class BuiltinPrinterDevice {
		@Implementation
		public static boolean isBuiltinPrinter() {
			return true;
		}
	}

	/** A device whose built-in printer is on a serial port. */
	@Implements(DeviceUtils.class)
	public static class SerialPrinterDevice {
		@Implementation
		public static boolean hasBuildinPrinter() {
			return true;
		}
	}

	/** libhdxutil as stubs/libhdxutil answers: keeps each call as "<method> <argument>", answers 0. */
	@Implements(HdxUtil.class)
	public static class KeepingHdxUtil {
		static final List<String> calls = new ArrayList<>();

		@Implementation
		protected static void __staticInitializer__() {}

		@Implementation
		public static int SetPrinterPower(int state) {
			calls.add("SetPrinterPower " + state);
			return 0;
		}

		@Implementation
		public static int SwitchSerialFunction(int mode) {
			calls.add("SwitchSerialFunction " + mode);
			return 0;
		}
	}

	/** An HDX handheld: its printer is reached through the USB session and powered by libhdxutil. */
	@Implements(DeviceUtils.class)
	public static class HdxDevice {
		@Implementation
		public static boolean isUsbPrinter() {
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
		// FileProvider keeps an authority's roots for the process; each test has a data dir of its own.
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	/** A finished ride of one thermometer (alarms 2..8 C) with readings 4.0, 9.5 and 3.0. */
	private LBTrack writeRide() {
		return writeRide(context, "CAR-7");
	}

	/** Also written for version B's report screens. */
	public static LBTrack writeRide(Context context, String carId) {
		TrackDatabase database = new TrackDatabase(context);
		ContentValues values = new ContentValues();
		values.put("userCarId", carId);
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
		return track;
	}

	private ReportActivity openReport() {
		return openReport(writeRide());
	}

	private ReportActivity openReport(LBTrack track) {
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

	/** The saved Bluetooth printer of the settings screen. */
	private void pickBluetoothPrinter(String name) {
		context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit()
				.putString("btAddress", "00:11:22:33:44:55").putString("btName", name).commit();
	}

	/** Reads what the code writes to a socket's output on a thread of its own (the pipe holds 1 kB). */
	private static ByteArrayOutputStream drain(InputStream sink) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Thread(() -> {
			try {
				for (int b; (b = sink.read()) >= 0; ) out.write(b);
			} catch (IOException e) {}
		}).start();
		return out;
	}

	/** The printer's bytes as text, once they hold the given text or after 5 s. */
	private static String waitFor(String text, Callable<byte[]> printed) throws Exception {
		String s = "";
		for (int i = 0; i < 50 && !s.contains(text); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
			s = new String(printed.call(), StandardCharsets.ISO_8859_1);
		}
		return s;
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

		String printed = waitFor("Chamber", () -> Files.readAllBytes(port.toPath()));
		assertTrue(printed, printed.contains("CAR-7\n"));
		assertTrue(printed.contains("Chamber\n"));
		assertTrue(printed.contains("\u001bv"));
	}

	@Test
	@Config(shadows = {KeepingHdxUtil.class, HdxDevice.class})
	public void hdxPrinterIsPoweredAndGetsTheReportText() throws Exception {
		KeepingHdxUtil.calls.clear();
		File port = File.createTempFile("ttyUSB", ".out");
		PrinterBridge.usbDevice = port.getPath();
		ReportActivity report = openReport();
		printShortReport(report);

		String printed = waitFor("Chamber", () -> Files.readAllBytes(port.toPath()));
		assertEquals(Arrays.asList("SwitchSerialFunction 0", "SetPrinterPower 1"), KeepingHdxUtil.calls);
		assertTrue(printed, printed.contains("CAR-7\n"));
		assertTrue(printed.contains("Chamber\n"));
	}

	@Test
	@Config(shadows = {KeepingHdxUtil.class, HdxDevice.class})
	public void backReleasesTheHdxPrinter() throws Exception {
		KeepingHdxUtil.calls.clear();
		PrinterBridge.usbDevice = File.createTempFile("ttyUSB", ".out").getPath();
		ReportActivity report = openReport();
		Thread writer = report.usbPrinter.writeThread;
		Shadows.shadowOf(report).clickMenuItem(android.R.id.home);

		assertTrue(report.isFinishing());
		assertNull(report.usbPrinter);
		assertNull(UsbDeviceManager.instance.session.port);
		writer.join(1000);
		assertFalse(writer.isAlive());
		assertEquals("SetPrinterPower 0", KeepingHdxUtil.calls.get(KeepingHdxUtil.calls.size() - 1));
	}

	@Test
	public void bluetoothPrinterGetsTheReportInEscPos() throws Exception {
		pickBluetoothPrinter("PT-210");
		ReportActivity report = openReport();
		for (int i = 0; i < 50 && report.bluetoothService.state != 3; i++) Thread.sleep(100);
		ByteArrayOutputStream out = drain(Shadows.shadowOf(report.bluetoothService.connectedThread.socket).getOutputStreamSink());
		ShadowLooper.idleMainLooper();
		printShortReport(report);

		String printed = waitFor("Chamber", out::toByteArray);
		assertTrue(printed, printed.contains("CAR-7\n"));
		assertTrue(printed.contains("Chamber\n"));
		assertTrue(printed.contains("\u001ba\u0001"));
	}

	/** A printer saved without a name takes the Datecs path (the model-name literal is blank). */
	@Test
	public void namelessBluetoothPrinterGetsTheDatecsTaggedReport() throws Exception {
		pickBluetoothPrinter("");
		ReportActivity report = openReport();
		for (int i = 0; i < 50 && report.escPos == null; i++) Thread.sleep(100);
		ByteArrayOutputStream out = drain(Shadows.shadowOf(report.bluetoothSocket).getOutputStreamSink());
		printShortReport(report);

		String printed = waitFor("\u001bJn", out::toByteArray);
		assertTrue(printed, printed.startsWith("\u001b@\u001bt\u0004"));
		assertTrue(printed.contains("CAR-7"));
		assertTrue(printed.contains("Chamber"));
	}

	@Test
	public void sendOpensThePickedMailAppWithBothFiles() {
		ResolveInfo mail = new ResolveInfo();
		mail.nonLocalizedLabel = "Mail";
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "com.example.mail";
		Shadows.shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822"), mail);
		ReportActivity report = openReport();
		report.findViewById(R.id.buttonSend).performClick();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);

		Intent sent = Shadows.shadowOf(report).getNextStartedActivity();
		assertEquals("com.example.mail.Compose", sent.getComponent().getClassName());
		assertEquals(report.getString(R.string.report_title), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertEquals("pl.label.trans_logger.provider", uris.get(1).getAuthority());
	}

	/** The route as MapLoadTask leaves it (its markers need a live map): fixes 2 and 4 minutes in. */
	@Test
	public void mapTapShowsTheNearestReadingInTheGpsDialog() {
		LBTrack track = writeRide();
		ActivityController<MapsActivity> mapsController = Robolectric.buildActivity(MapsActivity.class,
				new Intent(context, MapsActivity.class).putExtra("track", track)).setup();
		MapsActivity maps = mapsController.get();
		maps.locations = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			Location fix = new Location("gps");
			fix.setLatitude(52.0 + i);
			fix.setLongitude(21.0);
			fix.setTime(START + 120000L * (i + 1));
			maps.locations.add(fix);
			GPSMarker point = new GPSMarker();
			point.position = i;
			point.timestamp = fix.getTime() / 60000 * 60000;
			maps.trackPoints.add(point);
		}
		TrackDatabase database = new TrackDatabase(context);
		maps.sampleCache.put(101, database.loadDataPoints(track.trackNumber, 101));
		database.close();
		new MapListener(maps).onMapClick(new LatLng(52.1, 21.0));
		maps.getFragmentManager().executePendingTransactions();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Chamber", ((TextView) dialog.findViewById(R.id.textViewGPSValue)).getText().toString());
		assertEquals("9.5\u00B0C", ((TextView) dialog.findViewById(R.id.textViewGPSValue2)).getText().toString());

		// Turned, the screen shows the same readings again.
		mapsController.recreate();
		mapsController.get().getFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("9.5\u00B0C", ((TextView) dialog.findViewById(R.id.textViewGPSValue2)).getText().toString());
	}

	@Test
	public void runningRideIsExportedWithItsNewReadings() throws Exception {
		ReportActivity report = openReport();
		report.track.stopTime = report.track.startTime;
		report.exportCsv(report.track, report.database);
		report.exportPdf();
		LBData data = new LBData();
		data.deviceId = 101;
		data.name = "Chamber";
		data.interval = 1;
		data.recordCount = 1;
		data.recordTimes[0] = START + 240000L;
		data.recordValues[0] = 12.5f;
		report.database.saveData(report.track, data);

		File csv = report.exportCsv(report.track, report.database);
		String csvText = new String(Files.readAllBytes(csv.toPath()), Charset.forName("Windows-1250"));
		assertTrue(csvText, csvText.contains("Maximum temperature12,5\n"));
		String pdfText = new String(Files.readAllBytes(report.exportPdf().toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdfText.contains("(12,5) Tj"));
	}

	@Test
	@Config(shadows = SerialPrinterDevice.class)
	public void printingAgainAfterAPrinterErrorPrints() throws Exception {
		File port = File.createTempFile("ttyS", ".out");
		PrinterBridge.serialDevice = port.getPath();
		ReportActivity report = openReport();
		report.printerHandler.obtainMessage(2, 1, -1, new byte[]{8}).sendToTarget();
		ShadowLooper.idleMainLooper();
		printShortReport(report);

		String printed = waitFor("Chamber", () -> Files.readAllBytes(port.toPath()));
		assertTrue(printed, printed.contains("Chamber\n"));
	}

	@Test
	@Config(shadows = {KeepingPrinter.class, BuiltinPrinterDevice.class})
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fullReportOfEveryRowPrintsOnceConfirmed() {
		KeepingPrinter.images.clear();
		LBTrack track = writeRide();
		LBData data = new LBData();
		data.deviceId = 101;
		data.name = "Chamber";
		data.interval = 1;
		data.recordCount = 52;
		for (int i = 0; i < 52; i++) {
			data.recordTimes[i] = START + 60000L * (i + 4);
			data.recordValues[i] = 5f;
		}
		TrackDatabase database = new TrackDatabase(context);
		database.saveData(track, data);
		database.close();
		ReportActivity report = openReport(track);
		report.findViewById(R.id.buttonPrint).performClick();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		report.getFragmentManager().executePendingTransactions();
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		report.getFragmentManager().executePendingTransactions();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(String.valueOf(KeepingPrinter.images.size()), KeepingPrinter.images.size() > 55);
	}
}
