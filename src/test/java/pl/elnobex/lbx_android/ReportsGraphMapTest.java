/*
 * Drives the track report screens under Robolectric against the real TrackDatabase. Rows are
 * written straight into its track, device, data and gpsTrack tables, then ReportsActivity,
 * GraphActivity and MapsActivity are built around them and their lists, chart series, legend,
 * route and bounds are checked. LineChartView, MMBitmapUtils and GPSReportDialog are also
 * exercised on data built in memory. runTasksInline runs before every test, so AsyncTask work
 * started by the screens has finished its background step before the next statement runs.
 */
package pl.elnobex.lbx_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import pl.elnobex.lbx_android.activity.GraphActivity;
import pl.elnobex.lbx_android.activity.MapsActivity;
import pl.elnobex.lbx_android.activity.ReportActivity;
import pl.elnobex.lbx_android.activity.ReportsActivity;
import pl.elnobex.lbx_android.common.MMBitmapUtils;
import pl.elnobex.lbx_android.dialog.GPSReportDialog;
import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.model.LBSimpleData;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.view.LineChartView;
import unnamed.TrackDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReportsGraphMapTest {
	/**
	 * Base time in milliseconds for every seeded row; gpsTrack rows take it divided by 1000, so
	 * their timestamps are in seconds.
	 */
	private static final long START = 1700000000000L;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void runTasksInline() {
		// Every AsyncTask executed after this runs its background step synchronously on the
		// calling thread; anything it posts to the main thread is delivered when the main looper
		// is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Writes a finished track of one hour and returns its id. */
	private long track(String car) {
		// Start and end lie one hour (3,600,000 ms) apart, timestamp equals the end, and
		// userTrackId is "T-" plus the car id; the returned value is the row id from
		// SQLiteDatabase.insert.
		ContentValues values = new ContentValues();
		values.put("userCarId", car);
		values.put("userTrackId", "T-" + car);
		values.put("timestampStart", START);
		values.put("timestampEnd", START + 3600000L);
		values.put("timestamp", START + 3600000L);
		return db().insert("track", null, values);
	}

	/**
	 * Opens a new TrackDatabase helper on every call; the seeding loops call it once per inserted
	 * row.
	 */
	private SQLiteDatabase db() {
		return new TrackDatabase(context).getWritableDatabase();
	}

	/**
	 * Precondition: at least one track row exists, otherwise get(0) throws. With a single seeded
	 * track, the first row of the "DESC" load is that track, and the helper is closed before the
	 * LBTrack is handed on as the "track" extra.
	 */
	private LBTrack loadTrack() {
		TrackDatabase database = new TrackDatabase(context);
		LBTrack t = database.loadTracks("DESC").get(0);
		database.close();
		return t;
	}

	@Test
	public void listsTracksNewestFirstAndOpensTheTappedOne() {
		track("first");
		long newest = track("second");
		ReportsActivity activity = Robolectric.buildActivity(ReportsActivity.class).setup().get();

		assertEquals(2, activity.reportList.getAdapter().getCount());
		// Both rows carry the same timestamps, so the assertions below show that the
		// later-inserted track is the one listed at position 0.
		activity.reportList.performItemClick(null, 0, 0);

		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), started.getComponent().getClassName());
		// The tapped track travels as a Parcelable under "track", and its trackNumber equals the
		// row id that insert returned.
		assertEquals(newest, ((LBTrack) started.getParcelableExtra("track")).trackNumber);
	}

	@Test
	public void deleteRemovesTheSelectedTracksAfterConfirmation() {
		track("keep");
		track("drop");
		ReportsActivity activity = Robolectric.buildActivity(ReportsActivity.class).setup().get();
		// Ticks the checkbox in the view built for row 0, which holds the later-inserted "drop"
		// track; one checked row is enough to enable the delete button.
		activity.reportAdapter.getView(0, null, activity.reportList).findViewById(R.id.reportCheckBox).performClick();
		assertTrue(activity.deleteButton.isEnabled());

		activity.deleteButton.performClick();
		// The confirmation is shown through the fragment manager, so pending transactions must run
		// before the dialog can be fetched.
		activity.getFragmentManager().executePendingTransactions();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Delivers what the delete posted back to the main thread; after that, both the in-memory
		// list and the database hold only "keep".
		ShadowLooper.idleMainLooper();

		assertEquals(1, activity.tracks.size());
		assertEquals("keep", activity.tracks.get(0).userCarId);
		assertEquals(1, new TrackDatabase(context).loadTracks("DESC").size());
	}

	@Test
	public void sendStartsTheServiceWithTheLbxAddress() {
		track("car");
		// The address comes from the "SETTINGS" preferences and the system id from "license"; the
		// id "12-34" reaches the service as the integer 1234, as the last assertion checks.
		context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().putString("lbxIp", "10.0.0.5").putString("lbxPort", "5000").commit();
		context.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putString("systemId", "12-34").commit();
		ReportsActivity activity = Robolectric.buildActivity(ReportsActivity.class).setup().get();

		// clickMenuItem triggers the options item directly, without showing the menu.
		Shadows.shadowOf(activity).clickMenuItem(R.id.sendReports);

		Intent service = Shadows.shadowOf(activity).getNextStartedService();
		assertEquals(DataService.class.getName(), service.getComponent().getClassName());
		assertEquals("send_to_lbx", service.getStringExtra("command"));
		assertEquals("10.0.0.5", service.getStringExtra("lbxIp"));
		assertEquals(1234, service.getIntExtra("deviceId", 0));
	}

	@Test
	public void graphDrawsOneSeriesAndLegendChipPerDevice() {
		// Seeds two devices at positions 1 and 2, each with three readings one minute apart at
		// temperature 4 + device, so device 1 reads 5 and device 2 reads 6.
		long id = track("car");
		for (int device = 1; device <= 2; device++) {
			ContentValues d = new ContentValues();
			d.put("trackId", id);
			d.put("deviceId", device);
			d.put("position", device);
			d.put("deviceType", 0);
			d.put("name", "sensor" + device);
			db().insert("device", null, d);
			for (int minute = 0; minute < 3; minute++) {
				ContentValues v = new ContentValues();
				v.put("trackId", id);
				v.put("deviceId", device);
				v.put("timestamp", START + minute * 60000L);
				v.put("temperature", 4 + device);
				v.put("deviceType", 0);
				v.put("step", 1);
				db().insert("data", null, v);
			}
		}
		GraphActivity activity = Robolectric.buildActivity(GraphActivity.class,
				new Intent(context, GraphActivity.class).putExtra("track", loadTrack())).setup().get();
		// Idles the looper to deliver the loaded data, then draws once onto a 480×320 bitmap
		// before the series are read.
		ShadowLooper.idleMainLooper();
		activity.chartView.draw(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)));

		// One series per device in device order: series 1 is device 2, with its three readings,
		// the first at 6.0. The legend gets one chip per device, the second one named "sensor2".
		assertEquals(2, activity.chartView.multiSeries.size());
		assertEquals(3, activity.chartView.multiSeries.get(1).size());
		assertEquals(6.0f, activity.chartView.multiSeries.get(1).get(0).temperature, 0f);
		assertEquals(2, activity.tagLayout.getChildCount());
		assertEquals("sensor2", ((TextView) activity.tagLayout.getChildAt(1).findViewById(R.id.tagName)).getText().toString());
	}

	@Test
	public void mapRouteDropsAStationaryStretchAndBoundsTheRest() {
		track("car");
		// 10 fixes moving north, 20 standing still, 10 moving on; one a minute.
		double lat = 52.0;
		// Points 0–9 rise from 52.01 to 52.10, points 10–29 stay at 52.10, and points 30–39 rise
		// from 52.11 to 52.20; each timestamp is START / 1000 plus 60 s per point.
		for (int i = 0; i < 40; i++) {
			if (i < 10 || i >= 30) lat += 0.01;
			ContentValues g = new ContentValues();
			// trackId 1 is the id that the single track seeded above receives as the first row of
			// the test's fresh table.
			g.put("trackId", 1);
			g.put("lat", lat);
			g.put("lng", 21.0);
			g.put("timestamp", START / 1000 + 60 * i);
			db().insert("gpsTrack", null, g);
		}
		MapsActivity activity = Robolectric.buildActivity(MapsActivity.class,
				new Intent(context, MapsActivity.class).putExtra("track", loadTrack())).setup().get();
		// The task's steps are called on the test thread in AsyncTask order instead of executing
		// it, so polyline and boundsBuilder can be read from it afterwards; idling the main looper
		// then runs anything the background step posted.
		MapsActivity.MapLoadTask task = activity.new MapLoadTask();
		task.onPreExecute();
		task.doInBackground(new Object[0]);
		ShadowLooper.idleMainLooper();

		// Fixes 9..19 of the stop (still standing 5 and 10 minutes later) are dropped, and so is
		// the last fix, which has nothing later to compare with.
		assertEquals(28, task.polyline.getPoints().size());
		assertEquals(28, activity.trackPoints.size());
		// The bounds span the kept points: southwest at point 0 (52.01) and northeast at point 38
		// (52.19), because point 39 at 52.20 is the dropped last point.
		LatLngBounds bounds = task.boundsBuilder.build();
		assertEquals(52.01, bounds.southwest.latitude, 1e-6);
		assertEquals(52.19, bounds.northeast.latitude, 1e-6);
	}

	@Test
	public void deleteLeavesTheShownListToTheMainThread() throws Exception {
		track("keep");
		track("drop");
		ReportsActivity activity = Robolectric.buildActivity(ReportsActivity.class).setup().get();
		activity.reportAdapter.getView(0, null, activity.reportList).findViewById(R.id.reportCheckBox).performClick();
		// doInBackground runs on a separate thread that is joined, so the count is read before the
		// main looper has run what the task posted: the shown list still has 2 rows, and only
		// after idling does it drop to 1.
		ReportsActivity.DeleteReportsTask task = activity.new DeleteReportsTask();
		Thread worker = new Thread(() -> task.doInBackground());
		worker.start();
		worker.join();

		assertEquals(2, activity.reportAdapter.getCount());
		ShadowLooper.idleMainLooper();
		assertEquals(1, activity.reportAdapter.getCount());
	}

	/** One reading a day for 30 days. */
	private static ArrayList<LBSimpleData> month() {
		// The loop runs from day 0 to day 30 inclusive, giving 31 readings at a constant 5, one
		// day (86,400,000 ms) apart, so the last one falls 30 days after START.
		ArrayList<LBSimpleData> points = new ArrayList<>();
		for (int day = 0; day <= 30; day++) {
			LBSimpleData p = new LBSimpleData();
			p.timestamp = START + day * 86400000L;
			p.temperature = 5;
			points.add(p);
		}
		return points;
	}

	@Test
	public void chartScrolledToTheNewestOfAMonthLabelsItsLastDays() {
		LineChartView chart = new LineChartView(context);
		ArrayList<ArrayList<LBSimpleData>> data = new ArrayList<>();
		data.add(month());
		// One series covering the whole month, with an empty name list and no third argument.
		chart.setMultivalues(new ArrayList<>(), data, null);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		chart.draw(canvas);

		assertTrue(chart.labelCache.size() > 0);
		// Label cache keys are compared in seconds: the newest label must lie later than (START +
		// 29 days) / 1000, so the window drawn after the second draw reaches the last days of the
		// month.
		assertTrue(chart.labelCache.keyAt(chart.labelCache.size() - 1) > (START + 29 * 86400000L) / 1000);
	}

	@Test
	public void chartStartsAtTheFirstReadingWhenASeriesIsEmpty() {
		LineChartView chart = new LineChartView(context);
		ArrayList<ArrayList<LBSimpleData>> data = new ArrayList<>();
		data.add(month());
		// The second series is empty; startTime must still come from the first reading of the
		// month, START.
		data.add(new ArrayList<>());
		chart.setMultivalues(new ArrayList<>(), data, null);

		assertEquals(START, chart.startTime);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageViewShowingAColourGivesItsDrawnBitmap() {
		// NATIVE graphics mode makes Canvas and Bitmap really draw; the view is measured and laid
		// out at exactly 10×8 pixels, and the bitmap taken from it must have that size.
		ImageView view = new ImageView(context);
		view.setImageDrawable(new ColorDrawable(Color.RED));
		view.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 10, 8);

		Bitmap bitmap = MMBitmapUtils.getBitmapFromImageView(view);
		assertEquals(10, bitmap.getWidth());
		assertEquals(8, bitmap.getHeight());
	}

	@Test
	public void gpsDialogJudgesADoorRowByItsDoorTime() {
		// A door row (deviceType 3) with door value 5 against a door-time limit of 60 and
		// temperature limits of 2 to 8; the dialog is shown on a plain Activity and must not
		// colour that value red.
		LBSimpleData door = new LBSimpleData();
		door.deviceType = 3;
		door.door = 5;
		door.alarmTempLow = 2;
		door.alarmTempHigh = 8;
		door.alarmDoorTime = 60;
		ArrayList<LBSimpleData> rows = new ArrayList<>();
		rows.add(door);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new GPSReportDialog(null, "10:00", "52.0, 21.0", rows, "OK").show(activity.getFragmentManager(), "GPSReportDialog");
		// The DialogFragment is attached only once pending transactions run, and after that its
		// dialog can be fetched.
		activity.getFragmentManager().executePendingTransactions();

		TextView value = ShadowDialog.getLatestDialog().findViewById(R.id.textViewGPSValue2);
		assertNotEquals(Color.RED, value.getCurrentTextColor());
	}
}
