package pl.elnobex.lbx_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.acra.dialog.CrashReportDialog;
import org.acra.sender.JobSenderService;
import org.acra.util.ProcessFinisher;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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

	/**
	 * Captured when JUnit creates the instance, which JUnit 4 does once per test, so this holds
	 * the default locale from before the test changed it.
	 */
	private final Locale locale = Locale.getDefault();

	/**
	 * Runs after every test so that a locale switch or a riding flag set in one test cannot leak
	 * into the next, since both are process-wide statics.
	 */
	@After
	public void restore() {
		Locale.setDefault(locale);
		MainActivity.registrationActive = false;
	}

	/**
	 * Robolectric creates the application before the test body runs, so the channel, looked up by
	 * its id general, and the log directory already exist here.
	 */
	@Test
	public void applicationCreatesChannelAndLogFile() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("general");
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
		assertEquals(app.getString(R.string.app_name), channel.getName().toString());
		assertTrue(MMLogManager.mainDir.isDirectory());
		assertEquals(MMLogManager.mainDir, MMLogManager.logFile.getParentFile());
		// A line is written first because the name and size checks below concern the file that
		// receives log output; the name must be log_ followed by a four-digit year, a two-digit
		// month and a two-digit day.
		MMLogManager.writeLog("hello");
		assertTrue(MMLogManager.logFile.getName().matches("log_\\d{4}-\\d{2}-\\d{2}\\.log"));
		assertTrue(MMLogManager.logFile.length() > 0);
	}

	/**
	 * onPostExecute is called directly with three candidates against the app's own version 1.3.23:
	 * 1.2.30 is older and 1.3.23b4 shares the current number with a suffix, so only 1.3.24 is
	 * broadcast as EVENT_NEW_VERSION.
	 */
	@Test
	public void versionCheckAnnouncesOnlyNewerVersions() {
		LBXApplication app = (LBXApplication) RuntimeEnvironment.getApplication();
		List<String> announced = new ArrayList<>();
		// Collects the version extra of every broadcast, so a count of one also proves that the
		// two older candidates sent nothing.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				announced.add(intent.getStringExtra("version"));
			}
		}, new IntentFilter("EVENT_NEW_VERSION"));
		app.new VersionCheckTask().onPostExecute("1.2.30");
		app.new VersionCheckTask().onPostExecute("1.3.23b4");
		app.new VersionCheckTask().onPostExecute("1.3.24");
		// LocalBroadcastManager hands broadcasts to receivers through the main looper, so the
		// queue is drained before the list is read.
		ShadowLooper.idleMainLooper();
		assertEquals(1, announced.size());
		assertEquals("1.3.24", announced.get(0));
	}

	/**
	 * doInBackground runs on the test thread instead of a worker; the handler answers with two
	 * lines, and the task must return only the first one, 1.3.24.
	 */
	@Test
	public void versionCheckReadsTheVendorsVersionFile() throws Exception {
		// The hosts file of the test run points the vendor host at this machine.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/po/get/version-trans-logger.txt", exchange -> {
			byte[] body = "1.3.24\nnotes".getBytes(StandardCharsets.US_ASCII);
			// Passing the exact body length makes the server send a fixed-length response rather
			// than a chunked one.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			LBXApplication app = (LBXApplication) RuntimeEnvironment.getApplication();
			assertEquals("1.3.24", app.new VersionCheckTask().doInBackground(null));
		} finally {
			// Stopping with no delay inside finally frees port 80 even when the assertion fails.
			server.stop(0);
		}
	}

	/**
	 * The splash screen starts nothing at once; after 1500 ms of looper time it starts
	 * StartActivity and finishes itself.
	 */
	@Test
	public void splashOpensStartWhichShowsVersion() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNull(shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// StartActivity is built from the intent the splash screen sent, so the screen under test
		// is the one reached by that hand-over.
		StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
		String built = ((TextView) start.findViewById(R.id.textViewBuilt)).getText().toString();
		// The label must read version 1.3.23 followed by a build time in parentheses, and the day
		// part accepts either of two adjacent values.
		assertTrue(built, built.matches("1\\.3\\.23 \\(2021-04-0[78] \\d\\d:\\d\\d\\)"));
	}

	/**
	 * The help file name depends on the default locale: Polish gets instruction.html, while under
	 * the UK locale info gets the -en variant and privacy stays privacy.html.
	 */
	@Test
	public void startOpensHelpPagesForLocale() {
		Locale.setDefault(new Locale("pl", "PL"));
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.onClickInstruction(null);
		Intent help = shadowOf(start).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("instruction.html", help.getStringExtra("file"));
		assertEquals(start.getString(R.string.text_instruction), help.getStringExtra("title"));

		// Changed after the activity is built, which works only because the locale is read each
		// time a button is clicked.
		Locale.setDefault(Locale.UK);
		start.onClickInfo(null);
		assertEquals("info-en.html", shadowOf(start).getNextStartedActivity().getStringExtra("file"));
		start.onClickPrivacy(null);
		help = shadowOf(start).getNextStartedActivity();
		assertEquals("privacy.html", help.getStringExtra("file"));
		assertEquals(start.getString(R.string.text_privacy_policy), help.getStringExtra("title"));
	}

	/**
	 * While a ride is registered, close first shows a MessageDialog tagged Dialog and finishes
	 * only after the positive button; with no ride it finishes at once and shows nothing.
	 */
	@Test
	public void closeAsksWhileRidingAndStopsOnlyWithLicence() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		MainActivity.registrationActive = true;
		start.onClickClose(null);
		// The dialog is a fragment added through a transaction, so pending transactions are run
		// before looking it up by tag.
		start.getFragmentManager().executePendingTransactions();
		MessageDialog ask = (MessageDialog) start.getFragmentManager().findFragmentByTag("Dialog");
		assertNotNull(ask);
		assertFalse(start.isFinishing());
		((android.app.AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Work triggered by the click may be posted to the main looper, so the looper is drained
		// before checking that the screen is finishing.
		ShadowLooper.idleMainLooper();
		assertTrue(start.isFinishing());
		// The refused licence keeps the stop command from the service.
		assertNull(shadowOf(start).getNextStartedService());

		StartActivity idle = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The flag is set after building because StartActivity reads it only when close is
		// clicked.
		MainActivity.registrationActive = false;
		idle.onClickClose(null);
		assertTrue(idle.isFinishing());
		assertNull(idle.getFragmentManager().findFragmentByTag("Dialog"));
		assertNull(shadowOf(idle).getNextStartedService());
	}

	/**
	 * Registering the activity in the shadow PackageManager makes the vendor's protected-apps
	 * screen resolvable, and that is what makes StartActivity show its prompt during setup.
	 */
	@Test
	public void protectedAppsPromptOpensHuaweiScreenOnce() {
		Context app = RuntimeEnvironment.getApplication();
		Intent protect = new Intent().setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
		ResolveInfo info = new ResolveInfo();
		// The shadow returns this ResolveInfo, with isDefault set and activityInfo filled in, for
		// the matching explicit intent.
		info.isDefault = true;
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.huawei.systemmanager";
		info.activityInfo.name = "com.huawei.systemmanager.optimize.process.ProtectActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(protect, info);

		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// The positive button opens that screen and stores skipProtectedAppsMessage as true in the
		// ProtectedApps preferences.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("com.huawei.systemmanager", shadowOf(start).getNextStartedActivity().getComponent().getPackageName());
		assertTrue(app.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE).getBoolean("skipProtectedAppsMessage", false));
	}

	/**
	 * Start leads to MainActivity and contact leads to ContactActivity; each intent is taken off
	 * the shadow queue as soon as it is checked.
	 */
	@Test
	public void startOpensMainAndContact() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.onClickStart(null);
		assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		start.onClickContact(null);
		assertEquals(ContactActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}


	/**
	 * Replaces ProcessFinisher so that ACRA's crash handling finishes inside the test JVM; the
	 * static flag lets the test see that the kill step was reached.
	 */
	@Implements(ProcessFinisher.class)
	public static class SurvivingProcessFinisher {
		static boolean killed;

		// ACRA ends the crashed process here; the test run goes on.
		@Implementation
		protected void killProcessAndExit() {
			killed = true;
		}
	}

	/**
	 * Runs a crash through ACRA end to end: five clicks on one help text throw, the default
	 * handler records the report, the user confirms it, and the scheduled job posts it over HTTPS
	 * to a local server. ConscryptMode OFF keeps the JVM's own TLS provider, which reads the trust
	 * store properties set below.
	 */
	@Test
	@Config(shadows = SurvivingProcessFinisher.class)
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void crashTestReportIsPostedToTheEndpoint() throws Exception {
		// The hosts file points the report host at this machine, which serves it with a certificate
		// the test run trusts.
		File keys = new File(RuntimeEnvironment.getApplication().getCacheDir(), "endpoint.p12");
		// keytool from the running JDK writes an RSA key pair with a self-signed certificate into
		// a PKCS12 file in the app cache directory; exit code 0 is required before the file is
		// read.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keys.getPath(), "-storepass", "changeit", "-alias", "endpoint", "-keyalg", "RSA",
				"-dname", "CN=tools.devstudio.example", "-ext", "san=dns:tools.devstudio.example").start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			store.load(in, "changeit".toCharArray());
		}
		// The server's SSLContext gets key managers from that store plus default trust and
		// randomness, which is enough for the server to present the certificate.
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		// The same file also serves as the process-wide trust store, so the client side of the
		// report upload accepts the self-signed certificate; finally clears both properties.
		System.setProperty("javax.net.ssl.trustStore", keys.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

		// Carries one line per request from the server thread to the test thread: method, query
		// string and body, separated by spaces.
		BlockingQueue<String> posts = new LinkedBlockingQueue<>();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/api/v/1/android/9/crash.json", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A length of -1 means no response body; the request body was read in full first, so
			// the request is consumed before the reply.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			// Added after the exchange is closed, so by the time the test reads the line the
			// client already has its 200 answer.
			posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + body);
		});
		server.start();
		try {
			ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
			View text = contact.findViewById(R.id.help_text_4);
			// Four clicks are harmless, and the fifth throws an AssertionError with the message
			// CRASH TEST, which the catch below checks.
			for (int i = 0; i < 4; i++) text.performClick();
			try {
				text.performClick();
				fail();
			} catch (AssertionError crash) {
				assertEquals("CRASH TEST", crash.getMessage());
				// What the runtime does with an exception that leaves the main thread.
				Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			}
			// ACRA's handler finishes the activity and calls the shadowed killProcessAndExit
			// instead of ending the JVM.
			assertTrue(contact.isFinishing());
			assertTrue(SurvivingProcessFinisher.killed);

			// ACRA asks the user first; OK schedules the sending job.
			Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Robolectric.buildActivity(CrashReportDialog.class, ask).setup();
			((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The positive click may post its work, so the looper is drained before looking for
			// the job.
			ShadowLooper.idleMainLooper();
			JobScheduler jobs = (JobScheduler) contact.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			// Scheduling can happen off the main thread, so this polls up to 100 times at 100 ms,
			// about ten seconds, until a job is pending.
			for (int i = 0; i < 100 && jobs.getAllPendingJobs().isEmpty(); i++) Thread.sleep(100);
			JobInfo job = jobs.getAllPendingJobs().get(0);
			// The scheduler does not run the job here; JobSenderService is set up by hand and
			// given parameters built from the pending job's id and extras.
			JobSenderService sender = Robolectric.setupService(JobSenderService.class);
			sender.onStartJob(new JobParameters(null, "", job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));

			// Waits up to 30 seconds for the server thread to record the upload; a null result
			// means nothing arrived.
			String post = posts.poll(30, TimeUnit.SECONDS);
			assertNotNull(post);
			// The request must be a POST with the expected query, and its JSON body must open with
			// version 1.3.23 and hold the stack trace of the thrown error.
			assertTrue(post, post.startsWith("POST name=example.devstudio {\"APP_VERSION_NAME\":\"1.3.23\""));
			assertTrue(post, post.contains("\"STACK_TRACE\":\"java.lang.AssertionError: CRASH TEST"));
			// The job finishes asynchronously after the upload, so this polls for up to about ten
			// seconds; no reschedule means the sender treated the send as done.
			for (int i = 0; i < 100 && !shadowOf(sender).getIsJobFinished(); i++) Thread.sleep(100);
			assertFalse(shadowOf(sender).getIsRescheduleNeeded());
		} finally {
			// Both trust store properties are cleared so that later tests in the same JVM do not
			// load this temporary store.
			server.stop(0);
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

}
