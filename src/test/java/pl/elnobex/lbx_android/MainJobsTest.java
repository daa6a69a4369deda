/*
 * Drives MainActivity through its input panel, dialogs and broadcasts, in some tests with a
 * running manager.DataService, a WifiLoggerStandIn logger or an LbxServerStandIn, and reads back
 * views, toasts, dialogs and started intents. Many tests set static MainActivity flags, so the
 * @After method resets them and stops any ride, logger or LBX server that was started. Service
 * starts and the waitFor and freePort helpers come from ServiceJobsTest.
 */
package pl.elnobex.lbx_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import pl.elnobex.lbx_android.activity.LoginActivity;
import pl.elnobex.lbx_android.activity.MainActivity;
import pl.elnobex.lbx_android.activity.StatusActivity;
import pl.elnobex.lbx_android.dialog.ChoiceDialog;
import pl.elnobex.lbx_android.dialog.MessageAskDialog;
import pl.elnobex.lbx_android.dialog.MessageDialog;
import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.model.License;
import pl.elnobex.lbx_android.view.ClockView;
import stubs.LbxServerStandIn;
import stubs.WifiLoggerStandIn;

/**
 * Jobs of the main screen. The licence decoder answers as its stand-in (stubs/libauth) does, so
 * every start also opens LoginActivity; the screen itself still runs behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = RefusingLicense.class)
public class MainJobsTest {

	/**
	 * Each field is set only by the tests that need it and may stay null, so stop() checks each
	 * one before cleaning up.
	 */
	private MainActivity main;
	private DataService service;
	private WifiLoggerStandIn logger;
	private LbxServerStandIn lbx;

	@After
	public void stop() {
		if (main != null) main.running = false;
		// registrationActive is static, so it is reset here to keep one test's ride from reaching
		// the next test.
		MainActivity.registrationActive = false;
		// Only a registration that is still active is stopped.
		if (service != null && service.registrationActive) service.stopRegistration();
		if (logger != null) logger.close();
		if (lbx != null) lbx.close();
	}

	/** The service running a ride with one LB-523 stand-in on its device port. */
	private void startRide() throws Exception {
		int port = ServiceJobsTest.freePort();
		service = ServiceJobsTest.startService(port, null, 4);
		// The logger with id 4321 connects to the same free port the service was started on.
		logger = new WifiLoggerStandIn(false, 4321, port).start();
	}

	/** Main screen with the input panel opened by the register button. */
	private MainActivity openPanel() {
		// setup() runs create, start and resume, so the views and listeners exist before the
		// click.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.registerButton.performClick();
		return main;
	}

	private void fill(String carId, String trackId, String low, String high, String door) {
		main.carIdInput.setText(carId);
		main.trackIdInput.setText(trackId);
		main.alarmLowInput.setText(low);
		main.alarmHighInput.setText(high);
		main.alarmDoorInput.setText(door);
		// Save reads all five fields at once, so each test sets every field and leaves only the
		// one under test empty or out of range.
		main.findViewById(R.id.saveSettingButton).performClick();
	}

	@Test
	public void registerOpensTheInputPanel() {
		openPanel();
		// 200 ms of main-looper time let the panel's fade-in finish, so alpha is checked at its
		// end value of 1.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, main.inputsPanel.getVisibility());
		assertEquals(1f, main.inputsPanel.getAlpha(), 0.01f);
	}

	@Test
	public void failedLicenceCheckOpensLogin() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// RefusingLicense makes the licence check fail, so the first activity started is the login
		// screen.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		// Back on the login screen closes the main screen too.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		login.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(login.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void emptyIdsAskToFillInTheData() {
		openPanel();
		// An empty car id with every other field valid singles out the missing-id toast.
		fill("", "7", "-20", "20", "1");
		assertEquals(main.getString(R.string.alert_fill_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lowLimitBelowMinusHundredIsRefused() {
		openPanel();
		// -150 is below the lower bound, and the dialog names that bound, -100, through its format
		// argument. The panel stays open for correction.
		fill("1", "7", "-150", "20", "1");
		main.getFragmentManager().executePendingTransactions();
		MessageDialog dialog = (MessageDialog) main.getFragmentManager().findFragmentByTag("Dialog");
		assertNotNull(dialog);
		assertEquals(main.getString(R.string.error_temperatur_value_l, -100), dialog.message);
		assertEquals(View.VISIBLE, main.inputsPanel.getVisibility());
	}

	@Test
	public void doorOutOfRangeShowsTheParseError() {
		openPanel();
		// 99999999999 is larger than the largest int, 2147483647, so the door value cannot be
		// parsed and the general parse-error dialog appears.
		fill("1", "7", "-5", "8", "99999999999");
		main.getFragmentManager().executePendingTransactions();
		MessageDialog dialog = (MessageDialog) main.getFragmentManager().findFragmentByTag("Dialog");
		assertEquals(main.getString(R.string.error_temperatur_value), dialog.message);
	}

	@Test
	public void loneMinusInAnAlarmRowShowsTheParseError() {
		openPanel();
		// alarmsConfig is set to 1 and the row is tagged "alarm0", matching how device setup adds
		// one row. Its low limit, a lone "-", cannot be parsed.
		main.getSharedPreferences("SETTINGS", 4).edit().putInt("alarmsConfig", 1).commit();
		View row = View.inflate(main, R.layout.alarm_row, null); // a row as the device setup adds it
		row.setTag("alarm0");
		main.alarmsContainer.addView(row);
		((EditText) row.findViewById(R.id.inputAlarmSerial)).setText("5");
		((EditText) row.findViewById(R.id.inputAlarmLow)).setText("-");
		((EditText) row.findViewById(R.id.inputAlarmHigh)).setText("8");
		// The main fields are all valid, so the dialog can only come from the alarm row.
		fill("1", "7", "-5", "8", "3");
		main.getFragmentManager().executePendingTransactions();
		MessageDialog dialog = (MessageDialog) main.getFragmentManager().findFragmentByTag("Dialog");
		assertEquals(main.getString(R.string.error_temperatur_value), dialog.message);
	}

	@Test
	public void stopThenConnectionErrorLeavesNoProgressAfterTheEnd() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Stop comes first, then a connection error and the registration's end arrive as
		// broadcasts. Neither the progress dialog shown at the stop nor any later one may stay
		// visible.
		main.stopRegistration();
		// Kept because the error broadcast may replace connectProgress with a new dialog.
		ProgressDialog first = main.connectProgress;
		main.sendBroadcast(new Intent("event-data-trans").putExtra("command", "connectionError"));
		main.sendBroadcast(new Intent("event-data-trans").putExtra("command", "end"));
		ShadowLooper.idleMainLooper();
		assertFalse(first.isShowing());
		assertFalse(main.connectProgress != null && main.connectProgress.isShowing());
	}

	@Test
	public void dataBroadcastWithoutCommandIsIgnored() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A data broadcast with no command extra must neither crash the screen nor close it.
		main.sendBroadcast(new Intent("event-data-trans"));
		ShadowLooper.idleMainLooper();
		assertFalse(main.isFinishing());
	}

	@Test
	public void emptyLimitIsMarkedRequired() {
		openPanel();
		// An empty low limit marks the field itself with fieldRequired instead of opening a
		// dialog.
		fill("1", "7", "", "20", "1");
		assertEquals(main.getString(R.string.fieldRequired), main.alarmLowInput.getError().toString());
	}

	@Test
	public void saveStartsTheServiceWithTheInputs() {
		openPanel();
		// The systemId "12-34" is expected to reach the service as deviceId 1234.
		main.getSharedPreferences("license", 4).edit().putString("systemId", "12-34").commit();
		// The car id " 1 " must be sent trimmed, as "1".
		fill(" 1 ", "7", "-5", "8", "3");
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

		Intent start;
		// Other services may be started first, so the loop skips intents until one carries the
		// "start" command; null means none did.
		do {
			start = shadowOf(main).getNextStartedService();
		} while (start != null && !"start".equals(start.getStringExtra("command")));
		assertNotNull(start);
		assertEquals("1", start.getStringExtra("userCarId"));
		assertEquals("7", start.getStringExtra("userTrackId"));
		assertEquals(-5, start.getIntExtra("alarmL", 0));
		assertEquals(8, start.getIntExtra("alarmH", 0));
		assertEquals(3, start.getIntExtra("alarmDoor", 0));
		assertEquals(1234, start.getIntExtra("deviceId", 0));
		// Defaults that cannot pass (-1 here, 1 below) make a missing extra fail the check.
		assertEquals(0, start.getIntExtra("registrationType", -1));
		// The timestamp must be a whole second, so its remainder by 1000 is 0.
		assertEquals(0, start.getLongExtra("startTimestamp", 1) % 1000);
		assertEquals(true, MainActivity.registrationActive);
	}

	@Test
	public void startFromChosenTimeShowsTheDateFieldsInThePanel() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Device setup runs with fine location granted and a device name saved.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main.getSharedPreferences("SETTINGS", 4).edit().putString("name", "Truck").commit();
		main.findViewById(R.id.deviceSetupButton).performClick();
		main.getFragmentManager().executePendingTransactions();
		ChoiceDialog choice = (ChoiceDialog) main.getFragmentManager().findFragmentByTag("Dialog");
		assertNotNull(choice);

		// Item 1 picks a start from a chosen time: registration type 1, with the panel opened and
		// the date fields shown.
		shadowOf((AlertDialog) choice.getDialog()).clickOnItem(1);
		assertEquals(1, main.registrationType);
		assertEquals(View.VISIBLE, main.inputsPanel.getVisibility());
		assertEquals(View.VISIBLE, main.startDateInput.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.disconnectButton).getVisibility());

		main.findViewById(R.id.connectButton).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		// The callback month 11 shows as 12 in the date field, while startMonth keeps 11.
		main.datePicker.getOnDateSetListener().onDateSet(main.datePicker, 2026, 11, 24);
		main.findViewById(R.id.disconnectButton).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(main.timePicker.isAdded());
		// Hour 7 and minute 5 show zero-padded as "07:05".
		main.timePicker.getOnTimeSetListener().onTimeSet(main.timePicker, 7, 5, 0);
		assertEquals("2026-12-24", main.startDateInput.getText().toString());
		assertEquals("07:05", main.startTimeInput.getText().toString());
		assertEquals(11, main.startMonth);
	}

	@Test
	public void newVersionShowsTheUpdateDialog() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Sent through LocalBroadcastManager, so only receivers in this process see it.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("EVENT_NEW_VERSION").putExtra("version", "9.0.0"));
		ShadowLooper.idleMainLooper();
		main.getFragmentManager().executePendingTransactions();
		MessageAskDialog dialog = (MessageAskDialog) main.getFragmentManager().findFragmentByTag("MessageAskDialog");
		assertNotNull(dialog);

		AlertDialog alert = (AlertDialog) dialog.getDialog();
		assertEquals(main.getString(R.string.dialogButtonOk), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Pressing OK should start a VIEW intent whose address carries the APK name built from
		// version 9.0.0; the loop skips any other started activities.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent view;
		do {
			view = shadowOf(main).getNextStartedActivity();
		} while (view != null && !Intent.ACTION_VIEW.equals(view.getAction()));
		assertNotNull(view);
		assertEquals("https://updates.example/get/Trans-Logger-9.0.0.apk", view.getDataString());
	}

	@Test
	public void readingPastTheLimitRaisesTheAlarm() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.registrationActive = true;
		startRide();

		logger.subType = 2; // thermometer + door
		logger.sensorFlags = 0x100; // the door open too long
		logger.sendLive(30f); // the high limit is 20°C
		// Passes once the service's SoundPool has played the alarm sound.
		ServiceJobsTest.waitFor(() -> shadowOf(service.soundPool).wasResourcePlayed(R.raw.alarm));
		// The first clock turns yellow with a darker month strip, and the service brings
		// MainActivity to the front.
		assertEquals(main.getResources().getColor(R.color.Yellow), ((ColorDrawable) main.clocks[0].getBackground()).getColor());
		assertEquals(main.getResources().getColor(R.color.DarkYellow), ((ColorDrawable) main.clocks[0].monthView.getBackground()).getColor());
		Intent front;
		do front = shadowOf(service).getNextStartedActivity(); while (front != null && !MainActivity.class.getName().equals(front.getComponent().getClassName()));
		assertNotNull(front);
	}

	@Test
	public void statusCommandRestoresTheMainScreen() throws Exception {
		startRide();
		logger.sendLive(21.5f);
		// Passes once the service has taken in a reading from device 4321.
		ServiceJobsTest.waitFor(() -> service.devices.containsKey("4321"));

		// the screen opens again while the ride runs and asks the service for its state
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent status;
		do status = shadowOf(main).getNextStartedService(); while (status != null && !"status".equals(status.getStringExtra("command")));
		// The status request is handed to the service by hand, since Robolectric only records the
		// start. Idling then delivers the service's reply to the screen.
		service.onStartCommand(status, 0, 2);
		ShadowLooper.idleMainLooper();
		assertTrue(MainActivity.registrationActive);
		// The clock shows the last reading, 21.5, as "21.5°C", and the button now offers to stop.
		assertEquals("21.5°C", main.clocks[0].hoursView.getText().toString());
		assertEquals(main.getString(R.string.registerStop), main.registerButton.getText().toString());
	}

	@Test
	public void lbxResultShowsInTheIconAndStatusScreen() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// lbxIp points at loopback, and the connection flags are reset so the wait below can only
		// pass on a fresh connection.
		main.getSharedPreferences("SETTINGS", 4).edit().putString("lbxIp", "127.0.0.1").commit();
		MainActivity.registrationActive = true;
		MainActivity.lbxConnected = false;
		MainActivity.internetUnavailable = false;
		lbx = new LbxServerStandIn(ServiceJobsTest.freePort());
		// The service gets the LBX server's port as a string.
		service = ServiceJobsTest.startService(ServiceJobsTest.freePort(), "" + lbx.port(), 4);

		ServiceJobsTest.waitFor(() -> MainActivity.lbxConnected);
		// A connected LBX tints the icon pure green with SRC_ATOP, and a new StatusActivity shows
		// status_message_connected.
		assertEquals(new PorterDuffColorFilter(Color.rgb(0, 255, 0), PorterDuff.Mode.SRC_ATOP), main.lbxStatusIcon.getColorFilter());
		StatusActivity screen = Robolectric.buildActivity(StatusActivity.class).setup().get();
		assertEquals(main.getString(R.string.status_message_connected), screen.statusText.getText().toString());
	}

	@Test
	public void rideTimerAndGaugeRun() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WifiLoggerStandIn device = new WifiLoggerStandIn(false, 4321, 1);
		device.wakeSeconds = 4;
		ArrayList<LBData> datas = new ArrayList<>();
		datas.add(LBData.decodeData(0, device.liveFrame(21.5f)));
		device.close();
		LBTrack ride = new LBTrack();
		// The ride started four minutes before the status broadcast.
		ride.startTime = System.currentTimeMillis() - 4 * 60000L;
		main.sendBroadcast(new Intent("event-data-trans").putExtra("command", "status").putExtra("isRegistrationActive", true)
				.putExtra("track", ride).putParcelableArrayListExtra("datas", datas));
		ShadowLooper.idleMainLooper();

		// A real sleep is needed because the timer tick compares System.currentTimeMillis() with
		// the start time. 240 s formats as 0:04:00 (240/3600=0, 240/60%60=4, 240%60=0), so the
		// prefix "0:04:0" also allows up to nine more seconds.
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertTrue(main.statusText.getText().toString().startsWith("0:04:0"));
		ClockView gauge = main.clocks[0].clockView;
		assertTrue(gauge.running);
		// The gauge must be running and partly filled, strictly between 0.2 and 1.
		assertTrue(gauge.primaryProgress > 0.2f && gauge.primaryProgress < 1f);
	}

	@Test
	public void promptsOpenTheSystemScreens() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The write-settings app op is set to errored, so checkWriteSettings shows its dialog.
		shadowOf((AppOpsManager) main.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ERRORED);
		main.checkWriteSettings();
		main.getFragmentManager().executePendingTransactions();
		((AlertDialog) main.writeSettingsDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After confirming, the loop skips other started activities until the system
		// write-settings page appears.
		ShadowLooper.idleMainLooper();
		Intent next;
		do next = shadowOf(main).getNextStartedActivity(); while (next != null && !Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(next.getAction()));
		// The page opened is the one for this package.
		assertEquals("package:" + main.getPackageName(), next.getDataString());

		main.requestLocationPermission();
		main.getFragmentManager().executePendingTransactions();
		DialogFragment ask = (DialogFragment) main.getFragmentManager().findFragmentByTag("DialogLocationPermission");
		((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming the location dialog requests ACCESS_FINE_LOCATION with request code 2.
		assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
	}
}
