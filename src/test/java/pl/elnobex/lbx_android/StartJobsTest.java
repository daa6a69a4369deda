package pl.elnobex.lbx_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pl.elnobex.lbx_android.activities.HelpActivity;
import pl.elnobex.lbx_android.activity.ContactActivity;
import pl.elnobex.lbx_android.activity.MainActivity;
import pl.elnobex.lbx_android.activity.SplashActivity;
import pl.elnobex.lbx_android.activity.StartActivity;
import pl.elnobex.lbx_android.common.MMLogManager;
import pl.elnobex.lbx_android.dialog.MessageDialog;
import pl.elnobex.lbx_android.model.License;

/**
 * Jobs of the application, splash and start screens. The licence decoder
 * answers as its stand-in (stubs/libauth) does: every key decodes to "error".
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = RefusingLicense.class)
public class StartJobsTest {

	private final Locale locale = Locale.getDefault();

	@After
	public void restore() {
		Locale.setDefault(locale);
		MainActivity.registrationActive = false;
	}

	@Test
	public void applicationCreatesChannelAndLogFile() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("general");
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
		assertEquals(app.getString(R.string.app_name), channel.getName().toString());
		assertTrue(MMLogManager.mainDir.isDirectory());
		assertEquals(MMLogManager.mainDir, MMLogManager.logFile.getParentFile());
		MMLogManager.writeLog("hello");
		assertTrue(MMLogManager.logFile.getName().matches("log_\\d{4}-\\d{2}-\\d{2}\\.log"));
		assertTrue(MMLogManager.logFile.length() > 0);
	}

	@Test
	public void versionCheckAnnouncesOnlyNewerVersions() {
		LBXApplication app = (LBXApplication) RuntimeEnvironment.getApplication();
		List<String> announced = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				announced.add(intent.getStringExtra("version"));
			}
		}, new IntentFilter("EVENT_NEW_VERSION"));
		app.new VersionCheckTask().onPostExecute("1.2.30");
		app.new VersionCheckTask().onPostExecute("1.3.23b4");
		app.new VersionCheckTask().onPostExecute("1.3.24");
		ShadowLooper.idleMainLooper();
		assertEquals(1, announced.size());
		assertEquals("1.3.24", announced.get(0));
	}

	@Test
	public void versionCheckReadsTheVendorsVersionFile() throws Exception {
		// The hosts file of the test run points the vendor host at this machine.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/po/get/version-trans-logger.txt", exchange -> {
			byte[] body = "1.3.24\nnotes".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			LBXApplication app = (LBXApplication) RuntimeEnvironment.getApplication();
			assertEquals("1.3.24", app.new VersionCheckTask().doInBackground(null));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void splashOpensStartWhichShowsVersion() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNull(shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
		String built = ((TextView) start.findViewById(R.id.textViewBuilt)).getText().toString();
		assertTrue(built, built.matches("1\\.3\\.23 \\(2021-04-0[78] \\d\\d:\\d\\d\\)"));
	}

	@Test
	public void startOpensHelpPagesForLocale() {
		Locale.setDefault(new Locale("pl", "PL"));
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.onClickInstruction(null);
		Intent help = shadowOf(start).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("instruction.html", help.getStringExtra("file"));
		assertEquals(start.getString(R.string.text_instruction), help.getStringExtra("title"));

		Locale.setDefault(Locale.UK);
		start.onClickInfo(null);
		assertEquals("info-en.html", shadowOf(start).getNextStartedActivity().getStringExtra("file"));
		start.onClickPrivacy(null);
		help = shadowOf(start).getNextStartedActivity();
		assertEquals("privacy.html", help.getStringExtra("file"));
		assertEquals(start.getString(R.string.text_privacy_policy), help.getStringExtra("title"));
	}

	@Test
	public void closeAsksWhileRidingAndStopsOnlyWithLicence() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		MainActivity.registrationActive = true;
		start.onClickClose(null);
		start.getFragmentManager().executePendingTransactions();
		MessageDialog ask = (MessageDialog) start.getFragmentManager().findFragmentByTag("Dialog");
		assertNotNull(ask);
		assertFalse(start.isFinishing());
		((android.app.AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(start.isFinishing());
		// The refused licence keeps the stop command from the service.
		assertNull(shadowOf(start).getNextStartedService());

		StartActivity idle = Robolectric.buildActivity(StartActivity.class).setup().get();
		MainActivity.registrationActive = false;
		idle.onClickClose(null);
		assertTrue(idle.isFinishing());
		assertNull(idle.getFragmentManager().findFragmentByTag("Dialog"));
		assertNull(shadowOf(idle).getNextStartedService());
	}

	@Test
	public void protectedAppsPromptOpensHuaweiScreenOnce() {
		Context app = RuntimeEnvironment.getApplication();
		Intent protect = new Intent().setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
		ResolveInfo info = new ResolveInfo();
		info.isDefault = true;
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.huawei.systemmanager";
		info.activityInfo.name = "com.huawei.systemmanager.optimize.process.ProtectActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(protect, info);

		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("com.huawei.systemmanager", shadowOf(start).getNextStartedActivity().getComponent().getPackageName());
		assertTrue(app.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE).getBoolean("skipProtectedAppsMessage", false));
	}

	@Test
	public void startOpensMainAndContact() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.onClickStart(null);
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		start.onClickContact(null);
		assertEquals(ContactActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

}
