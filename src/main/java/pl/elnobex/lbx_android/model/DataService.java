/*
 * Runs an Android foreground service that drives one "registration" of measuring devices: it
 * brings Wi-Fi up (hotspot when mode is 0, client of the given SSID otherwise), starts a UDPServer
 * whose ServerListener callbacks deliver readings, stores them with DataDBHelper under the static
 * track, raises alarms, and forwards live data to a UDPLBXServer when an LBX address is set.
 * Commands arrive as Intent extras in onStartCommand, and state goes out as "event-data-trans"
 * broadcasts. initRegistration must come first; startRegistration then runs either directly or
 * from wifiApReceiver once the network is up. stopRegistration undoes both, and an LBX error does
 * a partial stop and start with isLbxReset. The static change counters are mirrored in shared
 * preferences.
 */
package pl.elnobex.lbx_android.model;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import hdx.HdxUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.MainActivity;
import pl.elnobex.lbx_android.common.MMLogManager;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.manager.DataDBHelper;
import pl.elnobex.lbx_android.manager.UDPLBXServer;
import pl.elnobex.lbx_android.manager.UDPServer;
import pl.elnobex.lbx_android.manager.WifiGSMSwitcher;

public class DataService extends Service implements UDPServer.ServerListener,
		UDPLBXServer.ServerLBXListener, WifiGSMSwitcher.WifiGSMSwitcherListener {

	/**
	 * Used when Google Play services are available; otherwise the LocationManager and
	 * LocationListener fields below take over, chosen the same way in start and stop.
	 */
	private FusedLocationProviderClient mFusedLocationClient;
	protected LocationManager locationManager;
	protected Location currentLocation;
	protected LocationListener locationListener;
	/**
	 * Last fix that was written to the database; checkLocation measures time and distance from it
	 * to thin out fixes.
	 */
	private Location prevLocation;
	private LocationRequest mLocationRequest;
	private LocationCallback mLocationCallback;

	/**
	 * The same id is passed to every startForeground call, so each showNotification replaces the
	 * previous notification instead of adding one.
	 */
	public static final int LOCATION_NOTIFI_ID = 45323543;
	/**
	 * Shared with WiFiCheckerTask: once connectionErrorCount passes this, checkConnectionError
	 * reports failure and the checker reconnects.
	 */
	public static final int MAX_CONNECTION_ERROR_COUNT = 4;

	private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 30000;
	private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 15000;

	/**
	 * Thresholds for checkLocation, in milliseconds and metres. The time limit is min(step
	 * minutes, 60 s), so with step 5 it is min(300000, 60000) = 60000 ms.
	 */
	private static final int MIN_GPS_TIME = 60000;
	private static final int MIN_GPS_ACC = 120;
	private static final int MIN_GPS_DISTANCE = 150;

	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Counters persisted by increaseChanges and increaseConfig in "static" preferences and by
	 * dataArchiveReceiveEnded in "error". They wrap to 0 above 65535.
	 */
	public static int changes;
	public static int configChanges;
	public static int errorChanges;

	/**
	 * Lets stopLocationUpdateG return early when updates were never started. It is set even if the
	 * permission check skipped the request.
	 */
	private boolean mRequestingLocationUpdates;

	private PowerManager.WakeLock dataServiceWakeLock;
	private WifiManager.MulticastLock multicastLock;
	private UDPServer udpServer;
	private UDPLBXServer udpLBXServer;

	WifiManager wifiManager;
	private String port;
	private int wakeup;
	private int samp;
	private int step;
	private String userCarId;
	private String userTrackId;
	String ssid;
	String password;
	String gateway;
	private String lbxIp;
	private String lbxPort;
	private String proxyLogin;
	private String proxyPassword;
	private int alarmLow;
	private int alarmHigh;
	private int alarmDoors;
	int mode; // 0 - WiFi hotspot, 1 - WiFi client

	/**
	 * Last live packet per device, keyed by the device id as a decimal string. dataReceive caps
	 * its size at the devicesCount field, and getSortedData builds the status list from it.
	 */
	private HashMap<String, LBData> devicesLastData = new HashMap<>();
	/**
	 * Alarm state per channel key deviceId + channel × 1000000, the same scheme addDeviceToDB uses
	 * for ids. A value of 1 means the alarm is already raised, so sound and screen wake-up happen
	 * only on the change from 0.
	 */
	private SparseIntArray alarms = new SparseIntArray();
	/**
	 * Device ids whose archive download has finished; getDataArchiveBegin removes an id again and
	 * sendStatus reports the list.
	 */
	private ArrayList<Integer> archivedEndedIds = new ArrayList<Integer>();

	private SoundPool mSoundPool;
	private int mSoundId;

	/**
	 * Current track, or null while no registration runs; dataReceive, checkLocation and the LBX
	 * calls read it.
	 */
	public static LBTrack track;
	private int deviceType;

	boolean isRegistrationActive = false;
	private boolean lbxConnected = false;
	private long lbxTimestamp = 0;
	/**
	 * Package-private so WiFiCheckerTask can read and reset it.
	 */
	int connectionErrorCount = 0;
	private boolean isConnectionActive = false;
	private boolean isMainViewActive = false;
	private long startTimestamp;
	private int registrationType;
	private int devicesCount;
	private int deviceId;
	private String deviceName;
	/**
	 * Set through blockWiFi; while true, neither wifiApReceiver nor WiFiCheckerTask tries to
	 * reconnect in mode 1.
	 */
	boolean wifiCheckerBlockWiFi = false;
	private boolean forceSend;
	/**
	 * Earlier tracks with devices marked in error, loaded in startRegistration. Incoming data for
	 * those devices is copied into them until their archive download ends.
	 */
	private ArrayList<LBTrack> tracksWithError;
	private SparseArray<Alarm> deviceAlarms = new SparseArray<>();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class LocalBinder extends Binder {
	}

	private final IBinder binder = new LocalBinder();

	/**
	 * Created on the thread that builds the service, so device timeouts, the second alarm beep and
	 * WiFiCheckerTask's posted checks all run there. stopRegistration and onServerStopped clear
	 * it.
	 */
	Handler handler = new Handler();
	/**
	 * Separate handlers allow clearing one job type alone: the LBX restart, the device simulation,
	 * and the 30 s Wi-Fi connect timeout.
	 */
	private Handler handlerRestart = new Handler();
	private Handler handlerDebug = new Handler();
	private Handler handlerWifiTimeout = new Handler();
	/**
	 * Pending timeout Runnable per device id, kept so the next live packet from that device can
	 * cancel it.
	 */
	private HashMap<Integer, Runnable> timeoutsRunnable = new HashMap<Integer, Runnable>(
			4);

	private SharedPreferences getErrorSharedPreferences() {
		return getSharedPreferences("error", Context.MODE_MULTI_PROCESS);
	}

	private void logE(String s) {
		MMLogManager.writeLog("[" + getClass().getSimpleName() + "] " + s);
	}

	/**
	 * Registers the Wi-Fi and AP receiver before any command arrives. It also finishes tracks left
	 * open by an earlier run and loads the counters, then preloads the alarm sound used by
	 * playAlarm.
	 */
	@Override
	public void onCreate() {
		logE("onCreate");
		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		registerReceiver(wifiApReceiver,
				DeviceUtils.getIntentFilterApAndWiFi());
		closeOldTracks();
		loadStaticConfig();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mSoundPool = new SoundPool.Builder().setMaxStreams(10).build();
		} else {
			mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
		}
		mSoundId = mSoundPool.load(this, R.raw.alarm, 1);

	}

	/**
	 * After stopping the registration, the service asks to be started again, so a destroyed
	 * instance comes back without the registration.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		logE("onDestroy");
		unregisterReceiver(wifiApReceiver);
		logE("STOP REGISTRATION DESTROY");
		stopRegistration();
		startService(new Intent(getApplicationContext(), DataService.class));
	}

	/**
	 * Dispatches on the "command" extra. "start" stores the whole configuration before
	 * initRegistration reads it, and "isActive" turns the hotspot off only when neither a
	 * registration nor the main view is active. "send_to_lbx" does a test send. START_STICKY can
	 * bring the service back with a null intent, which the null check skips.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (intent != null && intent.hasExtra("command")) {
			final String command = intent.getStringExtra("command");
			logE("onStartCommand --> " + command);

			if (command != null) {
				switch (command) {
				case "start":
					mode = intent.getIntExtra("mode", 0);
					port = intent.getStringExtra("port");
					deviceType = intent.getIntExtra("deviceType", 0);
					alarmLow = intent.getIntExtra("alarmL", -20);
					alarmHigh = intent.getIntExtra("alarmH", 20);
					alarmDoors = intent.getIntExtra("alarmDoor", 1);
					wakeup = intent.getIntExtra("wakeup", 5);
					step = intent.getIntExtra("step", 5);
					samp = intent.getIntExtra("samp", 5);
					userCarId = intent.getStringExtra("userCarId");
					userTrackId = intent.getStringExtra("userTrackId");
					ssid = intent.getStringExtra("ssid");
					password = intent.getStringExtra("password");
					gateway = intent.getStringExtra("gateway");
					lbxIp = intent.getStringExtra("lbxIp");
					lbxPort = intent.getStringExtra("lbxPort");
					proxyLogin = intent.getStringExtra("proxyLogin");
					proxyPassword = intent.getStringExtra("proxyPassword");
					deviceName = intent.getStringExtra("deviceName");
					startTimestamp = intent.getLongExtra("startTimestamp",
							System.currentTimeMillis());
					registrationType = intent.getIntExtra("registrationType", 0);
					devicesCount = intent.getIntExtra("devicesCount", 1);
					deviceId = intent.getIntExtra("deviceId", 0);
					initRegistration();
					break;

				case "stop":
					logE("STOP REGISTRATION USER");
					stopRegistration();
					break;

				case "status":
					sendStatus();
					break;
				case "isActive":
					isMainViewActive = intent.getBooleanExtra("status", false);
					if (!isRegistrationActive && !isMainViewActive) {
						final WifiManager wifi = (WifiManager) getApplicationContext()
								.getSystemService(Context.WIFI_SERVICE);
						if (DeviceUtils.isWiFiTetheringEnabled(wifi)) {
							DeviceUtils.setWifiTetheringEnabled(this, wifi,
									false);
						}
					}
					break;

				case "send_to_lbx":
					loadStaticConfig();
					lbxIp = intent.getStringExtra("lbxIp");
					lbxPort = intent.getStringExtra("lbxPort");
					ssid = intent.getStringExtra("ssid");
					proxyLogin = intent.getStringExtra("proxyLogin");
					proxyPassword = intent.getStringExtra("proxyPassword");
					deviceName = intent.getStringExtra("deviceName");
					deviceId = intent.getIntExtra("deviceId", 0);
					sendDataToLBX(null, true);
					break;
				}
			}

		}
		return START_STICKY;
	}

	/**
	 * Stores the time of the last handled fix; the stop paths write 0 there instead.
	 */
	private void saveGPSTime() {
		SharedPreferences.Editor prefsEditor = getSharedPreferences(
				"static", Context.MODE_MULTI_PROCESS).edit();
		prefsEditor.putLong("gpsTimestamp", System.currentTimeMillis());
		prefsEditor.apply();
	}

	/**
	 * Ignores fixes less accurate than 120 m, apart from the final hand-over to the LBX server. A
	 * fix that is too soon or too close to prevLocation only refreshes the GPS timestamp. For
	 * example, with step 5 a fix 40 s or 100 m after the stored one is skipped. Any other fix is
	 * stored under the current track and becomes prevLocation. Without a track the current
	 * location is cleared.
	 */
	private void checkLocation(Location location) {
		if (location.getAccuracy() <= MIN_GPS_ACC) {
			currentLocation = location;

			if (prevLocation != null) {
				if (currentLocation.getTime() - prevLocation.getTime() < Math
						.min(step * 60 * 1000, MIN_GPS_TIME)
						|| currentLocation.distanceTo(prevLocation) < MIN_GPS_DISTANCE) {
					logE("[GPS] onLocationChanged time < "
							+ (Math.min(step * 60 * 1000, MIN_GPS_TIME) / 1000)
							+ "s" + " distance "
							+ currentLocation.distanceTo(prevLocation));
					saveGPSTime();
					track.lastTimestamp = System.currentTimeMillis();
					return;
				}
			}

			prevLocation = location;
			if (track != null) {
				saveGPSTime();
				logE("[GPS] saveLocation");
				DataDBHelper db = new DataDBHelper(getApplicationContext());
				db.addGPSEntry(track.trackNumber, location);
				track.lastTimestamp = System.currentTimeMillis();
				currentLocation = location;
			} else {
				currentLocation = null;
			}

		}

		// The LBX server receives the latest accepted location after every fix, including rejected
		// ones.
		if (udpLBXServer != null)
			udpLBXServer.setNewLocation(currentLocation);
	}

	/**
	 * Asks for updates every 30 s, at most every 15 s, with high accuracy. Results arrive on the
	 * calling thread's Looper, and each one goes through checkLocation. No request is made without
	 * fine location permission.
	 */
	@SuppressLint("MissingPermission")
	private void startLocationUpdateG() {
		prevLocation = null;
		currentLocation = null;

		mFusedLocationClient = LocationServices
				.getFusedLocationProviderClient(this);
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		mLocationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				super.onLocationResult(locationResult);
				checkLocation(locationResult.getLastLocation());
			}
		};
		if (DeviceUtils.hasPermission(this,
				"android.permission.ACCESS_FINE_LOCATION"))
			mFusedLocationClient.requestLocationUpdates(mLocationRequest,
					mLocationCallback, Looper.myLooper());

		mRequestingLocationUpdates = true;
	}

	/**
	 * Clears the fix state and, if updates were requested, removes them. It writes gpsTimestamp 0
	 * with a synchronous commit.
	 */
	private void stopLocationUpdateG() {
		prevLocation = null;
		currentLocation = null;

		if (!mRequestingLocationUpdates)
			return;
		mFusedLocationClient.removeLocationUpdates(mLocationCallback);
		mRequestingLocationUpdates = false;

		SharedPreferences.Editor prefsEditor = getSharedPreferences(
				"static", Context.MODE_MULTI_PROCESS).edit();
		prefsEditor.putLong("gpsTimestamp", 0);
		prefsEditor.commit();
	}

	/**
	 * Fallback when Play services are missing. It needs fine or coarse permission, then builds the
	 * manager and listener. It registers the GPS, network and passive providers at 30 s with no
	 * minimum distance, each in its own try so that one failing provider does not stop the others.
	 */
	private void startLocationUpdate() {
		prevLocation = null;
		currentLocation = null;
		try {
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			createLocationRequest();
		} catch (Exception e) {
		}

		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					UPDATE_INTERVAL_IN_MILLISECONDS, 0, locationListener);
		} catch (Exception e) {
		}
		try {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER,
					UPDATE_INTERVAL_IN_MILLISECONDS, 0, locationListener);
		} catch (Exception e) {
		}
		try {
			locationManager.requestLocationUpdates(
					LocationManager.PASSIVE_PROVIDER,
					UPDATE_INTERVAL_IN_MILLISECONDS, 0, locationListener);
		} catch (Exception e) {
		}
	}

	/**
	 * Without a LocationManager nothing was registered, so only the fix state is cleared.
	 */
	private void stopLocationUpdate() {
		prevLocation = null;
		currentLocation = null;
		if (locationManager == null)
			return;
		try {
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			locationManager.removeUpdates(locationListener);
		} catch (Exception e) {
		}
	}

	/**
	 * The listener sends every fix to checkLocation; it is created only when the system returns a
	 * LocationManager.
	 */
	protected void createLocationRequest() {
		locationManager = (LocationManager) getSystemService(
				Context.LOCATION_SERVICE);
		if (locationManager != null)
			locationListener = new LocationListener() {
				@Override
				public void onStatusChanged(String s, int i, Bundle bundle) {

				}

				@Override
				public void onProviderEnabled(String s) {

				}

				@Override
				public void onProviderDisabled(String s) {

				}

				@Override
				public void onLocationChanged(Location location) {

					checkLocation(location);
				}
			};
	}

	/**
	 * Creates the WifiGSMSwitcher at most once, and only in client mode with a non-empty lbxIp
	 * that does not contain "192.168".
	 */
	private void initWifiGSMSwitcher() {
		if (mode == 1 && wifiGSMSwitcher == null) {
			if (lbxIp != null && lbxIp.length() > 0) {
				if (!lbxIp.contains("192.168")) {
					if (wifiGSMSwitcher == null) {
						wifiGSMSwitcher = new WifiGSMSwitcher(this, this);
					}
				}
			}
		}
	}

	/**
	 * Shows the foreground notification and marks the registration active before the network is
	 * ready. In hotspot mode with tethering already on it starts at once; otherwise enabling
	 * tethering leads wifiApReceiver to call startRegistration. In client mode the 30 s timeout
	 * stops everything with an error unless startRegistration removes it first.
	 */
	private void initRegistration() {
		showNotification(null);
		isRegistrationActive = true;
		logE("initRegistration");
		connectionErrorCount = 0;

		if (mode == 0) {
			if (DeviceUtils.isWiFiTetheringEnabled(wifiManager)) {
				sendConnectedStatus();
				// the AP-enabled broadcast that may follow must not start it a second time
				isConnectionActive = true;
				startRegistration();
			} else {
				DeviceUtils.setWifiTetheringEnabled(this,
						wifiManager, true);
			}
		} else {
			DeviceUtils.connectToSSID(wifiManager, ssid,
					password, gateway);
			handlerWifiTimeout.postDelayed(() -> {
                sendErrorStatus();
                logE("STOP REGISTRATION TIMEOUT");
                stopRegistration();
            }, 30000);
		}
	}

	/**
	 * Reloads the static counters from preferences, which other processes may have changed.
	 */
	private void loadStaticConfig() {
		final SharedPreferences prefs = getSharedPreferences(
				"static", Context.MODE_MULTI_PROCESS);
		changes = prefs.getInt("changes", 0);
		configChanges = prefs.getInt("configChanges", 0);
		errorChanges = getErrorSharedPreferences().getInt("errorChanges", 0);
		MMLogManager.printLog("LOAD " + changes + "/" + configChanges + "/"
				+ errorChanges);
	}

	private void startRegistration() {
		startRegistration(false);
	}

	/**
	 * With isLbxReset false, clears per-registration state, finishes older open tracks and creates
	 * a new track, plus per-slot alarms from the "sn0".."sn3" settings when alarm config is 1 and
	 * more than one device is set. With isLbxReset true the current track is kept and only the
	 * servers, locks, location updates and checker are recreated. port and lbxPort must hold
	 * integers, since Integer.parseInt throws otherwise.
	 */
	private void startRegistration(boolean isLbxReset) {
		logE("startRegistration");

		handlerRestart.removeCallbacksAndMessages(null);
		// debug option: feed simulated devices
		boolean simulate = getSharedPreferences(
				"debug", Context.MODE_MULTI_PROCESS).getBoolean(
				"deviceSimulation", false);
		if (simulate)
			simulateDevices(0);

		// Removing the pending connect timeout here is what keeps initRegistration's 30 s timer
		// from stopping a registration that did connect.
		handlerWifiTimeout.removeCallbacksAndMessages(null);
		DeviceUtils.keepWiFiOn(getApplicationContext(),
				true);

		loadStaticConfig();
		increaseConfig();

		final SharedPreferences sharedSettings = DeviceUtils
				.getSharedSettings(this);

		// devicesCount hides the field with the same name; here the device count comes from shared
		// settings.
		int alarmsConfig = sharedSettings.getInt("alarmsConfig", 1);
		int devicesCount = sharedSettings.getInt("devicesCount", 1);

		// A new partial wake lock is taken on each start and released in stopRegistration, keeping
		// the CPU running while the screen is off.
		PowerManager powerMgr = (PowerManager) getSystemService(POWER_SERVICE);
		dataServiceWakeLock = powerMgr.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "TransLogger:dataservice");
		dataServiceWakeLock.acquire();

		// A MulticastLock lets Wi-Fi deliver multicast packets to the app; it is released on stop.
		if (multicastLock == null)
			multicastLock = wifiManager.createMulticastLock("lockWifiMulticast");
		if (!multicastLock.isHeld())
			multicastLock.acquire();

		DataDBHelper db = new DataDBHelper(this);

		if (!isLbxReset) {
			archivedEndedIds.clear();
			closeOldTracks();
			devicesLastData.clear();
			alarms.clear();

			track = db.addTrack(userCarId, userTrackId, ssid, startTimestamp,
					alarmLow, alarmHigh, alarmDoors,
					alarmsConfig == 1 && devicesCount > 1 ? 1 : 0,
					getInputsConfig(this));
			track.changes = 1;
			track.isBackStart = registrationType == 1;

			// create device alarms
			if (alarmsConfig == 1 && devicesCount > 1) {
				for (int i = 0; i < 4; i++) {
					int sn = sharedSettings.getInt("sn" + i, 0);
					int al = sharedSettings.getInt("al" + i, alarmLow);
					int ah = sharedSettings.getInt("ah" + i, alarmHigh);
					int ad = sharedSettings.getInt("ad" + i, alarmDoors);

					db.addAlarm(track.trackNumber, sn, al, ah, ad);
				}
			}
		}
		initWifiGSMSwitcher();
		tracksWithError = db.getTracksWithErrors();

		// Created only when absent. An LBX reset nulls it in stopRegistration, so a restart builds
		// a new one for the kept track.
		if (udpServer == null) {
			this.udpServer = new UDPServer(this, this.deviceType, Integer.parseInt(port),
					wakeup, step, samp, devicesCount, tracksWithError,
					track.isBackStart);
			this.udpServer.callback = this;
		}
		// Needs both a non-empty address and port; it receives the tracks still waiting to be
		// sent.
		if (udpLBXServer == null && lbxIp != null && lbxPort != null
				&& lbxIp.length() > 0 && lbxPort.length() > 0) {
			udpLBXServer = new UDPLBXServer(this, this, lbxIp,
					Integer.parseInt(lbxPort), ssid, proxyLogin,
					proxyPassword, deviceId, deviceName);
			ArrayList<LBTrack> tracks = db.getTracksToSend();
			udpLBXServer.setNewData(null, track, tracks, false);
		}

		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
			startLocationUpdateG();
		else
			startLocationUpdate();
		db.close();
		// Starts the periodic Wi-Fi check after everything else is running.
		startWiFiChecker();
	}

	private void stopRegistration() {
		stopRegistration(false);
	}

	/**
	 * Releases the locks, stops the checker and clears the GPS timestamp. On a full stop, a device
	 * gets marked as an error on the track when it timed out (pendingReset), or when its old
	 * archive ended but the current one did not. On an LBX reset the UDP server is reset instead,
	 * and the notification, flags and track are kept.
	 */
	private void stopRegistration(boolean isLbxReset) {
		handlerRestart.removeCallbacksAndMessages(null);
		boolean trackError = false;

		if (dataServiceWakeLock != null) {
			dataServiceWakeLock.release();
			dataServiceWakeLock = null;
		}

		stopWiFiChecker();
		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
		}

		SharedPreferences.Editor prefsEditor = getSharedPreferences(
				"static", Context.MODE_MULTI_PROCESS).edit();
		prefsEditor.putLong("gpsTimestamp", 0);
		prefsEditor.commit();

		if (this.udpServer != null) {
			if (!isLbxReset) {
				DataDBHelper db = new DataDBHelper(this);
				for (LBData lbData : this.devicesLastData.values()) {
					if ((!this.udpServer.isArchiveDataEnded(lbData.deviceId) && this.udpServer
							.isArchiveOldDataEnded(lbData.deviceId))
							|| lbData.pendingReset) {
						db.setErrorForDeviceTrack(track.trackNumber, lbData.deviceId);
						trackError = true;
					}
				}
				db.close();
				this.udpServer.close();
			} else {
				udpServer.reset();
			}

			this.udpServer = null;
		}

		DeviceUtils.keepWiFiOn(getApplicationContext(),
				false);
		logE("stopRegistration");
		// An LBX reset keeps the registration, and with it the foreground notification.
		if (!isLbxReset)
			hideNotification();

		if (!isLbxReset) {
			isRegistrationActive = false;
			isConnectionActive = false;
			connectionErrorCount = 0;
			lbxConnected = false;
		}

		// Runs on both kinds of stop; after more than one offline count Wi-Fi is switched off
		// before the switcher is closed.
		if (wifiGSMSwitcher != null) {
			if (wifiGSMSwitcher.offlineCount > 1)
				wifiManager.setWifiEnabled(false);
			wifiGSMSwitcher.close();
			wifiGSMSwitcher = null;
		}

		if (!isLbxReset && track != null) {
			// Truncates the end time to whole seconds; for example, 12345678 ms becomes 12345000
			// ms.
			long endTime = (System.currentTimeMillis() / 1000) * 1000;
			track.stopTime = endTime;
			track.error = trackError ? 1 : 0;

			DataDBHelper db = new DataDBHelper(this);
			db.finishTrack(track.trackNumber, endTime, trackError ? 1 : 0);
			db.close();
		}
		handler.removeCallbacksAndMessages(null);

		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
			stopLocationUpdateG();
		else
			stopLocationUpdate();

		// On a full stop with an LBX server, the server is closed with the finished track and all
		// tracks in ascending order. Without one, the hotspot is turned off and "end" is broadcast
		// here.
		if (!isLbxReset) {
			if (udpLBXServer != null) {
				DataDBHelper db = new DataDBHelper(this);
				ArrayList<LBTrack> tracks = db.getTracks("ASC");
				db.close();
				udpLBXServer.close(track, tracks);
				udpLBXServer = null;
			} else {
				if (DeviceUtils.isWiFiTetheringEnabled(wifiManager)) {
					DeviceUtils.setWifiTetheringEnabled(this,
							wifiManager, false);
				}
				sendEndStatus();
			}
			track = null;
		} else {
			if (udpLBXServer != null) {
				udpLBXServer.stopServer();
				udpLBXServer = null;
			}
		}
	}

	/**
	 * Counts one connection error. The first four return false so the caller reconnects; the fifth
	 * and later return true. Before the UDP server exists, exceeding the limit also broadcasts the
	 * error and stops the registration. Once it runs, the registration goes on and WiFiCheckerTask
	 * resets the counter and reconnects.
	 */
	private boolean checkConnectionError() {
		connectionErrorCount++;
		if (udpServer == null && connectionErrorCount > MAX_CONNECTION_ERROR_COUNT) {
			sendErrorStatus();
			logE("STOP REGISTRATION checkConnectionError");
			stopRegistration();
			return true;
		} else if (udpServer != null
				&& connectionErrorCount > MAX_CONNECTION_ERROR_COUNT)
			return true;

		logE("checkConnectionError " + connectionErrorCount);
		return false;
	}

	private void sendConnectedStatus() {
		final Intent intent = new Intent("event-data-trans");
		intent.putExtra("command", "connected");
		sendBroadcast(intent);
	}

	/**
	 * Full snapshot for the UI: registration flag, finished archives, track, devices sorted by
	 * positionId, and LBX state.
	 */
	private void sendStatus() {
		final Intent intent = new Intent("event-data-trans");
		intent.putExtra("command", "status");
		intent.putExtra("isRegistrationActive", isRegistrationActive);
		intent.putExtra("archivedEndedIds", archivedEndedIds);
		intent.putExtra("track", track);
		intent.putParcelableArrayListExtra("datas", getSortedData());
		intent.putExtra("lbxConnected", lbxConnected);
		intent.putExtra("lbxTimestamp", lbxTimestamp);
		sendBroadcast(intent);
	}

	private void sendErrorStatus() {
		final Intent intent = new Intent("event-data-trans");
		intent.putExtra("command", "connectionError");
		sendBroadcast(intent);
	}

	private void sendLBXStatus() {
		final Intent intent = new Intent("event-data-trans");
		intent.putExtra("command", "lbx_status");
		intent.putExtra("lbxConnected", lbxConnected);
		intent.putExtra("lbxTimestamp", lbxTimestamp);
		sendBroadcast(intent);
	}

	private void sendEndStatus() {
		final Intent intent = new Intent("event-data-trans");
		intent.putExtra("command", "end");
		sendBroadcast(intent);
	}

	/**
	 * Finishes each unfinished track at its last timestamp, with no error. When that equals the
	 * start time, one millisecond is added so the stop comes after the start.
	 */
	private void closeOldTracks() {
		DataDBHelper db = new DataDBHelper(this);
		ArrayList<LBTrack> notFinished = db.getNotFinishedTracks();
		for (LBTrack t : notFinished) {
			db.finishTrack(t.trackNumber,
					t.startTime == t.lastTimestamp ? t.lastTimestamp + 1
							: t.lastTimestamp, 0);
		}
		db.close();
	}

	/**
	 * The time-based id is only the PendingIntent request code, so each call gets its own
	 * PendingIntent while the notification keeps LOCATION_NOTIFI_ID. A null text shows the "in
	 * registration" string.
	 */
	private void showNotification(String text) {
		int id = (int) System.currentTimeMillis();

		NotificationCompat.Builder b = new NotificationCompat.Builder(this,
				"general")
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setSmallIcon(
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_white_24dp
								: R.mipmap.ic_launcher)
				.setContentTitle(getString(R.string.app_name).toUpperCase())
				.setContentText(
						text == null ? getString(R.string.in_registration)
								: text)
				.setStyle(
						new NotificationCompat.BigTextStyle().bigText(text == null ? getString(R.string.in_registration)
								: text));

		Intent intent = new Intent(this, MainActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, id,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		b.setContentIntent(pendingIntent);

		Notification notification = b.build();
		this.startForeground(LOCATION_NOTIFI_ID, notification);
	}

	private void hideNotification() {
		this.stopForeground(true);
	}

	private void addDeviceToDB(LBData lbData) {
		// This device type is stored as four temperature rows with ids number plus 0 to 3 million
		// and two door rows with ids number plus 4 and 5 million. lbData.positionId keeps the value of
		// the last row added.
		if (lbData.deviceType == LBDevice.TERMOMETER_LB533) {
			for (int i = 0; i < 4; i++) {
				LBDevice device = new LBDevice();
				device.trackId = track.trackNumber;
				device.deviceId = lbData.deviceId + (i * 1000000);
				device.name = lbData.name;
				device.deviceType = LBDevice.TERMOMETER533;
				device.ipAddress = lbData.ipAddress;
				device.alarm = new Alarm();
				device.alarm.low = (int) lbData.lowLimits[i];
				device.alarm.high = (int) lbData.highLimits[i];
				device.active = lbData.statusFlags[i];
				device.input = i;
				DataDBHelper db = new DataDBHelper(this);
				lbData.positionId = db.addDevice(device);
				db.close();
			}
			for (int i = 0; i < 2; i++) {
				LBDevice device = new LBDevice();
				device.trackId = track.trackNumber;
				device.deviceId = lbData.deviceId + ((i + 4) * 1000000);
				device.name = lbData.name;
				device.deviceType = LBDevice.DOORMETER533;
				device.ipAddress = lbData.ipAddress;
				device.alarm = new Alarm();
				device.alarm.door = lbData.doorLimits[i];
				device.active = lbData.auxFlags[i];
				device.input = i;
				DataDBHelper db = new DataDBHelper(this);
				lbData.positionId = db.addDevice(device);
				db.close();
			}
		} else {
			// Other device types get one row from channel 0 limits and are always active.
			LBDevice device = new LBDevice();
			device.trackId = track.trackNumber;
			device.deviceId = lbData.deviceId;
			device.name = lbData.name;
			device.deviceType = lbData.deviceType;
			device.ipAddress = lbData.ipAddress;
			device.alarm = new Alarm();
			device.alarm.low = (int) lbData.lowLimits[0];
			device.alarm.high = (int) lbData.highLimits[0];
			device.alarm.door = lbData.doorLimits[0];
			device.active = true;
			DataDBHelper db = new DataDBHelper(this);
			lbData.positionId = db.addDevice(device);
			db.close();
		}
	}

	/**
	 * A test send with no LBX server creates a one-off server in manual mode, then returns;
	 * manualSendEnded drops it afterwards. A test send with a running server forces a send. Live
	 * data is forwarded only when a packet, a track, the LBX server and the UDP server all exist.
	 */
	private void sendDataToLBX(LBData lbData, boolean isTest) {
		if (udpLBXServer == null && isTest) {
			DataDBHelper db = new DataDBHelper(this);
			this.udpLBXServer = new UDPLBXServer(this, this, lbxIp,
					Integer.parseInt(lbxPort), ssid, proxyLogin,
					proxyPassword, deviceId, deviceName);
			ArrayList<LBTrack> tracks = db.getTracksToSend();
			this.udpLBXServer.setNewData(null, track, tracks, true);
			db.close();
			return;
		} else if (udpLBXServer != null && isTest) {
			forceSend = true;
			udpLBXServer.forceSend();
		}
		if (lbData == null || track == null)
			return;
		DataDBHelper db = new DataDBHelper(this);
		if (udpLBXServer != null) {
			ArrayList<LBTrack> tracks = db.getTracksToSend();
			if (udpServer != null)
				udpLBXServer.setNewData(lbData, track, tracks, false);
		}
		db.close();
	}

	private ArrayList<LBData> getSortedData() {
		ArrayList<LBData> datas = new ArrayList<>(
				this.devicesLastData.values());
		Collections.sort(datas, new Comparator<LBData>() {
			@Override
			public int compare(LBData lhs, LBData rhs) {
				// Ascending by positionId, the value returned when the device row was added.
				return lhs.positionId == rhs.positionId ? 0
						: lhs.positionId > rhs.positionId ? 1 : -1;
			}
		});
		return datas;
	}

	/**
	 * Looks up the cache by the packet's device id. On a miss it reads from the database by the
	 * service's deviceId field.
	 */
	public Alarm getAlarm(LBTrack t, LBData data) {
		Alarm a = deviceAlarms.get(data.deviceId);
		if (a == null) {
			DataDBHelper db = new DataDBHelper(this);
			a = db.getAlarm(t, this.deviceId);
			db.close();
		}
		return a;
	}

	/**
	 * Writes one packet off the main thread. lbTrack and isArchive must be set before execute.
	 */
	public class TaskAddDataToDB extends AsyncTask<LBData, String, String> {

		public boolean isArchive;
		public LBTrack lbTrack;
		private long timestamp;
		private int deviceId;

		@Override
		protected String doInBackground(LBData... params) {
			if (lbTrack != null && params[0] != null) {
				LBData lbData = params[0];
				DataDBHelper db = new DataDBHelper(DataService.this);
				try {
					// errorDevices.get with default -1 means a device absent from a track's error
					// map also passes the test, and only a stored 0 skips the copy. Failures while
					// copying are swallowed so the write below still happens.
					if (tracksWithError != null && tracksWithError.size() > 0) {
						for (LBTrack t : tracksWithError) {
							if (t.errorDevices.get(lbData.deviceId, -1) != 0) {
								db.addData(t, lbData);
							}
						}
					}
				} catch (Exception e) {
				}
				db.addData(lbTrack, lbData);
				timestamp = db.getLastTimestamp(lbTrack.trackNumber, lbData.deviceId);
				deviceId = lbData.deviceId;
				// Only live packets raise the track's change counter in the database; archive
				// packets do not.
				if (!isArchive) {
					db.updateChanges(lbTrack.trackNumber);
				}
				db.close();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the main thread, so the UDP server is updated there.
			// The counter of the task's own track is raised here too, off the background thread.
			if (!isArchive && lbTrack != null)
				lbTrack.changes++;
			if (udpServer != null)
				udpServer.refreshLastTimestamp(this.deviceId, this.timestamp);
		}
	}

	/**
	 * Drops packets while no track exists. New device ids are admitted until the devicesCount
	 * field is reached, so with devicesCount 2 and two known ids a third id is logged and ignored.
	 * Every admitted packet is queued for the database. Archive packets only broadcast
	 * "event-archive-data". Live packets go on to LBX forwarding, alarms, the timeout, storage,
	 * the UI broadcast and the notification text.
	 */
	@Override
	public void dataReceive(final LBData lbData) {
		long start = System.currentTimeMillis();

		try {

			if (track == null)
				return;

			if (devicesLastData.size() == devicesCount
					&& !devicesLastData.containsKey("" + lbData.deviceId)) {
				logE(lbData.deviceId + " MAX DEVICES");
				return;
			}

			if (devicesLastData.size() < devicesCount
					&& !devicesLastData.containsKey("" + lbData.deviceId)) {
				devicesLastData.put(lbData.deviceId + "", lbData);
				addDeviceToDB(lbData);
				increaseChanges();
				increaseConfig();
			}

			TaskAddDataToDB task = new TaskAddDataToDB();
			task.lbTrack = track;
			task.isArchive = lbData.hasRecords;
			task.execute(lbData);

			if (lbData.hasRecords) {
				if (lbData.name.length() == 0) {
					LBData stored = devicesLastData.get(lbData.deviceId + "");
					if (stored != null)
						lbData.name = stored.name;
				}
				sendBroadcast(new Intent("event-archive-data"));
				track.lastTimestamp = System.currentTimeMillis();
				return;
			} else {
				sendDataToLBX(lbData, false);
				lbData.pendingReset = false;
				// Each live packet cancels the device's pending timeout; a new one is posted below
				// only if the packet sets timerEnabled.
				final Runnable r = timeoutsRunnable.get(lbData.deviceId);
				if (r != null)
					handler.removeCallbacks(r);
				// Temperature channels 0–3 use key deviceId + i × 1000000 and doors 0–1 use
				// deviceId + (i + 4) × 1000000; device 1432's door 1 is key 5001432. When
				// temperature and door alarm together on channel 0 or 1, the door key decides
				// whether this is new.
				for (int i = 0; i < 4; i++) {
					if (lbData.aboveLimit[i] || lbData.belowLimit[i]
							|| (i < 2 && lbData.doorAlarms[i])) {
						int alarm = this.alarms.get(lbData.deviceId + i
								* 1000000, 0);
						if (i < 2 && lbData.doorAlarms[i])
							alarm = this.alarms.get(lbData.deviceId + (i + 4)
									* 1000000, 0);
						boolean isScreenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE))
								.isScreenOn();
						if ((!isMainViewActive || !isScreenOn) && alarm == 0) {
							// turn the screen on
							PowerManager.WakeLock fullWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
											PowerManager.SCREEN_BRIGHT_WAKE_LOCK
													| PowerManager.ACQUIRE_CAUSES_WAKEUP,
											"TransLogger:showScreen");
							// Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on; the lock
							// is released at once because only the wake-up is needed.
							fullWakeLock.acquire();
							fullWakeLock.release();
							if (!isMainViewActive) {
								final Intent intent = new Intent(this,
										MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
								startActivity(intent);
							}
						}
						if (alarm == 0) {
							playAlarm();
						}

						if (lbData.aboveLimit[i] || lbData.belowLimit[i])
							alarms.append(lbData.deviceId + i * 1000000, 1);
						if (i < 2 && lbData.doorAlarms[i])
							alarms.append(lbData.deviceId + (i + 4) * 1000000, 1);
					}
					if (!lbData.aboveLimit[i] && !lbData.belowLimit[i]) {
						alarms.append(lbData.deviceId + i * 1000000, 0);
					}
					if (i < 2 && !lbData.doorAlarms[i])
						alarms.append(lbData.deviceId + (i + 4) * 1000000, 0);
				}

				// The timeout fires after two reporting intervals without a live packet, for
				// example 120000 ms for intervalMs 60000. It sounds the alarm, marks the device
				// pendingReset, removes it from LBX and refreshes the UI.
				if (lbData.timerEnabled) {
					final Runnable timeoutRunnable = () -> {
                        logE("Device " + lbData.deviceId + " timeout");
                        playAlarm();
                        lbData.pendingReset = true;
                        if (udpLBXServer != null)
                            udpLBXServer.removeData(lbData);
                        sendStatus();
                    };
					handler.postDelayed(timeoutRunnable,
							lbData.intervalMs * 2);
					timeoutsRunnable.put(lbData.deviceId, timeoutRunnable);
				}

				if (lbData.name.length() == 0)
					lbData.name = devicesLastData.get(lbData.deviceId + "").name;
				devicesLastData.put(lbData.deviceId + "", lbData);
				addDeviceToDB(lbData);
				track.lastTimestamp = System.currentTimeMillis();

				ArrayList<LBData> datas = getSortedData();
				final Intent intent = new Intent("event-data-trans");
				intent.putExtra("command", "new-data");
				intent.putExtra("track", track);
				intent.putParcelableArrayListExtra("datas", datas);
				sendBroadcast(intent);

				// With deviceType 0 the text lists the first temperature of each device, such as
				// "T 4.5°C  T 5.0°C  ". Otherwise it lists the active channels of the first sorted
				// device. Only versions before Android O update the notification this way.
				StringBuilder sb = new StringBuilder();
				if (deviceType == 0) {
					for (LBData d : datas) {
						sb.append("T").append(" ")
								.append(d.temps[0]).append("°C").append("  ");
					}
				} else {
					final LBData d = datas.get(0);
					for (int i = 0; i < 4; i++) {
						if (d.statusFlags[i])
							sb.append("T").append(" ")
									.append(d.temps[i]).append("°C")
									.append("  ");
					}
				}
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
					showNotification(sb.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		long elapsed = System.currentTimeMillis() - start;
		if (elapsed > 10)
			logE("dataReceive " + elapsed + "ms");
	}

	/**
	 * During an archive download, network switching is blocked and the device's LBX data removed.
	 * Dropping its id from archivedEndedIds makes the status show the download as running.
	 */
	@Override
	public void getDataArchiveBegin(LBData data) {
		logE("getDataArchiveBegin");
		if (wifiGSMSwitcher != null) {
			wifiGSMSwitcher.setSwitcherBlocked(true);
		}

		if (udpLBXServer != null)
			udpLBXServer.removeData(data);

		for (int i = 0, l = archivedEndedIds.size(); i < l; i++) {
			if (archivedEndedIds.get(i) == data.deviceId) {
				archivedEndedIds.remove(i);
				break;
			}
		}
		sendStatus();
	}

	/**
	 * Marks the archive as finished. For every error track listing this device it bumps and
	 * commits errorChanges and clears the device's error flag. A track whose error map becomes
	 * empty loses its track error and leaves tracksWithError. The device's last live packet then
	 * goes to LBX and switching is allowed again.
	 */
	@Override
	public void dataArchiveReceiveEnded(LBData data) {
		logE("dataArchiveReceiveEnded " + data.deviceId);
		increaseChanges();
		archivedEndedIds.add(data.deviceId);

		DataDBHelper db = new DataDBHelper(DataService.this);

		if (tracksWithError != null && tracksWithError.size() > 0) {
			ArrayList<LBTrack> toRemove = new ArrayList<>();
			for (LBTrack t : tracksWithError) {
				if (t.errorDevices.get(data.deviceId, -1) != 0) {
					errorChanges++;
					SharedPreferences.Editor prefsEditor = getErrorSharedPreferences()
							.edit();
					prefsEditor.putInt("errorChanges", errorChanges);
					prefsEditor.commit();
					db.removeErrorForDeviceTrack(t.trackNumber, data.deviceId);
					t.errorDevices.delete(data.deviceId);
					if (t.errorDevices.size() == 0) {
						toRemove.add(t);
						db.removeTrackError(t.trackNumber);
					}
				}
			}
			tracksWithError.removeAll(toRemove);
		}

		// The end may be posted just before the registration stops and run after it.
		if (track != null)
			db.updateChanges(track.trackNumber);
		db.close();

		try {
			sendDataToLBX(devicesLastData.get(data.deviceId + ""), false);
		} catch (Exception e) {
		}
		// notify
		sendStatus();

		if (wifiGSMSwitcher != null) {
			wifiGSMSwitcher.setSwitcherBlocked(false);
		}
	}

	/**
	 * Treats a stopped UDP server as a failed registration: a full stop, then the track is deleted
	 * from the database and "error" is broadcast.
	 */
	@Override
	public void onServerStopped() {
		logE("STOP REGISTRATION onServerStopped");
		// stopRegistration clears the static track, so the one to delete is kept here.
		final LBTrack stoppedTrack = track;
		stopRegistration();
		if (stoppedTrack != null) {
			DataDBHelper db = new DataDBHelper(this);
			db.deleteTrack(stoppedTrack);
			db.close();
		}
		handler.removeCallbacksAndMessages(null);
		handlerDebug.removeCallbacksAndMessages(null);
		track = null;
		Intent intent = new Intent("event-data-trans");
		intent.putExtra("command", "error");
		sendBroadcast(intent);
	}

	// restarts the registration 30 s after an LBX connection error
	@Override
	public void onLBXConnectionError() {
		stopRegistration(true);
		handlerRestart.postDelayed(() -> startRegistration(true), 30000);
	}

	@Override
	public void statusLBXServer(boolean isConnection, long timestamp) {
		lbxConnected = isConnection;
		lbxTimestamp = timestamp;
		sendLBXStatus();
	}

	@Override
	public void serverReleased() {
		if (DeviceUtils.isWiFiTetheringEnabled(wifiManager)) {
			DeviceUtils.setWifiTetheringEnabled(this,
					wifiManager, false);
		}
		sendEndStatus();
	}

	/**
	 * Lifts a Wi-Fi block only while registering, then asks the switcher to return to Wi-Fi.
	 */
	@Override
	public void serverSleep() {
		if (wifiCheckerBlockWiFi && isRegistrationActive) {
			wifiCheckerBlockWiFi = false;
			if (wifiGSMSwitcher != null)
				wifiGSMSwitcher.switchToWiFi();
		}
	}

	@Override
	public void sendEnded(boolean isSuccess) {
		Intent intent = new Intent("lbx-data-trans");
		intent.putExtra("status", isSuccess);
		sendBroadcast(intent);
		forceSend = false;
	}

	/**
	 * Dropping the one-off server makes the next "send_to_lbx" build a fresh one.
	 */
	@Override
	public void manualSendEnded(boolean isSuccess) {
		udpLBXServer = null;
		Intent intent = new Intent("lbx-data-trans");
		intent.putExtra("status", isSuccess);
		sendBroadcast(intent);
	}

	// WIFI checker

	public void startWiFiChecker() {
		this.timer = new Timer();
		this.initializeWiFiChecker();
		this.timer.schedule(timerTask, 60000, 60000);
	}

	public void stopWiFiChecker() {
		if (timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	public void initializeWiFiChecker() {
		this.timerTask = new WiFiCheckerTask(this);
	}

	private WifiGSMSwitcher wifiGSMSwitcher;

	/**
	 * Ignores broadcasts unless a registration is active. In hotspot mode, AP state 11 counts an
	 * error and re-enables tethering, while 13 resets the count and starts the registration once.
	 * In client mode it re-enables Wi-Fi, reconnects on a wrong or missing SSID until
	 * checkConnectionError gives up, and starts the registration on the first connection to the
	 * configured SSID.
	 */
	private final BroadcastReceiver wifiApReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isRegistrationActive)
				return;

			boolean error = false;

			// The same "wifi_state" extra is read for both AP and Wi-Fi state actions.
			final int wifiApState = intent.getIntExtra("wifi_state", 0);
			if (mode == 1)
				logE("WiFiState " + DeviceUtils.getWifiState(wifiApState));
			if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)
					&& mode == 0) {
				logE("APState --> " + DeviceUtils.getTetheringState(wifiApState));
				if (wifiApState == 11) {
					checkConnectionError();
					DeviceUtils.setWifiTetheringEnabled(context,
							wifiManager, true);
				} else if (wifiApState == 13) {
					connectionErrorCount = 0;
					if (!isConnectionActive) {
						startRegistration();
					}
					isConnectionActive = true;
					sendConnectedStatus();
				}
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (mode == 1 && !wifiCheckerBlockWiFi) {
					if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
						if (wifiApState == WifiManager.WIFI_STATE_DISABLED) {
							wifiManager.setWifiEnabled(true);
						}
						if (wifiApState == WifiManager.WIFI_STATE_ENABLED) {
							DeviceUtils.connectToSSID(wifiManager,
									ssid, password, gateway);
						}
					}
					if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
						NetworkInfo info = intent
								.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
						if (info == null)
							return;
						String name = "error";
						// The network extra info carries the SSID in quotes, which are removed
						// before comparing with ssid.
						if (info.getExtraInfo() != null)
							name = info.getExtraInfo().replace("\"", "");
						if (info.isConnected()) {
							WifiInfo wifiInfo = wifiManager.getConnectionInfo();
							name = wifiInfo.getSSID();
						}
						if (!info.isConnectedOrConnecting()) {
							if (!checkConnectionError())
								DeviceUtils.connectToSSID(wifiManager,
										ssid, password, gateway);
						} else if (info.isConnected() && ssid.compareTo(name) != 0) {
							if (!checkConnectionError())
								DeviceUtils.connectToSSID(wifiManager,
										ssid, password, gateway);
						} else if (info.isConnected() && ssid.compareTo(name) == 0) {
							connectionErrorCount = 0;
							if (!isConnectionActive) {
								startRegistration();
							}
							isConnectionActive = true;
							sendConnectedStatus();
						}
					}
				}
			} else if (mode == 1 && !wifiCheckerBlockWiFi) {
				if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					if (wifiApState == WifiManager.WIFI_STATE_DISABLED) {
						wifiManager.setWifiEnabled(true);
					}
					if (wifiApState == WifiManager.WIFI_STATE_ENABLED) {
						DeviceUtils.connectToSSID(wifiManager, ssid,
								password, gateway);
					}
				}
				if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					NetworkInfo info = intent
							.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (info == null)
						return;
					String name = "error";
					if (info.getExtraInfo() != null)
						name = info.getExtraInfo().replace("\"", "");

					String state = "";
					try {
						state = info.getDetailedState().name();
					} catch (Exception e) {
						e.printStackTrace();
					}
					logE("WiFiState " + state + " " + name);
					if (name.contains("<unknown ssid>") || name.equals("0x")
							|| state.equals(NetworkInfo.DetailedState.SCANNING.name())) {
						error = true;
						logE("WRONG NAME");
					}
					if (error) {
						if (!checkConnectionError())
							DeviceUtils.connectToSSID(wifiManager,
									ssid, password, gateway);
					} else if (info.isConnectedOrConnecting() && ssid.compareTo(name) != 0 || !info.isConnectedOrConnecting()) {
						if (!checkConnectionError())
							DeviceUtils.connectToSSID(wifiManager,
									ssid, password, gateway);
					} else if (info.isConnected() && ssid.compareTo(name) != 0) {
						if (!checkConnectionError())
							DeviceUtils.connectToSSID(wifiManager,
									ssid, password, gateway);
					} else if (info.isConnected() && ssid.compareTo(name) == 0) {
						connectionErrorCount = 0;
						if (!isConnectionActive) {
							startRegistration();
						}
						isConnectionActive = true;
						sendConnectedStatus();
					}
				}
			}
		}
	};

	@Override
	public void blockWiFi(boolean isBlock) {
		wifiCheckerBlockWiFi = isBlock;
		if (udpLBXServer != null) {
			udpLBXServer.blockSending(!isBlock);
			udpLBXServer.forceSend();
		}
	}

	@Override
	public void offlineMode() {
		if (udpLBXServer != null)
			udpLBXServer.blockSending(true);
	}

	public boolean isArchiveEnded(int deviceId) {
		if (udpServer != null) {
			return udpServer.isArchiveDataEnded(deviceId);
		} else
			return false;
	}

	/**
	 * Wraps back to 0 after 65535, keeping the value in 0..65535; apply writes asynchronously.
	 */
	public void increaseChanges() {
		changes++;
		if (changes > 65535)
			changes = 0;

		SharedPreferences.Editor prefsEditor = getSharedPreferences(
				"static", Context.MODE_MULTI_PROCESS).edit();
		prefsEditor.putInt("changes", changes);
		prefsEditor.apply();
		MMLogManager.printLog("increase changes --------> "
				+ changes);
	}

	public void increaseConfig() {
		configChanges++;
		if (configChanges > 65535)
			configChanges = 0;

		SharedPreferences.Editor prefsEditor = getSharedPreferences(
				"static", Context.MODE_MULTI_PROCESS).edit();
		prefsEditor.putInt("configChanges", configChanges);
		prefsEditor.apply();
		MMLogManager.printLog("increase configChanges --------> "
				+ configChanges);
	}

	/**
	 * When DeviceUtils.isHdxDevice is true, it turns the buzzer on for 500 ms; otherwise it plays
	 * the loaded sound twice, 500 ms apart.
	 */
	private void playAlarm() {
		if (DeviceUtils.isHdxDevice()) {
			HdxUtil.buzzerControl(1);
			handler.postDelayed(() -> HdxUtil.buzzerControl(0), 500);
		} else {
			mSoundPool.play(mSoundId, 1, 1, 1, 0, 1.0f); // Play sound
			handler.postDelayed(
					() -> mSoundPool.play(mSoundId, 1, 1, 1, 0, 1.0f), 500);
		}
	}

	/**
	 * Sets bit i when preference "input"+i is true, and missing keys count as true, so defaults
	 * give 63. Inputs 0 and 2 alone give 5. With all six off, 0 becomes 255.
	 */
	public static int getInputsConfig(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"inputs", Context.MODE_MULTI_PROCESS);
		int config = 0;
		for (int i = 0; i < 6; i++) {
			if (prefs.getBoolean("input" + i, true))
				config |= (1 << i);
		}
		return config == 0 ? 255 : config;
	}

	/**
	 * Feeds four fixed devices with random temperatures; nextInt(4) − 2 lies in −2..1, so TEST1
	 * reads −16..−13. It reposts itself every 60 s until handlerDebug is cleared, which only
	 * onServerStopped does.
	 */
	private void simulateDevices(final int delay) {
		Random r = new Random();
		handlerDebug.postDelayed(() -> {
            createDevice(1432, "TEST1", r.nextInt(4) - 2 - 14);
            createDevice(4531, "TEST2", r.nextInt(4) - 2 - 3);
            createDevice(354535, "TEST3", r.nextInt(4) - 2);
            createDevice(23, "TEST4", r.nextInt(4) - 2 + 5);

            simulateDevices(60000);
        }, delay);
	}

	/**
	 * Builds a thermometer packet with a 60 s interval and passes it to dataReceive on the handler
	 * thread, like a received packet.
	 */
	private void createDevice(int number, String name, float temp) {
		LBData data = new LBData();
		data.timestamp = System.currentTimeMillis();
		data.temps[0] = temp;
		data.deviceId = number;
		data.deviceType = LBDevice.TERMOMETER;
		data.deviceModel = name;
		data.name = name;
		data.recordCount = 3;
		data.interval = 1;
		data.sampleStep = 1;
		data.intervalMs = 60 * 1000;
		data.batteryLevel = 5;
		data.recordValues[0] = temp;

		data.recordTimes[0] = System.currentTimeMillis();
		data.recordTimes[1] = System.currentTimeMillis() - (60 * 1000);
		data.recordTimes[2] = System.currentTimeMillis() - (120 * 1000);
		data.recordTimes[3] = System.currentTimeMillis() - (180 * 1000);
		data.recordTimes[4] = System.currentTimeMillis() - (240 * 1000);

		data.channel0[0] = temp;
		data.channel0[1] = temp;
		data.channel0[2] = temp;
		data.channel0[3] = temp;
		data.recordValues[0] = temp;
		data.recordValues[1] = temp;
		data.recordValues[2] = temp;
		data.recordValues[3] = temp;
		dataReceive(data);
	}

}
