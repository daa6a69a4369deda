/*
 * Runs the main screen of a data logger. Four tiles in a 2x2 grid show the latest readings of up
 * to four devices, or the four channels of one device model, next to status icons for the box
 * link, GPS and door inputs. onCreate builds the tiles, registers the receivers and sends
 * DataService a 'status' command. Service broadcasts reach dataReceiver, which calls updateClock
 * and updates static state (registrationActive, track, recentData, lbxConnected) that other code
 * reads. While registration runs, startTimers drives a once-a-second UI tick and a background
 * reachability check, and onPause, stopTimers and resetRegistrationUi stop them.
 */
package pl.elnobex.lbx_android.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.common.MMLogManager;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.dialog.MessageAskDialog;
import pl.elnobex.lbx_android.dialog.MessageDialog;
import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.model.License;
import pl.elnobex.lbx_android.view.ClockView;
import pl.elnobex.lbx_android.view.DigitalClock;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import unnamed.WriteSettingsCallback;
import unnamed.UpdateCallback;
import unnamed.InputsDialog;
import unnamed.TimerTick;
import unnamed.ReportsButtonListener;
import unnamed.ClockClickListener;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import unnamed.SaveSettingsClickListener;
import unnamed.RegisterListener;
import unnamed.SettingsButtonListener;
import unnamed.PickDateCallback;
import unnamed.PickTimeClickListener;
import unnamed.PickDateClickListener;
import unnamed.PickTimeCallback;
import unnamed.HideInputsClickListener;
import unnamed.StringHelper;
import unnamed.DeviceSetupClickListener;
import unnamed.InfoClickListener;
import unnamed.DialogCallback;

@SuppressLint({"SetTextI18n", "DefaultLocale"})
public class MainActivity extends AppCompatActivity
{
	// Local copy of the service's registration state. It is set by 'status' broadcasts and cleared
	// by stopRegistration, resetRegistrationUi and 'error'. updateClock, the icon updates and
	// toggleInputsPanel all branch on it, and update offers appear only while it is false.
	static public boolean registrationActive;
	// True from onResume to onPause; dataReceiver shows its error dialogs only while it is true.
	static public boolean isForeground;

	/**
	 * Lista przechowująca tylko ostatnie maxElements elementów.
	 */
	public static class BoundedList<E> extends LinkedList<E>
	{
		public int maxElements;

		public BoundedList(int count)
		{
			maxElements = count;
		}

		@Override
		public boolean add(E element)
		{
			// Appends at the tail, then drops from the head (remove() takes the first element)
			// until the size fits. With maxElements 4, a fifth add evicts the oldest entry. With
			// maxElements 0, every added element is removed at once and the list stays empty, yet
			// add still returns true.
			boolean result = super.add(element);
			while (result && size() > maxElements)
				remove();

			return result;
		}
	}

	// Box link state, written by 'status' and 'lbx_status' broadcasts; updateLbxIcon draws true as
	// green and false as yellow.
	public static boolean lbxConnected = true;
	public static long lbxTimestamp;
	// Written by the connectivity thread and read on the UI thread by updateLbxIcon, where true
	// forces the red icon.
	public static boolean internetUnavailable;
	// The last four readings, at most one per deviceId. dataReceiver removes an older entry with
	// the same deviceId before appending, so the list runs from the least to the most recently
	// updated device.
	public static BoundedList<LBData> recentData = new BoundedList<>(4);
	// Current track from the service. updateClock reads its gpsDistance, so it must be set before
	// any tile update; the map menu item opens only when it is non-null.
	public static LBTrack track = null;

	public int deviceMode;
	// Device ids that updateClock treats as archived: a match collapses that tile's month/year
	// indicators unless its deviceType is 2. Null until the first 'status' broadcast.
	public ArrayList<Integer> archivedIds;

	public MessageDialog writeSettingsDialog;
	public Button registerButton;
	public Button reportsButton;
	public Button settingsButton;

	public ProgressDialog waitDialog;
	public ProgressDialog connectProgress;
	public MessageAskDialog updateDialog;

	// Tile i sits at row i/2, column i%2. onCreate fills the array, and code below indexes 0..3
	// with no null checks except in onDestroy.
	public DigitalClock[] clocks = new DigitalClock[4];
	public GridLayout clockGrid;

	public TextView statusText;
	public ImageView firstStatusIcon;
	public ImageView secondStatusIcon;

	public ImageView lbxStatusIcon;
	public ImageView gpsIcon;

	public ImageButton deviceTypeButton;
	public TextView distanceView;
	public DatePickerDialog datePicker;
	public TimePickerDialog timePicker;

	public View locationWarningView;

	public ScrollView inputsPanel;
	public TextInputEditText carIdInput;
	public TextInputEditText trackIdInput;
	public TextInputEditText alarmLowInput;
	public TextInputEditText alarmHighInput;
	public TextInputEditText alarmDoorInput;
	public LinearLayout inputsLayout;
	public LinearLayout extraLayout;
	public LinearLayout alarmsContainer;

	public TextInputEditText startDateInput;
	public TextInputEditText startTimeInput;

	public boolean panelShown = false;

	public TextView licenseTitleView;
	public TextView licenseInfoView;

	public long trackStartTime = 0;

	// Created on the UI thread; resetRegistrationUi and the 'connected' command remove every
	// callback posted to it.
	public Handler handler = new Handler();

	public int registrationType;
	// Start times of each loop's previous pass, used to pace both loops to one pass per second;
	// lastConnCheck holds the time of the last successful reachability check.
	public long lastTimerTick = 0;
	public long lastConnCheck;

	public long lastConnTick = 0;

	public Thread timerThread, connectivityThread;

	// Loop flag shared by both timer threads; stopTimers clears it and each thread leaves its loop
	// at its next check.
	public boolean running = false;

	public int startYear;
	public int startMonth;
	public int startDay;
	public int startHour;
	public int startMinute;
	// Tile timestamps use a two-digit year, then month, day, hour and minute, formatted in the
	// device locale.
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm", Locale.getDefault());

