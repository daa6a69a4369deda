package pl.elnobex.lbx_android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.barcode.Scanner;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import pl.elnobex.lbx_android.common.Utils;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.model.License;
import pl.elnobex.lbx_android.view.DigitalClock;
import pl.label.trans_logger.R;
import unnamed.PrefsSyncMode;
import unnamed.SettingsCipher;

/**
 * Version B screens Start, Main, Login, Contact, Extras, Scan, NFC, UHF and Status. The licence
 * decoder answers as its stand-in does: every key decodes to "error".
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = BScreensOneTest.RefusingLicense.class)
public class BScreensOneTest {

	@Implements(License.class)
	public static class RefusingLicense {
		@Implementation
		public byte[] stringFromJNI(String key) {
			return "error".getBytes(StandardCharsets.US_ASCII);
		}
	}

	@After
	public void reset() {
		MainActivity.measuring = false;
		MainActivity.sharedBuffer.clear();
	}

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

	@Test
	public void startImportsSettingsFileThenOpensMain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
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

		SharedPreferences prefs = Utils.getSharedSettings(app);
		assertEquals(1, prefs.getInt("mode", 0));
		assertEquals(7, prefs.getInt("l", 0));
		assertEquals("lorry", prefs.getString("ssid", null));
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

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

	@Test
	public void loginRefusesKeyAndStays() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.editTextKey)).setText("ABCDEF");
		login.findViewById(R.id.buttonConfirm).performClick();
		assertEquals(login.getString(R.string.incorrect_license_key), ShadowToast.getTextOfLatestToast());
		assertFalse(License.getPreferences(login).contains("key"));
		login.finish();
		assertFalse(login.isFinishing());
	}

	@Test
	public void mainUnderRefusedLicenceOpensLogin() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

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
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ActivityController<NfcTagActivity> controller = Robolectric.buildActivity(NfcTagActivity.class).setup();
		Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
		NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "pallet 12"));
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
		controller.newIntent(intent);
		assertEquals("1. pallet 12\n", ((TextView) controller.get().findViewById(R.id.textViewNFCData)).getText().toString());
	}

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
		assertEquals(String.format("%.1f\u00B0C", 21.5f), tile.hoursView.getText().toString());
		assertEquals("T1: Fridge, Nr 17", tile.titleView.getText().toString());
		assertEquals(main.getString(R.string.stop), ((Button) main.findViewById(R.id.buttonStart)).getText().toString());
		assertEquals(17, MainActivity.sharedBuffer.get(0).deviceId);
		controller.pause();
	}
}
