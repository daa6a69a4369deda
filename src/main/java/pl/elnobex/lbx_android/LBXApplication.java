/*
 * Runs app-wide setup and a periodic check for a newer app version. attachBaseContext starts crash
 * reporting first, and onCreate registers this object for activity lifecycle callbacks, parses the
 * app's own version into the shared static appVersion, creates a notification channel on Android O
 * and later, and fixes the log folder and file for MMLogManager. Each time MainActivity resumes
 * with a network connection, and at least five minutes after the last attempt, VersionCheckTask
 * downloads one line of text off the main thread. It compares that line with appVersion on the
 * main thread and, if the download is newer, logs it and sends a local "EVENT_NEW_VERSION"
 * broadcast carrying the version string.
 */
package pl.elnobex.lbx_android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraDialog;
import org.acra.annotation.AcraHttpSender;
import org.acra.sender.HttpSender;

import pl.elnobex.lbx_android.activity.MainActivity;

import pl.elnobex.lbx_android.common.MMLogManager;
import unnamed.DeviceUtils;

import unnamed.AppBuildConfig;

@AcraCore(buildConfigClass = AppBuildConfig.class,
        reportContent = {ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.STACK_TRACE})
@AcraHttpSender(uri = "https://tools.devstudio.example/api/v/1/android/9/crash.json?name=example.devstudio",
        httpMethod = HttpSender.Method.POST)
@AcraDialog(resText = R.string.acra_dialog_text, resCommentPrompt = R.string.acra_dialog_comment_prompt)
public class LBXApplication extends Application implements Application.ActivityLifecycleCallbacks
{
	// Holds major, minor and patch; it stays all zeros until onCreate parses the build version.
	public static int appVersion[] = new int[3];

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle)
	{

	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{

	}

	@Override
	public void onActivityPaused(Activity activity)
	{

	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		// Only resuming the main screen triggers a check, so other activities never start a
		// download.
		if (activity instanceof MainActivity)
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
			if (connectivityManager != null)
			{
				NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
				boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
				if (isConnected)
				{
					SharedPreferences sp = getSharedPreferences("appVersion", MODE_PRIVATE);
					long lastVersionTime = sp.getLong("lastCheckTimestamp", 0L);
					// 5 × 60000 ms is five minutes. The timestamp is saved before the task runs,
					// so a failed download also waits the full interval.
					if (System.currentTimeMillis() - lastVersionTime >= 5 * 60000)
					{
						sp.edit().putLong("lastCheckTimestamp", System.currentTimeMillis()).apply();
						new VersionCheckTask().execute();
					}
				}
			}
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
	{

	}

	@Override
	public void onActivityStarted(Activity activity)
	{

	}

	@Override
	public void onActivityStopped(Activity activity)
	{

	}

	// Text from the first 'b' onward is cut off, and the rest is split on dots. "2.5.1b3" gives
	// [2, 5, 1]. A part that is missing or not a number stays 0, so "2.x" gives [2, 0, 0]. A 'b'
	// at position 0 counts as no suffix.
	public final int[] parseVersion(String versionString)
	{
		int[] result = new int[3];
		int suffixPos = versionString.indexOf('b');
		if (suffixPos <= 0) suffixPos = versionString.length();

		versionString = versionString.substring(0, suffixPos);
		String[] versionParts = versionString.split("\\.");
		try
		{
			result[0] = versionParts.length > 0 ? Integer.parseInt(versionParts[0]) : 0;
		}
		catch (Exception e)
		{
		}
		try
		{
			result[1] = versionParts.length > 1 ? Integer.parseInt(versionParts[1]) : 0;
		}
		catch (Exception e)
		{
		}
		try
		{
			result[2] = versionParts.length > 2 ? Integer.parseInt(versionParts[2]) : 0;
		}
		catch (Exception e)
		{
		}
		return result;
	}

	@Override
	public void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);

		// Crash reporting is started here, before onCreate, so failures during the rest of startup
		// can also be reported.
		ACRA.init(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		registerActivityLifecycleCallbacks(this);
		appVersion = parseVersion(AppBuildConfig.VERSION_NAME);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.app_name);
			NotificationManager notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
			// The channel id "general" is the id notifications must use to appear in this channel.
			NotificationChannel mChannel = new NotificationChannel("general", name, NotificationManager.IMPORTANCE_HIGH);
			if (notificationManager != null)
				notificationManager.createNotificationChannel(mChannel);
		}

		Context applicationContext = getApplicationContext();
		MMLogManager.setTimeFormatters();
		try
		{
			MMLogManager.mainDir = new File(applicationContext.getFilesDir(), "Logs");

			// mkdir creates only the Logs folder itself, which is enough because getFilesDir is
			// its parent.
			if (!MMLogManager.mainDir.exists()) MMLogManager.mainDir.mkdir();

			// The log file name is fixed once at startup from MMLogManager.timeFormatter.
			String filename = "log_" + MMLogManager.timeFormatter.format(new Date()) + ".log";
			MMLogManager.logFile = new File(MMLogManager.mainDir, filename);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public class VersionCheckTask extends AsyncTask
	{
		@Nullable
		@Override
		public String doInBackground(Object[] params)
		{
			URL versionUrl;
			String response = null;
			try
			{
				versionUrl = new URL("http://www.vendor.example/po/get/version-trans-logger.txt");
				URLConnection urlConnection = versionUrl.openConnection();
				// The reader, and the connection's stream with it, close on a failed read too.
				try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())))
				{
					// Only the first line of the response is used as the version string; an empty
					// body gives null and no comparison.
					response = bufferedReader.readLine();
					bufferedReader.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return response;
		}

		@Override
		public void onPostExecute(@Nullable Object o)
		{
			String version = (String)o;
			super.onPostExecute(version);
			if (version != null)
			{
				int[] latest = parseVersion(version);
				// Major, then minor, then patch decide which version is newer.
				if ((latest[0] > appVersion[0]) || (latest[0] == appVersion[0] && ((latest[1] > appVersion[1]) || (latest[1] == appVersion[1] && latest[2] > appVersion[2]))))
				{
					// The two log texts differ only by whether the install is recognised as coming
					// from Google Play.
					if (DeviceUtils.isGooglePlay(getApplicationContext()))
						MMLogManager.writeLog("Google Play version " + version);
					else MMLogManager.writeLog("Version " + version);
					Intent intent = new Intent("EVENT_NEW_VERSION");
					intent.putExtra("version", version);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
				}
			}
		}
	}

}