	public BroadcastReceiver gpsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// Fired by the local 'gps' broadcast; any exception from the icon refresh is
				// caught and dropped.
				updateGpsIcon();
			}
			catch(Exception e)
			{
			}
		}
	};

	public BroadcastReceiver closeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Goes through the overridden finish(), so while the inputs panel is visible this
			// broadcast only hides the panel and the activity stays open.
			finish();
		}
	};

	public View.OnClickListener clockClickListener = new ClockClickListener(this);

	public final void updateRegisterButton()
	{
		registerButton.setAlpha(1);
		if(registrationActive)
		{
			registerButton.setText(getString(R.string.registerStop));
			registerButton.setBackgroundResource(R.drawable.button_red);

			// Once registration is on, tiles still showing the generic searching text switch to
			// the variant for the current orientation.
			resetSearchingClocks();
		}
		else
		{
			registerButton.setText(getString(R.string.registerStart));
			registerButton.setBackgroundResource(R.drawable.button_green);

			// The status line shows the searching text on one line by replacing its line breaks
			// with spaces.
			statusText.setText(getString(R.string.searchingData).replace("\n", " "));
		}
	}

	public final void resetSearchingClocks()
	{
		for(int a = 0; a < 4; a++)
		{
			DigitalClock clock = clocks[a];

			// Only tiles whose text equals the generic searchingData string, as set by
			// resetClock(index, true), are changed. Tiles showing readings or the short/long
			// variant keep their text, and onConfigurationChanged later swaps between the short
			// and long variants.
			if(clock.minutesView.getText().toString().compareTo(getString(R.string.searchingData)) == 0)
			{
				clock.hoursView.setText("");
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					clock.minutesView.setText(getString(R.string.searchingDataShort));
				else
					clock.minutesView.setText(getString(R.string.searchingDataLong));
			}
		}
	}

	public final void updateLbxIcon()
	{
		String lbxIp = getSharedPreferences("SETTINGS", MODE_MULTI_PROCESS).getString("lbxIp", null);
		// Colour order: white when not registering or when no 'lbxIp' is stored (null or empty).
		// Otherwise green if connected and yellow if not, with red overriding both when the
		// connectivity thread flagged the internet as unreachable or DeviceUtils.isOnline reports
		// offline.
		if(registrationActive && lbxIp != null && lbxIp.compareTo("") != 0)
		{
			if(lbxConnected)
				lbxStatusIcon.setColorFilter(Color.rgb(0, 255, 0));
			else
				lbxStatusIcon.setColorFilter(Color.rgb(255, 255, 0));

			if(internetUnavailable || !DeviceUtils.isOnline(this))
				lbxStatusIcon.setColorFilter(Color.rgb(255, 0, 0));
		}
		else
			lbxStatusIcon.setColorFilter(Color.rgb(255, 255, 255));
	}

	public BroadcastReceiver dataReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every service message carries a 'command' extra. Intents without one are ignored,
			// and unknown commands match no case.
			String command = intent.getStringExtra("command");
			if(command == null)
				return;
			switch(command)
			{
				case "connectionError" ->
				{
					// A connection error ends registration here: timers stop, tiles reset and a
					// new progress dialog opens, which only an 'end' command or another reset
					// closes.
					resetRegistrationUi();

					dismissWaitDialog();

					if(MainActivity.isForeground)
						new MessageDialog(null, getString(R.string.errorDescriptionConn), "OK", null).show(getFragmentManager(), "MessageDialog");
				}
				case "status" ->
				{
					// 'status' replaces the whole local copy of the service state at once: the
					// registration flag, archived ids, track and box link.
					registrationActive = intent.getBooleanExtra("isRegistrationActive", false);
					archivedIds = (ArrayList<Integer>)intent.getSerializableExtra("archivedEndedIds");
					track = intent.getParcelableExtra("track");
					lbxConnected = intent.getBooleanExtra("lbxConnected", false);
					lbxTimestamp = intent.getLongExtra("lbxTimestamp", 0);
					// Tiles are filled only when a track exists, because updateClock reads
					// track.gpsDistance. Distance shows in km with two decimals, for example 12500
					// m as 12.50km, using the default locale's decimal separator.
					if(registrationActive && track != null)
					{
						distanceView.setText(String.format("%.2fkm", track.gpsDistance / 1000f));
						trackStartTime = track.startTime;

						ArrayList<LBData> datas = intent.getParcelableArrayListExtra("datas");
						for(int a = 0, l = datas.size(); a < l; a++)
						{
							LBData lbData = datas.get(a);

							// One record of this model fills all four tiles, with channel c on
							// tile c in extendedMode 1, and only tile 0 gets the details. Any
							// other model maps record a to tile a.
							if(lbData.deviceModel.compareTo("LB-533") == 0)
							{
								for(int c = 0; c < 4; c++)
									updateClock(MainActivity.this, lbData, c, 1, c == 0);
							}
							else
								updateClock(MainActivity.this, lbData, a, 0, false);

							// Removing the entry with the same deviceId first keeps one entry per
							// device before the bounded add.
							for(int c = 0; c < recentData.size(); c++)
							{
								LBData data = recentData.get(c);
								if(data.deviceId == lbData.deviceId)
								{
									recentData.remove(data);
									break;
								}
							}
							recentData.add(lbData);
						}

						// Restarts the once-a-second tick whenever the service reports an active
						// registration with a track, for instance when the screen opens
						// mid-registration.
						startTimers();
					}

					WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					// When the service is not registering, Wi-Fi tethering that was left on is
					// switched off.
					if(!registrationActive && DeviceUtils.isWiFiTetheringEnabled(wifiManager))
						DeviceUtils.setWifiTetheringEnabled(MainActivity.this, wifiManager, false);
					updateRegisterButton();
					updateLbxIcon();
					updateGpsIcon();
				}
				case "connected" ->
				{
					// Removes everything queued on handler, so no callback posted there earlier
					// runs after the connection is up.
					handler.removeCallbacksAndMessages(null);

					dismissWaitDialog();
				}
				case "new-data" ->
				{
					// track is replaced before the loop because updateClock reads it. updateClock
					// returns at once when registrationActive is false, so data that arrives while
					// stopped only changes track and recentData.
					track = intent.getParcelableExtra("track");
					ArrayList<LBData> datas = intent.getParcelableArrayListExtra("datas");

					for(int a = 0, l = datas.size(); a < l; a++)
					{
						LBData data = datas.get(a);
						if(data.deviceModel.compareTo("LB-533") == 0)
						{
							for(int c = 0; c < 4; c++)
								updateClock(MainActivity.this, data, c, 1, c == 0);
						}
						else
							updateClock(MainActivity.this, data, a, 0, false);

						for(int c = 0; c < recentData.size(); c++)
						{
							LBData recent = recentData.get(c);
							if(recent.deviceId == data.deviceId)
							{
								recentData.remove(recent);
								break;
							}
						}
						recentData.add(data);
					}

					// After the tiles update, a broadcast tells the log views to refresh.
					sendBroadcast(new Intent("event-refresh-logs-trans"));
				}
				case "end" ->
				{
					// Closes the progress dialog opened by resetRegistrationUi; a second 'end'
					// finds the field null and does nothing.
					if(connectProgress != null)
					{
						connectProgress.dismiss();
						connectProgress = null;
					}
				}
				case "error" ->
				{
					if(isForeground)
						new MessageDialog(null, getString(R.string.errorDescriptionServer), "OK", null).show(getFragmentManager(), "MessageDialog");

					// Unlike 'connectionError', a server error only clears the flags and redraws
					// the button and icon; timers and tiles are left as they are.
					registrationActive = false;
					lbxConnected = false;
					updateRegisterButton();
					updateLbxIcon();
				}
				case "lbx_status" ->
				{
					// Only the box link changes here; tiles are not touched.
					lbxConnected = intent.getBooleanExtra("lbxConnected", false);
					lbxTimestamp = intent.getLongExtra("lbxTimestamp", 0);

					updateLbxIcon();
				}
			}
		}
	};

	public BroadcastReceiver versionReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Update offers are held back while registering. The version text from the intent
			// becomes part of the download address passed to UpdateCallback.
			if(!registrationActive)
				showUpdateDialog(MainActivity.this, "https://updates.example/get/Trans-Logger-" + intent.getStringExtra("version") + ".apk");
		}
	};

	// Keeps at most one update dialog: an open one is dismissed before a new non-cancelable one is
	// shown, so repeated version broadcasts replace the dialog instead of stacking. Exceptions are
	// printed and otherwise ignored.
	public static void showUpdateDialog(MainActivity activity, String url)
	{
		try
		{
			if(activity.updateDialog != null)
			{
				try
				{
					activity.updateDialog.dismiss();
					activity.updateDialog = null;
				}
				catch(Exception e)
				{
				}
			}

			String header = activity.getString(R.string.dialogTitleUpdateAvailable);
			activity.updateDialog = new MessageAskDialog(new UpdateCallback(activity, url), header, activity.getString(R.string.dialogButtonLater), activity.getString(R.string.dialogButtonOk));
			activity.updateDialog.setCancelable(false);
			activity.updateDialog.show(activity.getFragmentManager(), "MessageAskDialog");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public final void showWaitDialog(String message)
	{
		// Shows a non-cancelable dialog only if none is tracked, so a call while one is open keeps
		// the old message.
		if(waitDialog == null)
		{
			waitDialog = new ProgressDialog(this);
			waitDialog.setCancelable(false);
			waitDialog.setMessage(message);
			waitDialog.show();
		}
	}

	public final void dismissWaitDialog()
	{
		try
		{
			// Calling dismiss on a null or already-closed dialog throws, which is caught, so this
			// can be called unconditionally. The field is always reset, which lets showWaitDialog
			// create a new dialog.
			waitDialog.dismiss();
		}
		catch(Exception e)
		{
		}

		waitDialog = null;
	}

	public static void toggleInputsPanel(MainActivity activity)
	{
		// Works as a toggle on the registration state: while registering, this entry stops
		// registration instead of opening the panel.
		if(MainActivity.registrationActive)
			activity.stopRegistration();
		else
		{
			final int animDuration = 100;

			// Focus moves from the main buttons and tile settings buttons to the panel, so key
			// navigation stays inside the panel while it is open.
			activity.inputsPanel.setFocusable(true);
			activity.registerButton.setFocusable(false);
			activity.reportsButton.setFocusable(false);
			activity.settingsButton.setFocusable(false);

			SharedPreferences preferences = activity.getSharedPreferences("SETTINGS", MODE_MULTI_PROCESS);
			// The device type button appears only for a non-zero 'deviceType'.
			if(preferences.getInt("deviceType", 0) == 0)
				activity.deviceTypeButton.setVisibility(View.GONE);
			else
				activity.deviceTypeButton.setVisibility(View.VISIBLE);

			for(int a = 0; a < 4; a++)
				activity.clocks[a].settingsButton.setFocusable(false);

			activity.panelShown = false;

			activity.inputsPanel.setVisibility(View.VISIBLE);
			// Fades in over 100 ms from the panel's current alpha, so a panel caught mid fade-out
			// continues from where it is.
			final ObjectAnimator objAnimator = ObjectAnimator.ofFloat(activity.inputsPanel, "alpha", activity.inputsPanel.getAlpha(), 1);
			objAnimator.setupStartValues();
			objAnimator.setDuration(animDuration);
			objAnimator.start();

			activity.carIdInput.setFocusable(true);
		}
	}

	public final void hideInputsPanel()
	{
		// Reverses the opening: focus returns to the main buttons and tiles, and alpha animates to
		// 0.
		inputsPanel.setFocusable(false);
		registerButton.setFocusable(true);
		reportsButton.setFocusable(true);
		settingsButton.setFocusable(true);
		for(int a = 0; a < 4; a++)
			clocks[a].settingsButton.setFocusable(true);

		final int animDuration = 100;
		final ObjectAnimator objAnimator = ObjectAnimator.ofFloat(inputsPanel, "alpha", inputsPanel.getAlpha(), 0);
		objAnimator.setupStartValues();
		objAnimator.setDuration(animDuration);
		objAnimator.start();

		// The listener is added after start(), which still works because the end callback arrives
		// on a later animation frame. The panel becomes GONE only then, so it stays visible during
		// the 100 ms fade.
		objAnimator.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				inputsPanel.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}
		});
	}

	public final void requestLocationPermission()
	{
		DialogFragment dialog = new MessageAskDialog(new DialogCallback()
		{
			@Override
			public void onConfirm()
			{
				// Runs only when the user confirms the explanation dialog. Fine location alone is
				// requested on API 23 to 28 and from API 30 on. API 29 is the only level that
				// reaches the else branch, and there background location is requested along with
				// it. Below API 23 nothing is requested, and results with code 2 go to the empty
				// onRequestPermissionsResult.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R))
				{
					if(!DeviceUtils.hasPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION))
						requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
				}
				else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
				{
					if(!DeviceUtils.hasPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION))
						requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
				}

			}

			@Override
			public void onDismiss()
			{

			}

			@Override
			public void onChoice(int result)
			{

			}

			@Override
			public void onCancel()
			{

			}
		}, getString(R.string.dialogTitleLocation), getString(R.string.dialogButtonSettings), getString(R.string.dialogButtonOk));
		dialog.show(getFragmentManager(), "DialogLocationPermission");
	}

	/**
	 * @param message Komunikat
	 */
	public final void showMessage(String message)
	{
		DialogFragment dialog = new MessageDialog(null, message, null, "OK");

		// Any exception from show is caught, and the message is then not displayed.
		try
		{
			dialog.show(getFragmentManager(), "Dialog");
		}
		catch(Exception e)
		{
		}
	}

	public final void startTimers()
	{
		// Can be called repeatedly: each call sets running and refreshes the link icon, but a
		// thread is created only while its field is null. Alarm settings read here therefore reach
		// the tick only on the call that creates the timer thread, so stopTimers must run first
		// for changed settings to take effect.
		running = true;

		SharedPreferences preferences = getSharedPreferences("SETTINGS", MODE_MULTI_PROCESS);
		// Defaults when keys are absent: low -20, high 20, door 1, one device.
		// loadSettingsIntoInputs shows the same absent keys as blank fields.
		final int alarmsConfig = preferences.getInt("alarmsConfig", 0);
		final int devicesCount = preferences.getInt("devicesCount", 1);
		final int alarmLow = preferences.getInt("alarmL", -20);
		final int alarmHigh = preferences.getInt("alarmH", 20);
		final int alarmDoor = preferences.getInt("alarmDoor", 1);

		updateLbxIcon();

		if(timerThread == null)
		{
			timerThread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						while(running)
						{
							// Paces the loop to about one pass per second: if the previous pass
							// started 300 ms ago, it sleeps 700 ms. The first pass, with
							// lastTimerTick 0, sees a huge delta and runs at once. lastTimerTick
							// is reset after the sleep, so the next delta covers the whole pass.
							long now = System.currentTimeMillis();
							long delta = now - lastTimerTick;
							lastTimerTick = now;
							if(delta < 1000)
								Thread.sleep(1000 - delta);
							lastTimerTick = System.currentTimeMillis();

							// Each pass posts a new TimerTick to the UI thread, so this thread
							// only times the work and the view changes happen on the UI thread.
							MainActivity.this.runOnUiThread(
									new TimerTick(MainActivity.this, alarmsConfig, devicesCount, alarmLow, alarmHigh, alarmDoor)
							);
						}
					}
					catch(InterruptedException ignored)
					{
					}
				}
			};
			timerThread.setName("MainTimerThread");
			timerThread.start();
		}

		if(connectivityThread == null)
		{
			connectivityThread = new Thread()
			{
				@Override
				public void run()
				{
					// Same one-second pacing as the timer loop; here an interrupt during the sleep
					// breaks out of the loop.
					while(running)
					{
						try
						{
							long now = System.currentTimeMillis();
							long delta = now - lastConnTick;
							lastConnTick = now;
							if(delta < 1000)
								Thread.sleep(1000 - delta);
							lastConnTick = System.currentTimeMillis();
						}
						catch(InterruptedException ignored)
						{
							break;
						}

						// Sprawdzenie dostępu do internetu co 5 minut
						try
						{
							long now = System.currentTimeMillis();
							// Because lastConnCheck starts at 0, the first pass checks at once;
							// after a success the next check waits over 300000 ms (5 minutes). The
							// check resolves the host name of a fixed URL. A failure sets
							// internetUnavailable and leaves lastConnCheck unchanged, so the
							// lookup repeats on every one-second pass until it succeeds.
							if(now - lastConnCheck > 5 * 60 * 1000)
							{
								URL url = new URL("https://google.pl");
								InetAddress.getByName(url.getHost());

								lastConnCheck = now;
								internetUnavailable = false;
							}
						}
						catch(Exception e)
						{
							internetUnavailable = true;
						}
					}
				}
			};
			connectivityThread.setName("MainConnThread");
			connectivityThread.start();
		}
	}

	public final void stopTimers()
	{
		// The icon turns white only when not registering; when onPause calls this during
		// registration, the icon keeps its colour.
		if(!registrationActive)
			lbxStatusIcon.setColorFilter(Color.rgb(255, 255, 255));

		// Stops both loops by flag only: the threads are not interrupted, so each finishes its
		// current sleep, and the timer thread may post one more tick before leaving. Clearing the
		// fields lets the next startTimers create new threads.
		running = false;

		timerThread = null;
		connectivityThread = null;
	}

	public final void stopRegistration()
	{
		MMLogManager.writeLog("stopRegistration by user");

		// The flag is cleared before 'stop' goes to DataService, and the UI reset that follows
		// leaves a progress dialog open until an 'end' command dismisses it.
		registrationActive = false;
		Intent intent = new Intent(MainActivity.this, DataService.class);
		intent.putExtra("command", "stop");
		startService(intent);

		resetRegistrationUi();
	}

	public final void resetRegistrationUi()
	{
		// Shared by a user stop and a connection error: clears recent readings and the flag, stops
		// the timers and puts every tile back to the generic searching text.
		recentData.clear();

		registrationActive = false;
		stopTimers();
		for(int a = 0; a < 4; a++)
			resetClock(a, true);
		statusText.setText(getString(R.string.searchingDataShort));
		distanceView.setText("0,00km");
		updateRegisterButton();

		// Callbacks still queued on handler are dropped here as well.
		handler.removeCallbacksAndMessages(null);
		dismissWaitDialog();

		for(int a = 0; a < 4; a++)
			clocks[a].setAlpha(1f);
		// Any existing progress dialog is dismissed before a new one replaces it, so only one is
		// ever tracked.
		if(connectProgress != null)
			connectProgress.dismiss();
		connectProgress = new ProgressDialog(MainActivity.this);
		connectProgress.setMessage(MainActivity.this.getString(R.string.textCheckingPackage));
		connectProgress.setCancelable(false);
		connectProgress.show();

		// Both door icons go back to red and disabled; updateClock colours them again when data
		// arrives.
		firstStatusIcon.setColorFilter(getResources().getColor(R.color.Red));
		firstStatusIcon.setImageResource(R.drawable.tool_gprs_disabled);

		secondStatusIcon.setColorFilter(getResources().getColor(R.color.Red));
		secondStatusIcon.setImageResource(R.drawable.tool_gprs_disabled);
	}

	@Override
	public void finish()
	{
		//Zamknij panel jeśli włączony
		if(inputsPanel.getVisibility() == View.VISIBLE)
			hideInputsPanel();
		else
		{
			// Back, home and the close broadcast all come here: with the inputs panel visible only
			// the panel hides, otherwise the activity closes with a custom exit animation.
			super.finish();
			overridePendingTransition(R.anim.static_0, R.anim.dynamic_1);
		}
	}

	public final void checkWriteSettings()
	{
		// Dismisses the previous prompt first, so repeated calls from onResume do not stack
		// dialogs. Below API 23 the check is skipped; otherwise the prompt appears only while
		// Settings.System.canWrite is false.
		if(writeSettingsDialog != null) writeSettingsDialog.dismiss();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

		if(!Settings.System.canWrite(this))
		{
			writeSettingsDialog = new MessageDialog(
					new WriteSettingsCallback(this),
					getString(R.string.errorEnableAccess),
					getString(R.string.dialogButtonClose),
					getString(R.string.dialogButtonEnable)
			);

			writeSettingsDialog.show(getFragmentManager(), "Dialog");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Lets the screen show over the lock screen, wake the device and stay on while this
		// activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		setContentView(R.layout.activity_main);

		File dir = new File(getFilesDir(), "Logs");
		if(dir.exists())
		{
			File[] files = dir.listFiles();
			if(files != null)
			{
				for(File file : files)
				{
					// At startup, log files older than three days (259,200,000 ms) or empty are
					// deleted; temp files below use a two-day limit (172,800,000 ms). Both
					// products fit in an int, so the multiplications do not overflow.
					if(file.lastModified() <= System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000 || file.length() == 0)
						file.delete();
				}
			}
		}

		dir = new File(getFilesDir(), "temp");
		if(dir.exists())
		{
			File[] files = dir.listFiles();
			if(files != null)
			{
				for(File file : files)
				{
					if(file.lastModified() <= System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000)
						file.delete();
				}
			}
		}

		// The license header becomes the action bar's custom view, and checkLicense writes into
		// these two text views, so they must exist before it runs.
		View licenseInfo = View.inflate(this, R.layout.header_license_info, null);
		licenseTitleView = licenseInfo.findViewById(R.id.licenseTitle);
		licenseInfoView = licenseInfo.findViewById(R.id.licenseInfo);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(licenseInfo, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// Version and GPS events use the in-process LocalBroadcastManager, while data and close
		// events are context broadcasts. onDestroy unregisters each receiver through the same
		// channel.
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(versionReceiver, new IntentFilter("EVENT_NEW_VERSION"));

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			this.registerReceiver(dataReceiver, new IntentFilter("event-data-trans"), Context.RECEIVER_NOT_EXPORTED);
			this.registerReceiver(closeReceiver, new IntentFilter("event-close-trans"), Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			// Before Android 13 a registered receiver is open to every app: only senders holding
			// the app's own signature permission (declared in the manifest) reach these two.
			this.registerReceiver(dataReceiver, new IntentFilter("event-data-trans"), "pl.elnobex.lbx_android.permission.EVENTS", null);
			this.registerReceiver(closeReceiver, new IntentFilter("event-close-trans"), "pl.elnobex.lbx_android.permission.EVENTS", null);
		}

		broadcastManager.registerReceiver(gpsReceiver, new IntentFilter("gps"));

		// Sends the 'status' command to DataService, the same command name that dataReceiver
		// handles when applying service state.
		Intent intent = new Intent(this, DataService.class);
		intent.putExtra("command", "status");
		startService(intent);

		SharedPreferences prefs = this.getSharedPreferences("SETTINGS", MODE_MULTI_PROCESS);
		deviceMode = prefs.getInt("mode", 0);

		clockGrid = findViewById(R.id.clocksLayout);
		for(int a = 0, l = 4; a < l; a++)
		{
			// Each tile is inflated without a parent and wired by hand: its sub-views are looked
			// up once and stored in the DigitalClock fields the rest of the class uses. The extras
			// stay hidden until a reading arrives.
			DigitalClock clock = (DigitalClock)View.inflate(this, R.layout.digital_clock, null);
			clock.titleView = clock.findViewById(R.id.carInfo);
			clock.hoursView = clock.findViewById(R.id.carTemp);
			clock.minutesView = clock.findViewById(R.id.carTemp2);
			clock.secondsView = clock.findViewById(R.id.carTime);
			clock.iconView = clock.findViewById(R.id.carIcon);
			clock.clockView = clock.findViewById(R.id.clockView);
			clock.dayView = clock.findViewById(R.id.timeProgress2);
			clock.monthView = clock.findViewById(R.id.timeProgress3);
			clock.yearView = clock.findViewById(R.id.timeProgress4);

			clock.settingsButton = clock.findViewById(R.id.settingsButton);

			clock.iconView.setVisibility(View.INVISIBLE);
			clock.clockView.setVisibility(View.INVISIBLE);
			clock.dayView.setVisibility(View.INVISIBLE);
			clock.monthView.setVisibility(View.INVISIBLE);
			clock.yearView.setVisibility(View.INVISIBLE);
			// All tiles share one listener; the string tags '0' to '3' are what tell their buttons
			// apart.
			clock.settingsButton.setTag("" + a);
			clock.settingsButton.setOnClickListener(clockClickListener);
			clocks[a] = clock;

			// Siatka 2x2 o równych wagach wierszy i kolumn
			GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(
					GridLayout.spec(a / 2, 1, GridLayout.FILL, 1f),
					GridLayout.spec(a % 2, 1, GridLayout.FILL, 1f)
			);
			// Zero width and height with weight 1 on both specs make the cells split the grid
			// evenly. Index 0 goes to row 0 col 0, 1 to row 0 col 1, 2 to row 1 col 0 and 3 to row
			// 1 col 1.
			layoutParams.width = 0;
			layoutParams.height = 0;
			clockGrid.addView(clock, layoutParams);
		}
		lbxStatusIcon = findViewById(R.id.lbxStatusIcon);
		gpsIcon = this.findViewById(R.id.gpsIcon);
		distanceView = this.findViewById(R.id.distanceText);
		firstStatusIcon = this.findViewById(R.id.firstStatusIcon);
		secondStatusIcon = this.findViewById(R.id.secondStatusIcon);
		statusText = this.findViewById(R.id.statusText);
		locationWarningView = this.findViewById(R.id.locationWarning);

		extraLayout = this.findViewById(R.id.extraLayout);
		alarmsContainer = this.findViewById(R.id.alarmsContainer);

		deviceTypeButton = this.findViewById(R.id.deviceTypeButton);

		registerButton = this.findViewById(R.id.stopButton);
		registerButton.setOnClickListener(new RegisterListener(this));
		reportsButton = this.findViewById(R.id.saveButton);
		reportsButton.setOnClickListener(new ReportsButtonListener(this));
		settingsButton = this.findViewById(R.id.cancelButton);
		settingsButton.setOnClickListener(new SettingsButtonListener(this));

		inputsPanel = findViewById(R.id.inputsPanel);
		// The panel starts transparent and GONE, which matches the alpha toggleInputsPanel
		// animates from.
		inputsPanel.setAlpha(0);
		inputsPanel.setVisibility(View.GONE);

		carIdInput = this.findViewById(R.id.carIdInput);
		trackIdInput = this.findViewById(R.id.trackIdInput);
		alarmLowInput = this.findViewById(R.id.alarmLowInput);
		alarmHighInput = this.findViewById(R.id.alarmHighInput);
		alarmDoorInput = this.findViewById(R.id.alarmDoorInput);
		inputsLayout = this.findViewById(R.id.editPanel);

		startDateInput = this.findViewById(R.id.pinInput);
		startTimeInput = this.findViewById(R.id.codeText);

		Button saveSettingsButton = this.findViewById(R.id.saveSettingButton);
		saveSettingsButton.setOnClickListener(new SaveSettingsClickListener(this));

		Button cancelInputsButton = this.findViewById(R.id.removeSettingsButton);
		cancelInputsButton.setOnClickListener(new HideInputsClickListener(this));

		final PickDateCallback pickDateCallback = new PickDateCallback(this);
		final PickTimeCallback pickTimeCallback = new PickTimeCallback(this);

		final Button dateButton = this.findViewById(R.id.connectButton);
		// The date and time buttons are null-checked, so a layout without them still loads.
		if(dateButton != null)
			dateButton.setOnClickListener(new PickDateClickListener(this, pickDateCallback));
		final Button timeButton = this.findViewById(R.id.disconnectButton);
		if(timeButton != null)
			timeButton.setOnClickListener(new PickTimeClickListener(this, pickTimeCallback));
		updateRegisterButton();

		/*
		 * Wczytanie ustawień
		 */
		loadSettingsIntoInputs();

		// Applies the orientation-dependent tile layout once at start, because the framework does
		// not call this for the initial configuration. It must come after tile creation, since it
		// walks all four clocks.
		onConfigurationChanged(getResources().getConfiguration());

		for(int a = 0; a < 4; a++)
		{
			DigitalClock clock = clocks[a];

			if(DeviceUtils.isSmallScreen())
			{
				// Small screens get 13sp title and time text; resetClock later drops the title to
				// 10sp.
				clock.titleView.setTextSize(13);
				clock.secondsView.setTextSize(13);
			}
		}

		// The write-settings prompt appears only with a valid license; otherwise checkLicense has
		// already opened the login screen.
		if(checkLicense())
			checkWriteSettings();

		findViewById(R.id.cloudButton).setOnClickListener(new InfoClickListener(this));
		findViewById(R.id.deviceSetupButton).setOnClickListener(new DeviceSetupClickListener(this));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults)
	{
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		int orientation = newConfig.orientation;
		for(int a = 0; a < 4; a++)
		{
			DigitalClock clock = clocks[a];

			// Landscape gives one-line title and time, hides the time and shows the short
			// searching text. Portrait uses three lines, shows the time and uses the long text.
			if(orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				clock.titleView.setLines(1);
				clock.secondsView.setLines(1);
				// Only tiles already showing a short or long variant are swapped. Readings and the
				// generic searchingData text are left for resetSearchingClocks.
				if(clock.minutesView.getText().toString().compareTo(getString(R.string.searchingDataShort)) == 0 || clock.minutesView.getText().toString().compareTo(getString(R.string.searchingDataLong)) == 0)
				{
					clock.hoursView.setText("");
					clock.minutesView.setText(getString(R.string.searchingDataShort));
				}
				clock.secondsView.setVisibility(View.GONE);
			}
			else
			{
				clock.titleView.setLines(3);
				clock.secondsView.setLines(3);
				if(clock.minutesView.getText().toString().compareTo(getString(R.string.searchingDataShort)) == 0 || clock.minutesView.getText().toString().compareTo(getString(R.string.searchingDataLong)) == 0)
				{
					clock.hoursView.setText("");
					clock.minutesView.setText(getString(R.string.searchingDataLong));
				}
				clock.secondsView.setVisibility(View.VISIBLE);
			}
		}

		// Open date and time pickers are dismissed on every configuration change; isAdded keeps
		// this to pickers that are actually attached.
		if(datePicker != null && datePicker.isAdded())
			datePicker.dismiss();
		if(timePicker != null && timePicker.isAdded())
			timePicker.dismiss();
	}

	public final void updateGpsIcon()
	{
		// The location warning depends only on whether GPS is enabled, whatever the registration
		// state.
		if(!DeviceUtils.isGpsEnabled(this))
			locationWarningView.setVisibility(View.VISIBLE);
		else
			locationWarningView.setVisibility(View.GONE);

		if(!registrationActive)
			gpsIcon.setImageResource(R.drawable.ic_gps_off_black_24dp);
		else
		{
			if(!DeviceUtils.isGpsEnabled(this))
				gpsIcon.setImageResource(R.drawable.ic_gps_disabled_black_24dp);
			else
			{
				// GPS on during registration: the icon shows searching unless 'gpsTimestamp' in
				// the 'static' preferences is non-zero and at most 300000 ms old. For example, a
				// timestamp 2 minutes old shows the fixed icon, while one 6 minutes old, or 0,
				// stays searching.
				gpsIcon.setImageResource(R.drawable.ic_gps_searching_black_24dp);
				SharedPreferences prefs = getSharedPreferences("static", MODE_MULTI_PROCESS);
				long time = prefs.getLong("gpsTimestamp", 0);
				if(time != 0 && System.currentTimeMillis() - time > 300000)
					gpsIcon.setImageResource(R.drawable.ic_gps_searching_black_24dp);
				else if(time > 0)
					gpsIcon.setImageResource(R.drawable.ic_gps_fixed_black_24dp);
			}
		}
	}

	public final void updateAlarmInputs()
	{
		// For the four alarm rows tagged 'alarm0' to 'alarm3', 'input'+a in the 'inputs'
		// preferences is the analog flag and 'input'+(a+4) the boolean flag, both true by default.
		SharedPreferences preferences = getSharedPreferences("inputs", MODE_MULTI_PROCESS);

		for(int a = 0; a < 4; a++)
		{
			View view = alarmsContainer.findViewWithTag("alarm" + a);

			boolean isAnalog = preferences.getBoolean("input" + a, true);
			boolean isBoolean = preferences.getBoolean("input" + (a + 4), true);
			// Row 3 is always treated as having no boolean input, so its door field is disabled
			// and cleared.
			if(a > 2)
				isBoolean = false;

			if(view != null)
			{
				EditText lowInput = view.findViewById(R.id.inputAlarmLow);
				EditText highInput = view.findViewById(R.id.inputAlarmHigh);
				EditText doorInput = view.findViewById(R.id.inputAlarmDoor);
				lowInput.setEnabled(true);
				highInput.setEnabled(true);
				// The door field is re-enabled only for rows 0 and 1. When both flags are true,
				// row 2's door field keeps whatever state it had.
				if(a < 2)
					doorInput.setEnabled(true);

				// Both flags off disables and clears all three fields. Boolean off affects only
				// the door field, and analog off only the low/high limits.
				if(!isAnalog && !isBoolean)
				{
					lowInput.setEnabled(false);
					highInput.setEnabled(false);
					doorInput.setEnabled(false);
					lowInput.setText(null);
					highInput.setText(null);
					doorInput.setText(null);
				}
				else if(!isBoolean)
				{
					doorInput.setEnabled(false);
					doorInput.setText(null);
				}
				else if(!isAnalog)
				{
					lowInput.setEnabled(false);
					highInput.setEnabled(false);
					lowInput.setText(null);
					highInput.setText(null);
				}
			}
		}
	}

	public final void loadSettingsIntoInputs()
	{
		SharedPreferences prefs = this.getSharedPreferences("SETTINGS", MODE_MULTI_PROCESS);
		carIdInput.setText(prefs.getString("carID", ""));
		trackIdInput.setText(prefs.getString("trackID", ""));
		// -1000 marks an absent limit and 0 an absent door value, and each shows as an empty
		// field. For example, a stored -5 shows '-5', and no key shows ''.
		int alarmLow = prefs.getInt("alarmL", -1000);
		alarmLowInput.setText(alarmLow == -1000 ? "" : String.format("%d", alarmLow));
		int alarmHigh = prefs.getInt("alarmH", -1000);
		alarmHighInput.setText(alarmHigh == -1000 ? "" : String.format("%d", alarmHigh));
		int alarmDoor = prefs.getInt("alarmDoor", 0);
		alarmDoorInput.setText("" + (alarmDoor == 0 ? "" : alarmDoor));
	}

	public void showInputs(View v)
	{
		DialogFragment dialog = new InputsDialog(getString(R.string.alarmsTitle), new DialogCallback()
		{
			@Override
			public void onConfirm()
			{
				// Confirming the inputs dialog re-applies updateAlarmInputs' enable-and-clear
				// rules to the alarm rows.
				updateAlarmInputs();
			}

			@Override
			public void onDismiss()
			{

			}

			@Override
			public void onChoice(int result)
			{

			}

			@Override
			public void onCancel()
			{

			}
		});
		dialog.show(getFragmentManager(), "InputsDialog");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if(id == R.id.action_status)
		{
			Intent actIntent = new Intent(this, StatusActivity.class);
			startActivity(actIntent);
			overridePendingTransition(R.anim.dynamic_2, R.anim.static_3);
		}
		else if(id == R.id.action_map)
		{
			// The map opens only with a track, which is passed in the intent; without one an alert
			// is shown instead.
			if(track != null)
			{
				Intent actIntent = new Intent(this, MapsActivity.class);
				actIntent.putExtra("track", MainActivity.track);
				startActivity(actIntent);
				overridePendingTransition(R.anim.dynamic_2, R.anim.static_3);
			}
			else
				StringHelper.showAlert(this, R.string.errorNoGPS, this, 0);
		}
		else if(id == android.R.id.home)
		{
			// Goes through the overridden finish(), which only hides the inputs panel while it is
			// visible.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Wywoływane przy przejściu z aktywnej aktywności.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		isForeground = false;

		// Tells DataService the screen is inactive and stops both loops; onResume restarts them if
		// registering.
		Intent intent = new Intent(MainActivity.this, DataService.class);
		intent.putExtra("command", "isActive");
		intent.putExtra("status", false);
		startService(intent);

		stopTimers();
	}

	/**
	 * Wywoływane przy przejściu z nieaktywnej aktywności.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		/*
		 * Wczytanie ustawień
		 */
		loadSettingsIntoInputs();

		SharedPreferences preferences = getSharedPreferences("SETTINGS", MODE_MULTI_PROCESS);
		int deviceType;

		// getInt throws ClassCastException when the key holds another type; the stored value is
		// then overwritten with 0.
		try
		{
			deviceType = preferences.getInt("deviceType", 0);
		}
		catch(Exception e)
		{
			preferences.edit().putInt("deviceType", 0).apply();
			deviceType = 0;
		}

		// deviceType 0 shows the first devicesCount tiles (2 shows tiles 0 and 1, the top row) and
		// hides both door icons. Any other type shows all four tiles.
		if(deviceType == 0)
		{
			int devicesCount = preferences.getInt("devicesCount", 1);
			for(int a = 0; a < clocks.length; a++)
				clocks[a].setVisibility(View.INVISIBLE);

			for(int a = 0; a < devicesCount; a++)
				clocks[a].setVisibility(View.VISIBLE);

			firstStatusIcon.setVisibility(View.GONE);
			secondStatusIcon.setVisibility(View.GONE);
		}
		else
		{
			for(int a = 0; a < 4; a++)
				clocks[a].setVisibility(View.VISIBLE);
		}

		Intent intent = new Intent(MainActivity.this, DataService.class);
		intent.putExtra("command", "isActive");
		intent.putExtra("status", true);
		startService(intent);

		isForeground = true;
		deviceMode = getSharedPreferences("SETTINGS", MODE_MULTI_PROCESS).getInt("mode", 0);

		// Timers restart here only while registering; otherwise the next 'status' broadcast starts
		// them.
		if(registrationActive)
			startTimers();

		if(checkLicense())
			checkWriteSettings();

		updateGpsIcon();
	}

	public final boolean checkLicense()
	{
		License license = new License(this);
		// checkStatus 1 means valid. Any other result removes the stored 'key' with a synchronous
		// commit, shows the expired (-1) or invalid (-2) alert, opens LoginActivity and returns
		// false. Other codes clear the key and open login with no alert.
		int result = license.checkStatus(false);

		if(result == 1)
		{
			licenseTitleView.setText(getString(R.string.licenseValid));
			licenseInfoView.setText(getString(R.string.licenseInfo, license.owner));

			return true;
		}
		else
		{
			SharedPreferences.Editor editor = License.getPreferences(license.context).edit();
			editor.remove("key");
			editor.commit();

			if(result == -1)
				StringHelper.showAlert(this, R.string.licenseExpired, this, 0);

			if(result == -2)
				StringHelper.showAlert(this, R.string.licenseInvalid, this, 0);

			startActivity(new Intent(this, LoginActivity.class));

			return false;
		}
	}

	@Override
	public void onDestroy()
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.unregisterReceiver(versionReceiver);

		this.unregisterReceiver(dataReceiver);
		this.unregisterReceiver(closeReceiver);

		broadcastManager.unregisterReceiver(gpsReceiver);

		for(int a = 0; a < 4; a++)
		{
			DigitalClock clock = clocks[a];
			if(clock != null)
			{
				// Stops each tile's gauge loop by flag and drops the thread reference; updateClock
				// creates a new one when a timed reading arrives.
				clock.clockView.running = false;
				clock.clockView.animator = null;
			}
		}

		super.onDestroy();
	}

	public final void resetClock(int index, boolean searching)
	{
		DigitalClock clock = clocks[index];

		clock.hoursView.setText("");
		// searching=true shows the generic text that updateRegisterButton later turns into the
		// short or long variant. false leaves the tile blank, as updateClock does when a channel's
		// status flag is off.
		if(searching)
			clock.minutesView.setText(getString(R.string.searchingData));
		else
			clock.minutesView.setText("");
		clock.titleView.setText("");
		clock.secondsView.setText("");
		if(DeviceUtils.isSmallScreen())
			clock.titleView.setTextSize(10);
		clock.titleView.setTextColor(Color.rgb(0, 0, 0));
		clock.hoursView.setTextColor(Color.rgb(0, 0, 0));
		clock.secondsView.setTextColor(Color.rgb(0, 0, 0));
		clock.iconView.setVisibility(View.INVISIBLE);
		clock.clockView.setVisibility(View.INVISIBLE);
		clock.monthView.setVisibility(View.INVISIBLE);
		clock.yearView.setVisibility(View.INVISIBLE);
		clock.dayView.setVisibility(View.INVISIBLE);

		clock.setBackgroundColor(getResources().getColor(R.color.Grey));
	}

	public static void updateClock(MainActivity activity, LBData aktData, int index, int extendedMode, boolean showDetails)
	{
		// Returns at once when not registering. Otherwise the static track must be non-null, since
		// the distance line reads it.
		if(!MainActivity.registrationActive) return;

		activity.distanceView.setText(String.format("%.2fkm", track.gpsDistance / 1000f));

		final DigitalClock clock = activity.clocks[index];
		// A pending reset dims the tile to half opacity and fills the gauge. Any later reading
		// without it fades the tile back to full opacity over 500 ms.
		if(aktData.pendingReset)
		{
			clock.setAlpha(0.5f);
			clock.clockView.primaryProgress = 1;
			clock.clockView.secondaryProgress = 1;
		}
		else if(clock.getAlpha() != 1f)
		{
			final ObjectAnimator objAnimator = ObjectAnimator.ofFloat(clock, "alpha", clock.getAlpha(), 1f);
			objAnimator.setDuration(500);
			objAnimator.start();
		}

		// For this model, tiles 0 and 1 also drive the two door icons. A cleared aux flag hides
		// the icon; a set flag shows it green for a non-zero door state and red for zero, and a
		// door alarm turns it yellow.
		boolean isTest = TextUtils.equals("LB-533", aktData.deviceModel);
		if(isTest)
		{
			if(index < 2 && !aktData.auxFlags[index])
			{
				if(index == 0)
					activity.firstStatusIcon.setVisibility(View.GONE);
				if(index == 1)
					activity.secondStatusIcon.setVisibility(View.GONE);
			}
			else
			{
				if(index == 0 && aktData.auxFlags[index])
				{
					activity.firstStatusIcon.setVisibility(View.VISIBLE);
					if(aktData.doorStates[0] != 0)
					{
						activity.firstStatusIcon.setColorFilter(activity.getResources().getColor(R.color.Green));
						activity.firstStatusIcon.setImageResource(R.drawable.tool_gprs);
					}
					else
					{
						activity.firstStatusIcon.setColorFilter(activity.getResources().getColor(R.color.Red));
						activity.firstStatusIcon.setImageResource(R.drawable.tool_gprs_disabled);
					}

					if(aktData.doorAlarms[0])
					{
						activity.firstStatusIcon.setColorFilter(activity.getResources().getColor(R.color.Yellow));
						activity.firstStatusIcon.setImageResource(R.drawable.tool_gprs);
					}
				}
				if(index == 1 && aktData.auxFlags[index])
				{
					activity.secondStatusIcon.setVisibility(View.VISIBLE);
					if(aktData.doorStates[1] != 0)
					{
						activity.secondStatusIcon.setColorFilter(activity.getResources().getColor(R.color.Green));
						activity.secondStatusIcon.setImageResource(R.drawable.tool_gprs);
					}
					else
					{
						activity.secondStatusIcon.setColorFilter(activity.getResources().getColor(R.color.Red));
						activity.secondStatusIcon.setImageResource(R.drawable.tool_gprs_disabled);
					}

					if(aktData.doorAlarms[1])
					{
						activity.secondStatusIcon.setColorFilter(activity.getResources().getColor(R.color.Yellow));
						activity.secondStatusIcon.setImageResource(R.drawable.tool_gprs);
					}
				}
			}
			// A cleared status flag blanks the tile through resetClock(index, false) and ends the
			// update there.
			if(!aktData.statusFlags[index])
			{
				activity.resetClock(index, false);
				return;
			}

			clock.setVisibility(View.VISIBLE);
		}
		clock.minutesView.setText("");

		// extendedMode 0 reads channel 0 of the record, otherwise channel index. Values at or
		// below -100 show 'Lo', at or above 250 'Hi', and others one decimal with °C, for example
		// -18.4 as '-18.4°C'.
		if(extendedMode == 0)
		{
			if(aktData.temps[0] <= -100)
				clock.hoursView.setText("Lo");
			else if(aktData.temps[0] >= 250)
				clock.hoursView.setText("Hi");
			else
				clock.hoursView.setText(String.format("%.1f°C", aktData.temps[0]));
		}
		else
		{
			if(aktData.temps[index] <= -100)
				clock.hoursView.setText("Lo");
			else if(aktData.temps[index] >= 250)
				clock.hoursView.setText("Hi");
			else
				clock.hoursView.setText(String.format("%.1f°C", aktData.temps[index]));
		}

		// Title is 'T', the 1-based tile number, the name and the device id; tile 0 starts with
		// 'T1: '.
		clock.titleView.setText("T" + (index + 1) + ": " + aktData.name + ", Nr " + aktData.deviceId);
		clock.secondsView.setText(activity.dateFormat.format(new Date(aktData.timestamp)));

		clock.iconView.setVisibility(View.VISIBLE);
		int drawableIndex;
		// Battery level picks the icon: 3 or less gives 1, 4 gives 2, 5 gives 3 and anything
		// higher gives 4.
		if(aktData.batteryVoltage <= 3)
			drawableIndex = 1;
		else if(aktData.batteryVoltage == 4)
			drawableIndex = 2;
		else if(aktData.batteryVoltage == 5)
			drawableIndex = 3;
		else
			drawableIndex = 4;

		// The drawable is looked up by name at runtime; getIdentifier returns 0 when no drawable
		// of that name exists.
		int drawableId = activity.getResources().getIdentifier(StringHelper.sectionPrefix("battery", drawableIndex), "drawable", activity.getPackageName());
		clock.iconView.setImageResource(drawableId);

		// The limit flags use the same channel choice as the temperature. Either limit turns the
		// tile yellow with white text and a white icon.
		if(aktData.aboveLimit[extendedMode == 0 ? 0 : index] || aktData.belowLimit[extendedMode == 0 ? 0 : index])
		{
			activity.clocks[index].setBackgroundColor(activity.getResources().getColor(R.color.Yellow));
			clock.titleView.setTextColor(Color.rgb(255, 255, 255));
			clock.hoursView.setTextColor(Color.rgb(255, 255, 255));
			clock.secondsView.setTextColor(Color.rgb(255, 255, 255));
			clock.iconView.setColorFilter(Color.rgb(255, 255, 255));
		}
		else
		{
			activity.clocks[index].setBackgroundColor(activity.getResources().getColor(R.color.Grey));
			clock.titleView.setTextColor(Color.rgb(0, 0, 0));
			clock.hoursView.setTextColor(Color.rgb(0, 0, 0));
			clock.secondsView.setTextColor(Color.rgb(0, 0, 0));
			clock.iconView.setColorFilter(null);
		}

		clock.clockView.setVisibility(View.VISIBLE);

		if(aktData.timerEnabled && !aktData.pendingReset)
		{
			// Pierwsza część wskaźnika to czas odliczania, druga to czas przekroczenia
			ClockView clockView = clock.clockView;
			int duration = aktData.intervalMs;
			long start = aktData.receivedAt;
			clockView.startTime = start;
			clockView.primaryProgress = 0;
			clockView.secondaryProgress = 0;
			clockView.elapsedMillis = System.currentTimeMillis() - start;
			clockView.overflowMillis = System.currentTimeMillis() - start - duration;
			clockView.periodMillis = duration;
			clockView.running = true;
			// A gauge thread is created only when none exists. onDestroy and the overflow cap
			// below set it to null, so a later reading starts a new one.
			if(clockView.animator == null)
			{
				clockView.animator = clockView.new UpdateThread();
				clockView.animator.setName("GaugeLoopThread");
				clockView.animator.start();
			}

			// Worked case with duration 60000. Received 30 s ago gives primary 0.5 and secondary
			// 0. Received 90 s ago clamps elapsed to 60000, so primary is 1 and secondary
			// 30000/60000 = 0.5. Received 150 s ago caps the overflow at 60000, so secondary is 1
			// and the loop stops.
			if(clockView.elapsedMillis > duration)
				clockView.elapsedMillis = duration;

			if(clockView.elapsedMillis == duration)
			{
				clockView.overflowMillis = System.currentTimeMillis() - start - duration;
				if(clockView.overflowMillis > duration)
				{
					clockView.overflowMillis = duration;
					clockView.running = false;
					clockView.animator = null;
				}
				clockView.primaryProgress = 1f;
				clockView.secondaryProgress = clockView.overflowMillis * 1f / duration;
			}
			else
			{
				clockView.primaryProgress = clockView.elapsedMillis * 1f / duration;
				clockView.secondaryProgress = 0;
			}
			clockView.postInvalidate();
		}

		clock.dayView.setVisibility(View.VISIBLE);
		String intervalText = "";
		// Whole minutes print as an integer and others with one decimal. 120000 ms shows '2',
		// 90000 ms shows '1.5' (locale separator), and 500 ms gives 0 seconds, which passes the
		// test and shows '0'.
		if(aktData.intervalMs / 1000 % 60 == 0)
			intervalText = String.format("%d", (int)(aktData.intervalMs / 1000f / 60f));
		else
			intervalText = String.format("%.1f", aktData.intervalMs / 1000f / 60f);

		clock.dayView.setText(intervalText);

		boolean enabled = true;
		// The tile counts as archived when its deviceId appears in archivedIds; without a list,
		// every tile stays enabled.
		if(activity.archivedIds != null)
		{
			for(Integer archivedId : activity.archivedIds)
			{
				if(archivedId == aktData.deviceId)
					enabled = false;
			}
		}

		// A deviceType of 2 or an enabled tile gets fixed-width month/year slots, and otherwise
		// both collapse to width 0. Type 2 shows 'O' on green for a non-zero door state and 'Z' on
		// red for zero, and a door alarm switches to white on dark yellow.
		if(aktData.deviceType == 2 || enabled)
		{
			ViewGroup.LayoutParams monthLayout = clock.monthView.getLayoutParams();
			ViewGroup.LayoutParams yearLayout = clock.yearView.getLayoutParams();

			monthLayout.width = activity.getResources().getDimensionPixelSize(R.dimen.monthLayoutWidth);
			yearLayout.width = activity.getResources().getDimensionPixelSize(R.dimen.monthLayoutWidth);

			clock.yearView.setLayoutParams(yearLayout);
			clock.yearView.setVisibility(View.INVISIBLE);
			clock.monthView.setLayoutParams(monthLayout);
			clock.monthView.setVisibility(View.VISIBLE);
			clock.monthView.setTextColor(Color.rgb(0, 0, 0));

			if(aktData.deviceType == 2)
			{
				if(aktData.doorStates[0] != 0)
				{
					clock.monthView.setText("O");
					clock.monthView.setBackgroundColor(activity.getResources().getColor(R.color.Green));
				}
				else
				{
					clock.monthView.setText("Z");
					clock.monthView.setBackgroundColor(activity.getResources().getColor(R.color.Red));
				}
				if(aktData.doorAlarms[0])
				{
					clock.monthView.setTextColor(Color.rgb(255, 255, 255));
					clock.monthView.setBackgroundColor(activity.getResources().getColor(R.color.DarkYellow));
				}
			}

			// An enabled tile shows the year slot and keeps the month slot only for deviceType 2.
			if(enabled)
			{
				clock.yearView.setVisibility(View.VISIBLE);
				if(aktData.deviceType != 2)
					clock.monthView.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			ViewGroup.LayoutParams monthLayout = clock.monthView.getLayoutParams();
			ViewGroup.LayoutParams yearLayout = clock.yearView.getLayoutParams();

			monthLayout.width = 0;
			yearLayout.width = 0;

			clock.monthView.setLayoutParams(monthLayout);
			clock.yearView.setLayoutParams(yearLayout);
			clock.monthView.setVisibility(View.INVISIBLE);
			clock.yearView.setVisibility(View.INVISIBLE);
		}

		if(!showDetails)
		{
			// Tiles fed from a channel of this model without details keep only the temperature and
			// a short 'T' plus number title. In landscape the time view is GONE rather than just
			// invisible.
			if(isTest)
			{
				clock.monthView.setVisibility(View.INVISIBLE);
				clock.yearView.setVisibility(View.INVISIBLE);

				clock.clockView.setVisibility(View.INVISIBLE);
				clock.iconView.setVisibility(View.INVISIBLE);
				clock.dayView.setVisibility(View.INVISIBLE);

				clock.secondsView.setVisibility(View.INVISIBLE);
				if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					clock.secondsView.setVisibility(View.GONE);

				clock.titleView.setText("T" + (index + 1));
			}
		}
	}
}
