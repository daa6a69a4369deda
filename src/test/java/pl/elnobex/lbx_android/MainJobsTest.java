package pl.elnobex.lbx_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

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
import java.util.concurrent.TimeUnit;

import pl.elnobex.lbx_android.activity.LoginActivity;
import pl.elnobex.lbx_android.activity.MainActivity;
import pl.elnobex.lbx_android.dialog.ChoiceDialog;
import pl.elnobex.lbx_android.dialog.MessageAskDialog;
import pl.elnobex.lbx_android.dialog.MessageDialog;
import pl.elnobex.lbx_android.model.License;

/**
 * Jobs of the main screen. The licence decoder answers as its stand-in (stubs/libauth) does, so
 * every start also opens LoginActivity; the screen itself still runs behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = MainJobsTest.RefusingLicense.class)
public class MainJobsTest {

	@Implements(License.class)
	public static class RefusingLicense {
		@Implementation
		public byte[] stringFromJNI(String key) {
			return "error".getBytes(StandardCharsets.US_ASCII);
		}
	}

	private MainActivity main;

	@After
	public void stop() {
		if (main != null) main.running = false;
		MainActivity.registrationActive = false;
	}

	/** Main screen with the input panel opened by the register button. */
	private MainActivity openPanel() {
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
		main.findViewById(R.id.saveSettingButton).performClick();
	}

	@Test
	public void registerOpensTheInputPanel() {
		openPanel();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, main.inputsPanel.getVisibility());
		assertEquals(1f, main.inputsPanel.getAlpha(), 0.01f);
	}

	@Test
	public void failedLicenceCheckOpensLogin() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void emptyIdsAskToFillInTheData() {
		openPanel();
		fill("", "7", "-20", "20", "1");
		assertEquals(main.getString(R.string.alert_fill_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lowLimitBelowMinusHundredIsRefused() {
		openPanel();
		fill("1", "7", "-150", "20", "1");
		main.getFragmentManager().executePendingTransactions();
		MessageDialog dialog = (MessageDialog) main.getFragmentManager().findFragmentByTag("Dialog");
		assertNotNull(dialog);
		assertEquals(main.getString(R.string.error_temperatur_value_l, -100), dialog.message);
		assertEquals(View.VISIBLE, main.inputsPanel.getVisibility());
	}

	@Test
	public void emptyLimitIsMarkedRequired() {
		openPanel();
		fill("1", "7", "", "20", "1");
		assertEquals(main.getString(R.string.fieldRequired), main.alarmLowInput.getError().toString());
	}

	@Test
	public void saveStartsTheServiceWithTheInputs() {
		openPanel();
		main.getSharedPreferences("license", 4).edit().putString("systemId", "12-34").commit();
		fill(" 1 ", "7", "-5", "8", "3");
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

		Intent start;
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
		assertEquals(0, start.getIntExtra("registrationType", -1));
		assertEquals(0, start.getLongExtra("startTimestamp", 1) % 1000);
		assertEquals(true, MainActivity.registrationActive);
	}

	@Test
	public void startFromChosenTimeShowsTheDateFieldsInThePanel() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		main.getSharedPreferences("SETTINGS", 4).edit().putString("name", "Truck").commit();
		main.findViewById(R.id.deviceSetupButton).performClick();
		main.getFragmentManager().executePendingTransactions();
		ChoiceDialog choice = (ChoiceDialog) main.getFragmentManager().findFragmentByTag("Dialog");
		assertNotNull(choice);

		shadowOf((AlertDialog) choice.getDialog()).clickOnItem(1);
		assertEquals(1, main.spareCounter);
		assertEquals(View.VISIBLE, main.inputsPanel.getVisibility());
		assertEquals(View.VISIBLE, main.pinInput.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.disconnectButton).getVisibility());
	}

	@Test
	public void newVersionShowsTheUpdateDialog() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("EVENT_NEW_VERSION").putExtra("version", "9.0.0"));
		ShadowLooper.idleMainLooper();
		main.getFragmentManager().executePendingTransactions();
		MessageAskDialog dialog = (MessageAskDialog) main.getFragmentManager().findFragmentByTag("MessageAskDialog");
		assertNotNull(dialog);

		AlertDialog alert = (AlertDialog) dialog.getDialog();
		assertEquals(main.getString(R.string.dialogButtonOk), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent view;
		do {
			view = shadowOf(main).getNextStartedActivity();
		} while (view != null && !Intent.ACTION_VIEW.equals(view.getAction()));
		assertNotNull(view);
		assertEquals("http://updates.example/get/Trans-Logger-9.0.0.apk", view.getDataString());
	}
}
