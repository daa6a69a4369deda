/*
 * Runs a data-logging session, called a registration, as a bound and started Android service. It
 * brings up Wi-Fi, as a hotspot in mode 0 or by joining the configured network in mode 1, then
 * opens a track row in TrackDatabase and receives sensor readings through UDPServer callbacks.
 * Readings are stored, alarms are raised, and status is broadcast on "event-data-trans". Commands
 * arrive as onStartCommand extras: "start" saves the settings, and startRegistration runs once the
 * Wi-Fi link is up; "stop", server failure or repeated Wi-Fi failures lead to stopRegistration,
 * which writes error rows and closes the track. Location fixes add GPS points and distance to the
 * current track. The static currentTrack and the counters persisted in SharedPreferences are
 * shared, and an optional UdpLbxServer client receives track data.
 */
package pl.elnobex.lbx_android.manager;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import hdx.HdxUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.MainActivity;
import pl.elnobex.lbx_android.common.MMLogManager;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.model.Alarm;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBDevice;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.model.WiFiCheckerTask;

import unnamed.PlayAlarmTask;
import unnamed.RegistrationTimeoutTask;
import unnamed.DataComparator;
import unnamed.SimulationTask;
import unnamed.DeviceTimeoutTask;
import unnamed.BuzzerHelper;
import unnamed.TrackDatabase;
import unnamed.StringHelper;
import unnamed.LocationUpdateCallback;
import unnamed.GpsLocationListener;
import unnamed.UdpLbxServer;

public class DataService extends android.app.Service implements UDPServer.ServerListener, UdpLbxServer.LbxConnectionListener, WifiGSMSwitcher.WifiGSMSwitcherListener {
	/**
	 * Track of the running registration. It is set by startRegistration and cleared by
	 * stopRegistration and onServerStopped. saveDevicePositions and dataArchiveReceiveEnded read
	 * its trackNumber without a null check, so they expect a registration to be active.
	 */
	public static LBTrack currentTrack;
	/**
	 * Change counters kept in static fields and persisted under the "static" and "error"
	 * preferences. loadCounters restores them, and the increment methods wrap them from 65535 back
	 * to 0.
	 */
	public static int changeCount = 0;
	public static int errorChangeCount = 0;
	public static int configChangeCount = 0;

	public final IBinder binder = new LocalBinder();
	/**
	 * Set by blockWiFi. While true, the receiver stops forcing station mode back onto the
	 * configured network.
	 */
	public boolean wifiBlocked = false;
	/**
	 * Latest reading for each device, keyed by the decimal string of its deviceId. dataReceive
	 * limits it to devicesCount entries, and startRegistration clears it.
	 */
	public HashMap<String, LBData> devices = new HashMap<>();
	/**
	 * Alarm state per channel, keyed by deviceId + channel * 1000000. Channels 0-3 are temperature
	 * inputs and 4-5 are door inputs. The value is 1 while the alarm is raised and 0 once it has
	 * cleared, so sound and screen wake-up happen only when a channel goes from 0 to 1. For
	 * example, door input 1 of device 1234 uses key 5001234.
	 */
	public SparseIntArray alarmStates = new SparseIntArray();

	public String ssid, password, gateway, lbxIp, lbxPort, port, userCarId, userTrackId, deviceName, proxyLogin, proxyPassword;
	public int mode, deviceType, alarmHigh, alarmLow, alarmDoor, wakeupInterval, stepMinutes, sampleRate, devicesCount, registrationType, deviceId;

	public long startTimestamp;

	/**
	 * Ids of devices whose archive transfer has finished. getDataArchiveBegin takes an id out
	 * again, and the list is sent with every status broadcast.
	 */
	public ArrayList<Integer> archivedEndedIds = new ArrayList<>();
	public SparseArray<Alarm> deviceAlarms = new SparseArray<>();
	public WifiManager wifiManager;
	public WifiManager.MulticastLock multicastLock;
	public UDPServer udpServer;
	public UdpLbxServer lbxClient;
	/**
	 * Older tracks still flagged with error = 1, loaded by startRegistration. Each one is removed
	 * once all of its error devices have sent their archive.
	 */
	public ArrayList<LBTrack> errorTracks;
	public WifiGSMSwitcher wifiWatchdog;
	public SoundPool soundPool;
	public int alarmSoundId;

	public PowerManager.WakeLock wakeLock;
	public boolean registrationActive = false;
	public boolean wifiLinked = false;
	public boolean activeStatus = false;
	public boolean lbxConnected = false;
	public long lbxTimestamp = 0;
	public LocationListener locationListener;
	public LocationManager locationManager;
	public FusedLocationProviderClient fusedClient;
	public LocationCallback locationCallback;
    /**
     * True while the fused provider has a callback registered. startRegistration and
     * stopRegistration use it to remove that subscription before replacing or dropping the client.
     */
    public boolean fusedUpdatesActive;
    public LocationRequest locationRequest;
	/**
	 * lastSavedLocation is the last point written to gpsTrack. previousLocation is the anchor for
	 * measuring distance. currentLocation is the latest fix with accuracy of 150 m or better.
	 */
	public Location lastSavedLocation, previousLocation, currentLocation;
	/**
	 * Wi-Fi failures since the last good link. checkConnectionError raises it, and each successful
	 * link or stopRegistration resets it to 0.
	 */
	public int connectionFailures = 0;
	/**
	 * A Handler built without arguments uses the looper of the thread that creates the service.
	 * Device timeouts, alarm stop tasks and LBX-independent delays are posted here.
	 */
	public Handler mainHandler = new Handler();

	public Handler registrationHandler = new Handler();
	public Handler simulationHandler = new Handler();
	public Handler wifiTimeoutHandler = new Handler();
	/**
	 * The pending timeout runnable for each deviceId. dataReceive cancels the old one before it
	 * posts a new one.
	 */
	public HashMap<Integer, Runnable> pendingRunnables = new HashMap<>(4);
	public TimerTask pollTask;
	/**
	 * Runs WiFiCheckerTask every minute while a registration is active. stopRegistration cancels
	 * it.
	 */
	public Timer timer;

	// Wifi state receiver, to know the current network state.
	public final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Every action is ignored unless a registration has been started.
			String action = intent.getAction();

			if (registrationActive) {
				// The access-point branch below reuses this value and compares it with the state
				// numbers it labels.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

				// In station mode the state name is only logged here.
				if (mode == 1) {
					String state = "unknown state";
					switch (wifiState) {
						case WifiManager.WIFI_STATE_ENABLED:
							state = "WIFI_STATE_ENABLED";
							break;

						case WifiManager.WIFI_STATE_ENABLING:
							state = "WIFI_STATE_ENABLING";
							break;

						case WifiManager.WIFI_STATE_UNKNOWN:
							state = "WIFI_STATE_UNKNOWN";
							break;

						case WifiManager.WIFI_STATE_DISABLING:
							state = "WIFI_STATE_DISABLING";
							break;

						case WifiManager.WIFI_STATE_DISABLED:
							state = "WIFI_STATE_DISABLED";
							break;
					}

					log("WiFiState " + state);
				}

				// is Host AP state
				if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action) && mode == 0) {
					String state = "unknown state";
					switch (wifiState) {
						case 10:
							state = "WIFI_AP_STATE_DISABLING";
							break;

						case 11:
							state = "WIFI_AP_STATE_DISABLED";
							break;

						case 12:
							state = "WIFI_AP_STATE_ENABLING";
							break;

						case 13:
							state = "WIFI_AP_STATE_ENABLED";
							break;

						case 14:
							state = "WIFI_AP_STATE_FAILED";
							break;
					}

					log("APState --> " + state);

					// When the state labelled as disabled arrives, a failure is counted and
					// tethering is switched on again whatever the check returns. If the check has
					// already stopped registration, later broadcasts are ignored because
					// registrationActive is then false.
					if (wifiState == 11) {
						checkConnectionError(DataService.this);
						DeviceUtils.setWifiTetheringEnabled(c, wifiManager, true);
					}

					// Only the first enabled state starts registration, because wifiLinked stays
					// true afterwards. A repeated broadcast therefore does not open a second
					// track, but the UI still hears "connected" each time.
					if (wifiState == 13) {
						connectionFailures = 0;
						if (!wifiLinked) {
							startRegistration();
						}
						wifiLinked = true;

						broadcastConnected(DataService.this);
					}
				}

				// Station mode, skipped while the Wi-Fi switcher blocks Wi-Fi.
				if (mode == 1 && !wifiBlocked) {
					// Radio state: a disabled radio is switched back on, and once it is enabled
					// the configured network is joined.
					if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
						if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
							wifiManager.setWifiEnabled(true);
						}

						if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
							DeviceUtils.connectToSSID(wifiManager, ssid, password, gateway);
						}
					}

					// we are in Station Mode
					// Checks if the connected SSID is the same as selected in settings.
					if (action.equals("android.net.wifi.STATE_CHANGE")) {
						NetworkInfo networkinfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

						if (networkinfo == null) {
							return;
						}

						// If no extra info is present, the placeholder "error" never equals the
						// configured ssid, so the reconnect branches below handle that case.
						String networkSSID = "error";
						if (networkinfo.getExtraInfo() != null) {
							// Quotes are stripped so the name can be compared directly with ssid
							// from the settings.
							networkSSID = networkinfo.getExtraInfo().replace("\"", "");
						}

						String detailedState = "";
						try {
							detailedState = networkinfo.getDetailedState().name();
						} catch (Exception e) {
							e.printStackTrace();
						}

						log("WiFiState " + detailedState + " " + networkSSID);

						// An unknown SSID or a scan still running counts as a failure, and the
						// network is joined again until checkConnectionError reports that the
						// limit has been passed.
						if (networkSSID.contains("<unknown ssid>") || networkSSID.equals("0x") || detailedState.equals(NetworkInfo.DetailedState.SCANNING.name())) {
							log("WRONG NAME");
							if (!checkConnectionError(DataService.this)) {
								DeviceUtils.connectToSSID(wifiManager, ssid, password, gateway);
							}
						}
						else if ((networkinfo.isConnectedOrConnecting() && ssid.compareTo(networkSSID) != 0) || !networkinfo.isConnectedOrConnecting()) {
							if (!checkConnectionError(DataService.this)) {
								DeviceUtils.connectToSSID(wifiManager, ssid, password, gateway);
							}
						} else if (networkinfo.isConnected() && ssid.compareTo(networkSSID) != 0) {
							if (!checkConnectionError(DataService.this)) {
								DeviceUtils.connectToSSID(wifiManager, ssid, password, gateway);
							}
						} else if (networkinfo.isConnected() && ssid.compareTo(networkSSID) == 0) {
							connectionFailures = 0;
							if (!wifiLinked) {
								startRegistration();
							}
							wifiLinked = true;
							broadcastConnected(DataService.this);
						}
					}
				}
			}
		}
	};

	/**
	 * Handles a new location: accumulates the travelled distance and stores the position of the current track.
	 */
	public static void onLocationChanged(DataService service, Location location) {
		if (location == null) return;
		service.log("[GPS] onLocationChanged getAccuracy " + location.getAccuracy());
		// Two accuracy bands apply. Fixes of 20 m or better feed the distance counter, and fixes
		// of 150 m or better may be stored as track points.
		float accuracy = location.getAccuracy();
		if (accuracy <= 20.0F) {
			float distance;
			// The first accurate fix becomes the anchor and adds no distance.
			if (service.previousLocation != null) {
				distance = location.distanceTo(service.previousLocation);
			} else {
				service.previousLocation = location;
				distance = 0.0F;
			}

			LBTrack track = currentTrack;
			// Distance is added, and the anchor moved, only after a step of at least 50 m, so
			// small jitter does not pile up. For example, fixes 30 m and then 60 m from the anchor
			// add nothing and then 60. Without a track the anchor stays where it is.
			if (track != null && distance >= 50.0F) {
				// The cast drops fractions, so a step of 57.8 m adds 57.
				track.gpsDistance = (int) (track.gpsDistance + distance);
				// Database and broadcast failures are swallowed. The anchor still moves on, so
				// that step is not counted again.
				try {
					TrackDatabase db = new TrackDatabase(service.getApplicationContext());
					db.updateTrackStats(currentTrack.trackNumber, System.currentTimeMillis(), currentTrack.gpsDistance);
					db.close();
					service.broadcastStatus();
				} catch (Exception ignored) {
				}
				service.previousLocation = location;
			}
		}

		if (accuracy <= 150.0F) {
			service.currentLocation = location;
			// A point is skipped when it comes sooner than min(stepMinutes minutes, 60 s) after
			// the last saved point, or lies within 150 m of it. Only fixes that pass both tests
			// are stored. With stepMinutes 5 the interval is min(300000, 60000) ms, which is 60 s.
			// With stepMinutes 0 only the distance test remains.
			if (service.lastSavedLocation != null && (location.getTime() - service.lastSavedLocation.getTime() < Math.min(service.stepMinutes * 60 * 1000, 60000)
					|| service.currentLocation.distanceTo(service.lastSavedLocation) < 150.0F)) {
				service.log("[GPS] onLocationChanged time < " + Math.min(service.stepMinutes * 60 * 1000, 60000) / 1000
						+ "s distance " + service.currentLocation.distanceTo(service.lastSavedLocation));
				// A skipped fix still refreshes the GPS timestamp and the track's lastTimestamp.
				service.saveGpsTimestamp();
				LBTrack track = currentTrack;
				if (track != null) {
					track.lastTimestamp = System.currentTimeMillis();
				}
				return;
			}

			// lastSavedLocation is updated even when no track is open. In that case current and
			// previous locations are reset instead of stored.
			service.lastSavedLocation = location;
			if (currentTrack != null) {
				service.saveGpsTimestamp();
				service.log("[GPS] saveLocation");
				TrackDatabase db = new TrackDatabase(service.getApplicationContext());
				int trackId = currentTrack.trackNumber;
				SQLiteDatabase writable = db.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("trackId", trackId);
				values.put("lat", location.getLatitude());
				values.put("lng", location.getLongitude());
				// The point time is stored in whole seconds, cut to an int.
				values.put("timestamp", (int) (location.getTime() / 1000L));
				writable.insert("gpsTrack", null, values);
				db.close();
				currentTrack.lastTimestamp = System.currentTimeMillis();
				service.currentLocation = location;
			} else {
				service.currentLocation = null;
				service.previousLocation = null;
			}
		}

		// This runs for every fix. A fix worse than 150 m passes on the previous currentLocation,
		// which may be null.
		UdpLbxServer client = service.lbxClient;
		if (client != null) {
			client.lastLocation = service.currentLocation;
		}
	}

	/**
	 * Limits number of Wifi reconnect attempts.
	 *
	 * @return true if the number of attempts was exceeded
	 */
	public static boolean checkConnectionError(DataService service) {
		// The failure is counted before the check, so the fifth failure is the first to return
		// true. While a UDPServer exists, going over the limit only tells the caller to stop
		// reconnecting. With none, registration is stopped and the UI receives connectionError.
		service.connectionFailures++;
		if (service.udpServer == null && service.connectionFailures > 4) {
			Intent intent = new Intent("event-data-trans");
			intent.putExtra("command", "connectionError");
			service.sendBroadcast(intent);

			service.log("STOP REGISTRATION checkConnectionError");
			service.stopRegistration();

			return true;
		} else if (service.udpServer != null && service.connectionFailures > 4) {
			return true;
		}

		// Only counts that are still under the limit are logged here.
		service.log("checkConnectionError " + service.connectionFailures);
		return false;
	}

	/**
	 * Tells the UI that the Wi-Fi link, hotspot or station, is up.
	 */
	public static void broadcastConnected(DataService service) {

		Intent intent = new Intent("event-data-trans");
		intent.putExtra("command", "connected");
		service.sendBroadcast(intent);
	}

	/**
	 * Add input sources to inputs configuration mask.
	 *
	 * @return current config
	 */
	public static int readInputsMask(Context context) {
		// Builds the mask from six flags, "input0" to "input5", each defaulting to enabled. Input
		// i sets bit i: all six on give 63, and inputs 0 and 2 alone give 1 | 4 = 5. If every
		// input is off, the empty mask 0 is replaced by 255.
		SharedPreferences prefs = context.getSharedPreferences("inputs", Context.MODE_MULTI_PROCESS);

		int config = 0;
		for (int i = 0; i < 6; i++) {
			if (prefs.getBoolean("input" + i, true)) {
				config = config | (1 << i);
			}
		}

		return config == 0 ? 255 : config;
	}

	public final void saveDevicePositions(LBData data) {
		// A TERMOMETER_LB533 reading is split into six channel positions. Four temperature
		// channels use deviceId + i * 1000000, and two door channels use deviceId + (i + 4) *
		// 1000000, matching the alarmStates keys. For device 42 that gives 42, 1000042, 2000042
		// and 3000042 for temperature, and 4000042 and 5000042 for the doors.
		if (data.deviceType == LBDevice.TERMOMETER_LB533) {
			for (int i = 0; i < 4; i++) {
				LBDevice device = new LBDevice();
				device.trackId = currentTrack.trackNumber;
				//noinspection MagicNumber
				device.deviceId = data.deviceId + i * 1000000;
				device.name = data.name;
				device.deviceType = LBDevice.TERMOMETER533;
				device.ipAddress = data.ipAddress;

				device.alarm = new Alarm();
				device.alarm.low = (int) data.lowLimits[i];
				device.alarm.high = (int) data.highLimits[i];
				// Whether the channel is active comes from its status flag, so disabled inputs are
				// still stored, only marked inactive.
				device.active = data.statusFlags[i];
				device.input = i;

				TrackDatabase db = new TrackDatabase(this);
				// positionId is overwritten for each channel and ends up holding the position of
				// the last door channel.
				data.positionId = db.findOrInsertDevicePosition(device);
				db.close();
			}

			for (int i = 0; i < 2; i++) {
				LBDevice device = new LBDevice();
				device.trackId = currentTrack.trackNumber;
				//noinspection MagicNumber
				device.deviceId = data.deviceId + (i + 4) * 1000000;
				device.name = data.name;
				device.deviceType = LBDevice.DOORMETER533;
				device.ipAddress = data.ipAddress;

				device.alarm = new Alarm();
				device.alarm.door = data.doorLimits[i];
				device.active = data.auxFlags[i];
				// Door channels reuse input numbers 0 and 1, and the device type tells them apart
				// from the temperature inputs.
				device.input = i;

				TrackDatabase db = new TrackDatabase(this);
				data.positionId = db.findOrInsertDevicePosition(device);
				db.close();
			}
		} else {
			// Any other device type gets a single position built from channel 0's limits, always
			// marked active.
			LBDevice device = new LBDevice();
			device.trackId = currentTrack.trackNumber;
			//noinspection MagicNumber
			device.deviceId = data.deviceId;
			device.name = data.name;
			device.deviceType = data.deviceType;
			device.ipAddress = data.ipAddress;

			device.alarm = new Alarm();
			device.alarm.low = (int) data.lowLimits[0];
			device.alarm.high = (int) data.highLimits[0];
			device.alarm.door = data.doorLimits[0];
			device.active = true;

			TrackDatabase db = new TrackDatabase(this);
			data.positionId = db.findOrInsertDevicePosition(device);
			db.close();
		}
	}

	/**
	 * Saves track opened in previous session as closed.
	 */
	public final void closeOpenTracks() {
		TrackDatabase db = new TrackDatabase(this);
		SQLiteDatabase dbRead = db.getReadableDatabase();

		// A track left open by an earlier session is recognised by timestampStart equal to
		// timestampEnd. In the mapping below, timestampEnd lands in stopTime and the timestamp
		// column lands in lastTimestamp.
		String query = "SELECT id, timestampStart, timestampEnd, userCarId, userTrackId, timestamp, tempAlarmLow, tempAlarmHigh, doorAlarm, error, changes, type, inputsConfig, gpsDistance FROM track WHERE timestampStart == timestampEnd";
		Cursor cursor = dbRead.rawQuery(query, new String[0]);
		// An empty result leaves the cursor after the last row, so the loop body never runs.
		cursor.moveToFirst();

		ArrayList<LBTrack> list = new ArrayList<>();
		while (!cursor.isAfterLast()) {
			LBTrack track = new LBTrack();
			track.trackNumber = cursor.getInt(0);
			track.startTime = cursor.getLong(1);
			track.stopTime = cursor.getLong(2);
			track.userCarId = cursor.getString(3);
			track.userTrackId = cursor.getString(4);
			track.lastTimestamp = cursor.getLong(5);
			track.tempAlarmLow = cursor.getInt(6);
			track.tempAlarmHigh = cursor.getInt(7);
			track.doorAlarm = cursor.getInt(8);
			track.error = cursor.getInt(9);
			track.changes = cursor.getInt(10);
			track.type = cursor.getInt(11);
			track.inputsConfig = cursor.getInt(12);
			track.gpsDistance = cursor.getInt(13);

			list.add(track);

			cursor.moveToNext();
		}

		cursor.close();

		// Rows are collected first and updated after the cursor is closed, so the update does not
		// run while the query cursor is open.
		for (LBTrack track : list) {
			int trackId = track.trackNumber;
			// The end becomes the last timestamp seen. When that equals the start, one is added so
			// the row no longer matches the open-track query. For example, start 1000 and last
			// 1000 give end 1001. The error flag is written as 0.
			long endTime = track.startTime == track.lastTimestamp ? track.lastTimestamp + 1 : track.lastTimestamp;

			db.updateTrackEnd(trackId, endTime, 0);
		}

		db.close();
	}

	/**
	 * @param number     id of simulated device
	 * @param sensorName name of simulated device
	 */
	public final void simulateData(int number, String sensorName, float temp) {
		// Builds a fake single-channel thermometer reading and passes it through the same
		// dataReceive path as a real one. recordTimes get five entries one minute apart going back
		// from now, and channel0 and recordValues get four copies of temp.
		LBData data = new LBData();
		data.receivedAt = System.currentTimeMillis();
		data.temps[0] = temp;
		data.deviceId = number;
		data.deviceType = LBDevice.TERMOMETER;
		data.deviceModel = sensorName;
		data.name = sensorName;
		data.recordCount = 3;
		data.interval = 1;
		data.sampleStep = 1;
		data.intervalMs = 60 * 1000;
		data.batteryVoltage = 5;
		data.recordValues[0] = temp;

		data.recordTimes[0] = System.currentTimeMillis();
		data.recordTimes[1] = System.currentTimeMillis() - 60000L;
		data.recordTimes[2] = System.currentTimeMillis() - 120000L;
		data.recordTimes[3] = System.currentTimeMillis() - 180000L;
		data.recordTimes[4] = System.currentTimeMillis() - 240000L;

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

	@Override
	public void dataArchiveReceiveEnded(LBData data) {
		log("dataArchiveReceiveEnded " + data.deviceId);

		// A finished archive counts as one change, and its device id is reported to the UI through
		// archivedEndedIds.
		incrementChangeCount();

		archivedEndedIds.add(data.deviceId);

		TrackDatabase db = new TrackDatabase(this);
		if (errorTracks != null && errorTracks.size() > 0) {
			ArrayList<LBTrack> removeList = new ArrayList<>();
			for (LBTrack errorTrack : errorTracks) {
				// -1 means this error track has no error row for the device.
				int error = errorTrack.errorDevices.get(data.deviceId, -1);
				if (error != -1) {
					// The error counter is raised once for each error track the device is cleared
					// from.
					errorChangeCount++;
					SharedPreferences prefs = getSharedPreferences("error", Context.MODE_MULTI_PROCESS);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putInt("errorChanges", errorChangeCount);
					prefsEditor.apply();

					int trackId = errorTrack.trackNumber;

					SQLiteDatabase writable = db.getWritableDatabase();
					writable.delete("error", "trackId = ? AND deviceId = ?", new String[]{String.valueOf(trackId), String.valueOf(data.deviceId)});

					// update the track's errorDevices cache
					errorTrack.errorDevices.delete(data.deviceId);

					// When a track has no error devices left, its error and changes columns are
					// reset, its remaining error rows are deleted, and it leaves errorTracks.
					if (errorTrack.errorDevices.size() == 0) {
						removeList.add(errorTrack);

						trackId = errorTrack.trackNumber;

						writable = db.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("error", 0);
						values.put("changes", 0);
						writable.update("track", values, "id = ?", new String[]{"" + trackId});

						writable.delete("error", "trackId = ?", new String[]{String.valueOf(trackId)});
					}
				}
			}

			// Tracks are removed after the loop, because removing them inside the for-each would
			// throw ConcurrentModificationException.
			errorTracks.removeAll(removeList);
		}
		// The current track's changes column is raised as well, so currentTrack must not be null
		// here.
		db.incrementChanges(currentTrack.trackNumber);

		db.close();

		try {
			// The stored reading is passed on to the LBX client. Any failure, such as a device not
			// in the map, is ignored.
			updateLbxClient(devices.get("" + data.deviceId), false);
		} catch (Exception ignored) {
		}

		broadcastStatus();

		// Lets the Wi-Fi/GSM switcher act again, now that the transfer it was held for has
		// finished.
		if (wifiWatchdog != null) {
			wifiWatchdog.setSwitcherBlocked(false);
		}
	}

	@Override
	public void getDataArchiveBegin(LBData data) {
		log("getDataArchiveBegin");

		// The watchdog stays held for the whole archive transfer and is released in
		// dataArchiveReceiveEnded.
		if (wifiWatchdog != null) {
			wifiWatchdog.setSwitcherBlocked(true);
		}

		if (lbxClient != null && data != null) {
			// A fresh archive makes the LBX client forget this device's earlier data entry.
			lbxClient.dataDevices.remove(Integer.valueOf(data.deviceId));
		}

		// remove the device from the list of ended archives
		int count = archivedEndedIds.size();
		for (int i = 0; i < count; i++) {
			// Only the first matching id is removed, and the loop stops there.
			if (archivedEndedIds.get(i) == data.deviceId) {
				archivedEndedIds.remove(i);
				break;
			}
		}

		broadcastStatus();
	}

	@SuppressLint("WakelockTimeout")
	@Override
	public void dataReceive(LBData data) {
		long start = System.currentTimeMillis();
		try {
			if (currentTrack != null) {
				// A new device is refused once devicesCount devices are stored. With devicesCount
				// 0 every reading is refused, because 0 == 0.
				if (devices.size() == devicesCount && !devices.containsKey("" + data.deviceId)) {
					log(data.deviceId + " MAX DEVICES");
					return;
				}

				// The first reading from a new device stores it, records its channel positions and
				// counts one change and one configuration change.
				if (devices.size() < devicesCount && !devices.containsKey("" + data.deviceId)) {
					devices.put("" + data.deviceId, data);
					saveDevicePositions(data);
					incrementChangeCount();
					incrementConfigChangeCount();
				}

				// Writing to the database runs on an AsyncTask, so dataReceive never waits for
				// SQLite.
				SaveDataTask task = new SaveDataTask();
				task.track = currentTrack;
				task.isArchive = data.hasRecords;
				task.execute(data);

				// Archive records are saved and announced, but they skip alarm checks, timeouts
				// and LBX forwarding.
				if (data.hasRecords) {
					if (data.name.length() == 0) {
						LBData stored = devices.get("" + data.deviceId);
						if (stored != null) data.name = stored.name;
					}

					Intent intent = new Intent("event-archive-data");
					sendBroadcast(intent);
					currentTrack.lastTimestamp = System.currentTimeMillis();

					return;
				}

				// Only live readings reach the LBX client from here, and it forwards them only
				// while a UDPServer exists.
				updateLbxClient(data, false);
				data.pendingReset = false;

				// Any earlier timeout for this device is cancelled, even if this reading does not
				// post a new one.
				Runnable prevRunnable = pendingRunnables.get(data.deviceId);
				if (prevRunnable != null) {
					mainHandler.removeCallbacks(prevRunnable);
				}

				// Channels 0-3 are temperature inputs. Door flags exist only for channels 0 and 1.
				for (int i = 0; i < 4; i++) {
					if (data.aboveLimit[i] || data.belowLimit[i] || (i < 2 && data.doorAlarms[i])) {
						//noinspection MagicNumber
						int state = alarmStates.get(data.deviceId + i * 1000000, 0);
						// When a door alarm is set on channel 0 or 1, the door key's state decides
						// instead of the temperature key's. For device 7, channel 1 then reads key
						// 5000007 instead of 1000007.
						if (i < 2 && data.doorAlarms[i]) {
							//noinspection MagicNumber
							state = alarmStates.get(data.deviceId + (i + 4) * 1000000, 0);
						}

						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						if (pm != null) {
							boolean isScreenOn = pm.isScreenOn();
							// appHidden is true when the activity is not reported active or the
							// screen is off. The screen is woken only in that case.
							boolean appHidden = !activeStatus || !isScreenOn;
							// The screen is woken only when the app is not in view and this alarm
							// has just started.
							if (appHidden && state == 0) {
								pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
								if (pm != null) {
									//noinspection deprecation
									PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TransLogger:showScreen");
									mWakeLock.acquire();
									mWakeLock.release();
								}

								if (!activeStatus) {
									Intent mainIntent = new Intent(this, MainActivity.class);
									mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
									startActivity(mainIntent);
								}
							}
						}

						// Sound plays only on the first reading that raises the alarm. Later
						// readings with the same alarm stay silent until the channel clears. Each
						// channel that newly goes into alarm plays once.
						if (state == 0) playAlarm();

						if (data.aboveLimit[i] || data.belowLimit[i]) {
							//noinspection MagicNumber
							alarmStates.append(data.deviceId + i * 1000000, 1);
						}

						if (i < 2 && data.doorAlarms[i]) {
							//noinspection MagicNumber
							alarmStates.append(data.deviceId + (i + 4) * 1000000, 1);
						}
					}

					// Any temperature channel without a limit flag is cleared, including channels
					// that never raised an alarm.
					if (!data.aboveLimit[i] && !data.belowLimit[i]) {
						//noinspection MagicNumber
						alarmStates.append(i * 1000000 + data.deviceId, 0);
					}

					if (i < 2 && !data.doorAlarms[i]) {
						//noinspection MagicNumber
						alarmStates.append((i + 4) * 1000000 + data.deviceId, 0);
					}
				}

				// The timeout fires after twice the device interval unless the next reading
				// cancels it first. With intervalMs 60000 it is due after 120 s.
				if (data.timerEnabled) {
					Runnable r = new DeviceTimeoutTask(this, data);

					mainHandler.postDelayed(r, data.intervalMs * 2);

					pendingRunnables.put(data.deviceId, r);
				}

				// The device is in the map here, having been stored earlier or just above, so an
				// unnamed reading takes the stored name.
				if (data.name.length() == 0) {
					data.name = devices.get("" + data.deviceId).name;
				}

				// The newest reading replaces the stored one, and its positions are saved again
				// with its current limits and flags.
				devices.put("" + data.deviceId, data);
				saveDevicePositions(data);

				currentTrack.lastTimestamp = System.currentTimeMillis();

				ArrayList<LBData> list = new ArrayList<>(devices.values());
				Collections.sort(list, DataComparator.COMPARATOR);

				Intent intent = new Intent("event-data-trans");
				intent.putExtra("command", "new-data");
				intent.putExtra("track", currentTrack);
				intent.putParcelableArrayListExtra("datas", list);
				sendBroadcast(intent);

				StringBuilder builder = new StringBuilder();
				// With deviceType 0 the text lists channel 0 of every device, such as "T 4.5°C  T
				// 5.0°C  ". Otherwise it lists each enabled channel of the first device in sorted
				// order.
				if (deviceType == 0) {
					for (LBData lb : list) {
						builder.append("T").append(" ").append(lb.temps[0]).append("\u00B0C").append("  ");
					}
				} else {
					LBData mainData = list.get(0);
					for (int i = 0; i < 4; i++) {
						if (mainData.statusFlags[i]) {
							builder.append("T").append(" ").append(mainData.temps[i]).append("\u00B0C").append("  ");
						}
					}
				}

				//noinspection ConstantConditions
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					showNotification(builder.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		long time = System.currentTimeMillis() - start;
		if (time > 10) {
			log("dataReceive " + time + "ms");
		}
	}

	/**
	 * Increments and saves changes counter
	 */
	public void incrementChangeCount() {
		// The counter wraps so it fits 16 bits: 65535 is followed by 0. apply() writes the
		// preference asynchronously.
		changeCount++;
		if (changeCount > 65535) changeCount = 0;

		SharedPreferences prefs = getSharedPreferences("static", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("changes", changeCount);
		prefsEditor.apply();
	}

	/**
	 * Increments and saves configuration changes counter
	 */
	public void incrementConfigChangeCount() {
		configChangeCount++;
		if (configChangeCount > 65535) configChangeCount = 0;

		SharedPreferences prefs = getSharedPreferences("static", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("configChanges", configChangeCount);
		prefsEditor.apply();
	}

	public final void loadCounters() {
		// Restores the counters that the increment methods persist. onCreate, startRegistration
		// and send_to_lbx call it, so the static values follow the stored ones.
		SharedPreferences prefs = getSharedPreferences("static", Context.MODE_MULTI_PROCESS);
		changeCount = prefs.getInt("changes", 0);
		configChangeCount = prefs.getInt("configChanges", 0);
		errorChangeCount = getSharedPreferences("error", Context.MODE_MULTI_PROCESS).getInt("errorChanges", 0);
	}

	/**
	 * Writes a log message.
	 *
	 * @param message to write
	 */
	public final void log(String message) {
		String cls = "[" + getClass().getSimpleName() + "] ";
		MMLogManager.writeLog(cls + message);
	}

	public final void playAlarm() {
		// HDX devices sound the buzzer, and BuzzerHelper.STOP_TASK runs 500 ms later. Other
		// devices play the loaded sound once at full volume, with no loop and normal rate, and
		// PlayAlarmTask is posted after 500 ms.
		if (DeviceUtils.isHdxDevice()) {
			HdxUtil.buzzerControl(1);
			mainHandler.postDelayed(BuzzerHelper.STOP_TASK, 500L);
		} else {
			soundPool.play(alarmSoundId, 1, 1, 1, 0, 1);
			mainHandler.postDelayed(new PlayAlarmTask(this), 500);
		}
	}

	/**
	 * Saves the time of the last location update.
	 */
	public final void saveGpsTimestamp() {
		SharedPreferences.Editor prefsEditor = getSharedPreferences("static", Context.MODE_MULTI_PROCESS).edit();
		prefsEditor.putLong("gpsTimestamp", System.currentTimeMillis());
		prefsEditor.apply();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The LocalBinder defines no members, so a bound client only gets this binder object.
		return binder;
	}

	@Override
	public void onCreate() {
		log("onCreate");
		wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

		// Covers Wi-Fi radio state, network state and hotspot state, all handled by
		// wifiStateReceiver.
		IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		//noinspection deprecation
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		this.registerReceiver(wifiStateReceiver, filter);

		// Tracks left open when an earlier process ended are closed before anything else runs.
		closeOpenTracks();
		loadCounters();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Up to ten alarm sounds can play at the same time. The alarm sound is loaded once and
			// its id is kept for playAlarm.
			soundPool = new SoundPool.Builder().setMaxStreams(10).build();
		} else {
			//noinspection deprecation
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
		}

		alarmSoundId = soundPool.load(this, R.raw.alarm, 1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy " + registrationActive);
		this.unregisterReceiver(wifiStateReceiver);

		log("STOP REGISTRATION DESTROY");
		// Destroying the service always ends the registration, closes the track and releases the
		// locks.
		stopRegistration();

		// Below Android 8 the service starts itself again right after being destroyed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (registrationActive) {
				startForegroundService(new Intent(getApplicationContext(), DataService.class));
			}
		} else {
			startService(new Intent(getApplicationContext(), DataService.class));
		}
	}

	@Override
	public void onServerStopped() {
		log("STOP REGISTRATION onServerStopped");
		// stopRegistration clears currentTrack, so the track to delete is taken first.
		LBTrack track = currentTrack;
		stopRegistration();

		if (track != null) {
			TrackDatabase db = new TrackDatabase(this);
			db.deleteTrack(track);
			db.close();
		}

		// Device timeouts and any running simulation are cancelled as well.
		mainHandler.removeCallbacksAndMessages(null);
		simulationHandler.removeCallbacksAndMessages(null);

		currentTrack = null;

		Intent intent = new Intent("event-data-trans");
		intent.putExtra("command", "error");
		// The UI receives "error" instead of the "end" that stopRegistration may already have
		// sent.
		this.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service with a null intent, which the null
		// check below handles.
		super.onStartCommand(intent, flags, startId);

		if (intent != null && intent.hasExtra("command")) {
			String command = intent.getStringExtra("command");

			log("onStartCommand --> " + command);

			if (command != null) {
				switch (command) {
					case "isActive":
						// The UI reports here whether it is in the foreground. dataReceive reads
						// this flag to decide whether to wake the screen and open MainActivity.
						activeStatus = intent.getBooleanExtra("status", false);

						// Turn off hotspot when the app is inactive and no registration is running
						if (!registrationActive && !activeStatus) {
							WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

							if (DeviceUtils.isWiFiTetheringEnabled(wifiManager)) {
								DeviceUtils.setWifiTetheringEnabled(this, wifiManager, false);
							}
						}
						break;

					case "start":
						// Settings for the next registration. Defaults used when an extra is
						// missing include alarms at -20 and 20, door alarm 1, wake-up, step and
						// sample rate of 5, and one device.
						mode = intent.getIntExtra("mode", 0);
						port = intent.getStringExtra("port");
						deviceType = intent.getIntExtra("deviceType", 0);
						alarmLow = intent.getIntExtra("alarmL", -20);
						alarmHigh = intent.getIntExtra("alarmH", 20);
						alarmDoor = intent.getIntExtra("alarmDoor", 1);
						wakeupInterval = intent.getIntExtra("wakeup", 5);
						stepMinutes = intent.getIntExtra("step", 5);
						sampleRate = intent.getIntExtra("samp", 5);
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
						startTimestamp = intent.getLongExtra("startTimestamp", System.currentTimeMillis());
						registrationType = intent.getIntExtra("registrationType", 0);
						devicesCount = intent.getIntExtra("devicesCount", 1);
						deviceId = intent.getIntExtra("deviceId", 0);

						// The service enters the foreground before Wi-Fi setup starts, so the long
						// setup runs as a foreground service.
						showNotification(null);

						registrationActive = true;
						log("initRegistration");

						connectionFailures = 0;
						// In hotspot mode an already enabled hotspot starts registration at once.
						// Otherwise tethering is turned on, and the receiver starts registration
						// when the hotspot state labelled enabled arrives.
						if (mode == 0) {
							if (DeviceUtils.isWiFiTetheringEnabled(wifiManager)) {
								Intent newIntent = new Intent("event-data-trans");
								newIntent.putExtra("command", "connected");
								this.sendBroadcast(newIntent);

								startRegistration();
							} else {
								DeviceUtils.setWifiTetheringEnabled(this, wifiManager, true);
							}
						} else {
							// In station mode registration starts from the receiver once the
							// configured network is joined. RegistrationTimeoutTask is posted for
							// 30 s, and startRegistration cancels it by clearing
							// wifiTimeoutHandler.
							DeviceUtils.connectToSSID(wifiManager, ssid, password, gateway);
							wifiTimeoutHandler.postDelayed(new RegistrationTimeoutTask(this), 30 * 1000);
						}
						break;

					case "stop":
						log("STOP REGISTRATION USER");
						stopRegistration();
						break;

					case "status":
						broadcastStatus();
						break;

					case "clear_socket":
						// UDPServer's loop opens a new socket on its next round.
						if (udpServer != null) udpServer.closeSocket();
						break;

					case "send_to_lbx":
						// Counters are reloaded first, so the LBX client sees the persisted change
						// counts.
						loadCounters();

						lbxIp = intent.getStringExtra("lbxIp");
						lbxPort = intent.getStringExtra("lbxPort");
						ssid = intent.getStringExtra("ssid");
						proxyLogin = intent.getStringExtra("proxyLogin");
						proxyPassword = intent.getStringExtra("proxyPassword");
						deviceName = intent.getStringExtra("deviceName");
						deviceId = intent.getIntExtra("deviceId", 0);

						// This creates the LBX client if none exists. Otherwise it resets the
						// client's lastRequestTime.
						updateLbxClient(null, true);
						break;
				}
			}
		}

		// The service asks to be restarted whatever the command was.
		return START_STICKY;
	}

	public final void updateLbxClient(LBData data, boolean init) {
		// With init and no client, a client is created from the saved settings and given all
		// tracks, and the method returns without forwarding data. lbxPort must parse as an int, or
		// parseInt throws.
		if (lbxClient == null && init) {
			TrackDatabase db = new TrackDatabase(this);
			lbxClient = new UdpLbxServer(this, this, lbxIp, Integer.parseInt(lbxPort), ssid, proxyLogin, proxyPassword, deviceId, deviceName);
			ArrayList<LBTrack> tracks = db.loadAllTracks();
			lbxClient.updateTrack(null, currentTrack, tracks, true);
			db.close();
			return;
		} else if (lbxClient != null && init) {
			// With init and an existing client, lastRequestTime is reset to 0, and any data is
			// still forwarded below.
			lbxClient.lastRequestTime = 0;
		}

		// Forwarding needs both a reading and an open track. All tracks are loaded again for each
		// forwarded reading.
		if (data != null && currentTrack != null) {
			TrackDatabase db = new TrackDatabase(this);
			if (lbxClient != null) {
				ArrayList<LBTrack> tracks = db.loadAllTracks();
				// Live records are forwarded only while the UDPServer exists.
				if (udpServer != null) {
					lbxClient.updateTrack(data, currentTrack, tracks, false);
				}
			}

			db.close();
		}
	}

	/**
	 * Broadcasts the current registration status.
	 */
	public final void broadcastStatus() {
		// Carries the full state the UI needs: registration flag, finished archive ids, current
		// track, which may be null, the sorted device list and the LBX link state.
		Intent intent = new Intent("event-data-trans");
		intent.putExtra("command", "status");
		intent.putExtra("isRegistrationActive", registrationActive);
		intent.putExtra("archivedEndedIds", archivedEndedIds);
		intent.putExtra("track", currentTrack);

		ArrayList<LBData> list = new ArrayList<>(devices.values());
		Collections.sort(list, DataComparator.COMPARATOR);
		intent.putParcelableArrayListExtra("datas", list);
		intent.putExtra("lbxConnected", lbxConnected);
		intent.putExtra("lbxTimestamp", lbxTimestamp);
		this.sendBroadcast(intent);
	}

	/**
	 * Shows the foreground service notification.
	 *
	 * @param message to show in notification.
	 */
	public final void showNotification(String message) {
		// The current time, cut to an int, is used as the PendingIntent request code, so each call
		// gets its own code.
		int id = (int) System.currentTimeMillis();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "general");
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_white_24dp : R.mipmap.ic_launcher);
		builder.setContentTitle(getString(R.string.app_name).toUpperCase());
		builder.setOngoing(true);

		if (message == null) message = getString(R.string.in_registration);
		builder.setContentText(message);

		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(message);
		builder.setStyle(style);

		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		builder.setContentIntent(PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// startForeground uses the same notification id every time, so each call replaces the
		// single registration notification instead of adding one.
		startForeground(45323543, builder.build());
	}

	/**
	 * Start data logging.
	 */
	public final void startRegistration() {
		log("startRegistration");
		// Earlier registration callbacks are dropped before a new run begins.
		registrationHandler.removeCallbacksAndMessages(null);

		SharedPreferences debugPrefs = getSharedPreferences("debug", Context.MODE_MULTI_PROCESS);
		boolean deviceSimulation = debugPrefs.getBoolean("deviceSimulation", false);

		// With the debug flag set, SimulationTask starts at once and produces fake readings.
		if (deviceSimulation) {
			simulationHandler.postDelayed(new SimulationTask(this, new Random()), 0);
		}

		// This cancels the station-mode RegistrationTimeoutTask now that the link is up.
		wifiTimeoutHandler.removeCallbacksAndMessages(null);
		DeviceUtils.keepWiFiOn(getApplicationContext(), true);
		loadCounters();
		// Each start counts as a configuration change.
		incrementConfigChangeCount();

		SharedPreferences settings = getSharedPreferences("SETTINGS", Context.MODE_MULTI_PROCESS);
		// Alarm settings and the device limit come from the SETTINGS preferences, not from the
		// devicesCount extra. Type 1 marks a track with per-device alarms and more than one
		// device.
		int alarmsConfig = settings.getInt("alarmsConfig", 1);
		int maxDevices = settings.getInt("devicesCount", 1);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// A start while registration runs replaces the locks and the timer; the old ones go first.
		if (wakeLock != null) wakeLock.release();
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TransLogger:dataservice");
		wakeLock.acquire();

		if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
		multicastLock = wifiManager.createMulticastLock("lockWifiMulticast");
		multicastLock.acquire();

		TrackDatabase db = new TrackDatabase(this);
		// Per-run state is cleared. closeOpenTracks runs before the insert, because the new row is
		// also written with start equal to end and would otherwise be closed at once.
		archivedEndedIds.clear();

		closeOpenTracks();
		this.devices.clear();
		alarmStates.clear();

		// Create the new track
		SQLiteDatabase writable = db.getWritableDatabase();
		ContentValues trackValues = new ContentValues();
		trackValues.put("userCarId", userCarId);
		trackValues.put("userTrackId", userTrackId);
		// Equal start, last and end timestamps mark the row as an open track until
		// stopRegistration or closeOpenTracks sets an end.
		trackValues.put("timestampStart", startTimestamp);
		trackValues.put("timestamp", startTimestamp);
		trackValues.put("timestampEnd", startTimestamp);
		trackValues.put("ssid", ssid);
		trackValues.put("tempAlarmLow", alarmLow);
		trackValues.put("tempAlarmHigh", alarmHigh);
		trackValues.put("doorAlarm", alarmDoor);
		trackValues.put("type", alarmsConfig == 1 && maxDevices > 1 ? 1 : 0);
		trackValues.put("inputsConfig", readInputsMask(this));
		trackValues.put("gpsDistance", 0);
		writable.insert("track", null, trackValues);

		// The newest row by ROWID is the one just inserted, which gives this run its track id.
		Cursor lastCursor = db.getReadableDatabase().rawQuery("SELECT id, timestampStart, timestampEnd, userCarId, userTrackId, timestamp, tempAlarmLow, tempAlarmHigh, doorAlarm, error, changes, type, inputsConfig, gpsDistance FROM track ORDER BY ROWID DESC limit 1", new String[0]);
		lastCursor.moveToFirst();

		LBTrack lastTrack = null;
		while (!lastCursor.isAfterLast()) {
			lastTrack = new LBTrack();
			lastTrack.trackNumber = lastCursor.getInt(0);
			lastTrack.startTime = lastCursor.getLong(1);
			lastTrack.stopTime = lastCursor.getLong(2);
			lastTrack.userCarId = lastCursor.getString(3);
			lastTrack.userTrackId = lastCursor.getString(4);
			lastTrack.lastTimestamp = lastCursor.getLong(5);
			lastTrack.tempAlarmLow = lastCursor.getInt(6);
			lastTrack.tempAlarmHigh = lastCursor.getInt(7);
			lastTrack.doorAlarm = lastCursor.getInt(8);
			lastTrack.error = lastCursor.getInt(9);
			lastTrack.changes = lastCursor.getInt(10);
			lastTrack.type = lastCursor.getInt(11);
			lastTrack.inputsConfig = lastCursor.getInt(12);
			lastTrack.gpsDistance = lastCursor.getInt(13);

			lastCursor.moveToNext();
		}
		lastCursor.close();

		int lastTrackId = lastTrack.trackNumber;
		MMLogManager.writeLog("[TRACK ID] save " + lastTrackId);
		// The new id is also written to the shared settings under key "l".
		SharedPreferences.Editor trackEditor = DeviceUtils.getSharedSettings(db.context).edit();
		trackEditor.putInt("l", lastTrackId);
		trackEditor.apply();
		MMLogManager.writeLog("[TRACK ID] created " + lastTrack.trackNumber);

		currentTrack = lastTrack;
		// The new track starts with one change, and isBackStart is set when registrationType is 1.
		currentTrack.changes = 1;
		currentTrack.isBackStart = registrationType == 1;

		// Per-device alarms: four alarm rows are written, one per indexed slot. Each reads its
		// values from the indexed settings keys, with the track-wide limits as defaults.
		if (alarmsConfig == 1 && maxDevices > 1) {
			for (int i = 0; i < 4; i++) {
				int sn = StringHelper.getIndexedInt("sn", i, settings, 0);
				int al = StringHelper.getIndexedInt("al", i, settings, alarmLow);
				int ah = StringHelper.getIndexedInt("ah", i, settings, alarmHigh);
				int ad = StringHelper.getIndexedInt("ad", i, settings, alarmDoor);

				int alarmTrackId = currentTrack.trackNumber;
				SQLiteDatabase alarmDb = db.getWritableDatabase();
				ContentValues alarmValues = new ContentValues();
				alarmValues.put("trackId", alarmTrackId);
				alarmValues.put("deviceId", sn);
				// The quoted names are passed as column identifiers, which SQLite accepts in
				// quotes.
				alarmValues.put("'tempAlarmLow'", al);
				alarmValues.put("'tempAlarmHigh'", ah);
				alarmValues.put("'doorAlarm'", ad);
				alarmDb.insert("alarms", null, alarmValues);
			}
		}

		// The Wi-Fi/GSM switcher is created only in station mode, and only when the LBX address is
		// set and lies outside the 192.168 private range.
		if (mode == 1 && wifiWatchdog == null) {
			if (lbxIp != null && lbxIp.length() > 0 && !lbxIp.contains("192.168")) {
				if (wifiWatchdog == null) wifiWatchdog = new WifiGSMSwitcher(this, this);
			}
		}

		// These are tracks still flagged with errors. Each one's errorDevices map every device with an
		// error row to 1, and incoming data is also written to these tracks by SaveDataTask.
		String query = "SELECT id, timestampStart, timestampEnd, userCarId, userTrackId, timestamp, tempAlarmLow, tempAlarmHigh, doorAlarm, error, changes, type, inputsConfig, gpsDistance FROM track WHERE error = 1";
		Cursor cursor = db.getReadableDatabase().rawQuery(query, new String[0]);
		cursor.moveToFirst();

		ArrayList<LBTrack> list = new ArrayList<>();
		while (!cursor.isAfterLast()) {
			LBTrack track = new LBTrack();
			track.trackNumber = cursor.getInt(0);
			track.startTime = cursor.getLong(1);
			track.stopTime = cursor.getLong(2);
			track.userCarId = cursor.getString(3);
			track.userTrackId = cursor.getString(4);
			track.lastTimestamp = cursor.getLong(5);
			track.tempAlarmLow = cursor.getInt(6);
			track.tempAlarmHigh = cursor.getInt(7);
			track.doorAlarm = cursor.getInt(8);
			track.error = cursor.getInt(9);
			track.changes = cursor.getInt(10);
			track.type = cursor.getInt(11);
			track.inputsConfig = cursor.getInt(12);
			track.gpsDistance = cursor.getInt(13);

			int trackId = track.trackNumber;
			Cursor errorCursor = db.getReadableDatabase().rawQuery("SELECT deviceId FROM error WHERE trackId = ?", new String[]{String.valueOf(trackId)});

			errorCursor.moveToFirst();
			SparseIntArray errorDevices = new SparseIntArray();
			while (!errorCursor.isAfterLast()) {
				errorDevices.put(errorCursor.getInt(0), 1);
				errorCursor.moveToNext();
			}
			errorCursor.close();
			track.errorDevices = errorDevices;

			list.add(track);

			cursor.moveToNext();
		}
		cursor.close();

		errorTracks = list;

		// An existing UDPServer is kept.
		if (udpServer == null) {
			// The new server gets the current error tracks and the track's back-start flag. port
			// must parse as an int.
			udpServer = new UDPServer(this, deviceType, Integer.parseInt(port), wakeupInterval, stepMinutes, sampleRate, maxDevices, errorTracks, currentTrack.isBackStart);
			udpServer.callback = this;
		}

		if (lbxClient == null) {
			// An LBX client starts only when both its address and port are set. A client left from
			// an earlier run is reused.
			if (lbxIp != null && lbxPort != null && lbxIp.length() > 0 && lbxPort.length() > 0) {
				lbxClient = new UdpLbxServer(this, this, lbxIp, Integer.parseInt(lbxPort), ssid, proxyLogin, proxyPassword, deviceId, deviceName);
				ArrayList<LBTrack> tracks = db.loadAllTracks();
				lbxClient.updateTrack(null, currentTrack, tracks, false);
			}
		}

		// The fused provider is used when Google Play services is available. Otherwise the
		// location branch below uses LocationManager.
		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (code == ConnectionResult.SUCCESS) {
			lastSavedLocation = null;
			previousLocation = null;
			currentLocation = null;

			// Initialize provider for detecting current location
			if (fusedUpdatesActive) fusedClient.removeLocationUpdates(locationCallback);
			fusedClient = LocationServices.getFusedLocationProviderClient(this);
			locationRequest = new LocationRequest();

			// interval 20 s, fastest interval 10 s, high accuracy
			locationRequest.setInterval(20000L).setFastestInterval(10000L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationCallback = new LocationUpdateCallback(this);

			if (DeviceUtils.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
				// Register the callback for location updates
				fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
			}

            fusedUpdatesActive = true;
        } else locationSetup: {
			lastSavedLocation = null;
			previousLocation = null;
			currentLocation = null;

			try {
				if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					break locationSetup;
				}

				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null) {
					// Any earlier listener is removed before a new one is created.
					if (locationListener != null) locationManager.removeUpdates(locationListener);
					locationListener = new GpsLocationListener(this);
				}
			} catch (Exception ignored) {
			}

			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000, 0, locationListener);
			} catch (Exception ignored) {
			}

			try {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 20000, 0, locationListener);
			} catch (Exception ignored) {
			}

			try {
				locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 20000, 0, locationListener);
			} catch (Exception ignored) {
			}
		}

		db.close();

		// Start the periodic task
		if (timer != null) timer.cancel();
		timer = new Timer();
		pollTask = new WiFiCheckerTask(this);
		// WiFiCheckerTask runs on the Timer's own thread, first after 60 s and then every 60 s.
		timer.schedule(pollTask, 60000L, 60000L);
	}

	public void setLbxStatus(boolean connected, long timestamp) {
		// Stores the LBX link state for later status broadcasts and sends it to the UI at once as
		// "lbx_status".
		lbxConnected = connected;
		lbxTimestamp = timestamp;

		Intent intent = new Intent("event-data-trans");
		intent.putExtra("command", "lbx_status");
		intent.putExtra("lbxConnected", lbxConnected);
		intent.putExtra("lbxTimestamp", lbxTimestamp);
		this.sendBroadcast(intent);
	}

	/**
	 * Stop data logging.
	 */
	public final void stopRegistration() {
		// Teardown runs in order: locks and timer, error rows, server, Wi-Fi and foreground state,
		// track end, timeouts, location, LBX hand-off. currentTrack is cleared last, because
		// several steps read it.
		registrationHandler.removeCallbacksAndMessages(null);

		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		WifiManager.MulticastLock lock = multicastLock;
		if (lock != null && lock.isHeld()) {
			lock.release();
		}
		multicastLock = null;

		SharedPreferences prefs = getSharedPreferences("static", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Resetting the GPS timestamp to 0 records that no fresh location is being logged.
		prefsEditor.putLong("gpsTimestamp", 0);
		prefsEditor.apply();

		// Each device that ends in a failed state gets an error row. A later registration loads
		// those rows into errorTracks, and dataArchiveReceiveEnded clears them.
		boolean error = false;
		if (udpServer != null) {
			TrackDatabase db = new TrackDatabase(this);
			for (LBData data : devices.values()) {
				boolean recordInterrupted = !udpServer.isArchiveDataEnded(data.deviceId);
				boolean notArchived = !udpServer.isArchiveOldDataEnded(data.deviceId);
				// A device counts as failed when pendingReset is set, or when its archive has not
				// ended while its old-report archive has.
				if ((recordInterrupted && !notArchived) || data.pendingReset) {
					error = true;

					// Devices are stored only while a track is open, so currentTrack is set
					// whenever this runs.
					int trackId = currentTrack.trackNumber;
					int deviceId = data.deviceId;

					SQLiteDatabase writable = db.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("trackId", trackId);
					values.put("deviceId", deviceId);

					writable.insert("error", null, values);
				}
			}

			db.close();

			// close() also clears the static last timestamps, or the next registration would
			// start with these timestamps.
			udpServer.close();
			udpServer = null;
		}

		DeviceUtils.keepWiFiOn(getApplicationContext(), false);
		log("stopRegistration");
		stopForeground(true);
		registrationActive = false;
		wifiLinked = false;
		connectionFailures = 0;
		lbxConnected = false;

		if (wifiWatchdog != null) {
			// If the switcher counted more than one offline check, Wi-Fi is switched off as the
			// switcher is closed.
			if (wifiWatchdog.offlineCount > 1) {
				wifiManager.setWifiEnabled(false);
			}
			wifiWatchdog.close();
			wifiWatchdog = null;
		}

		if (currentTrack != null) {
			// For example, 12345678 ms becomes 12345000 ms.
			long end = System.currentTimeMillis();
			// round end to seconds
			end = ((end / 1000) * 1000);
			currentTrack.stopTime = end;
			// error holds the error flag, matching the value written to the database.
			currentTrack.error = error ? 1 : 0;

			TrackDatabase db = new TrackDatabase(this);
			db.updateTrackEnd(currentTrack.trackNumber, end, error ? 1 : 0);
			db.close();
		}

		// Pending device timeouts and alarm stop tasks are dropped.
		mainHandler.removeCallbacksAndMessages(null);

		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (code == ConnectionResult.SUCCESS) {
			lastSavedLocation = null;
			previousLocation = null;
			currentLocation = null;

            if (fusedUpdatesActive) {
                fusedClient.removeLocationUpdates(locationCallback);
                fusedUpdatesActive = false;

                // The same GPS timestamp reset as above is written again when fused updates were
                // active.
                SharedPreferences settings = getSharedPreferences("static", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor sEditor = settings.edit();
                sEditor.putLong("gpsTimestamp", 0);
                sEditor.apply();
            }
        } else {
			lastSavedLocation = null;
			previousLocation = null;
			currentLocation = null;

			if (locationManager != null) {
				try {
					//noinspection NestedConditions
					if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						// removeUpdates is only called while a location permission is held,
						// matching the request path.
						locationManager.removeUpdates(locationListener);
					}
				} catch (Exception ignored) {
				}
			}
		}

		if (lbxClient != null) {
			TrackDatabase db = new TrackDatabase(this);
			// The LBX client gets the tracks in ascending order for its final hand-off.
			ArrayList<LBTrack> tracks = db.loadTracks("ASC");
			db.close();

			UdpLbxServer client = lbxClient;
			LBTrack track = currentTrack;
			client.stopped = false;
			// A client that never received anything is released at once. Any other client is
			// released after 120 s. Until then an idle client takes the final track and starts
			// sending now, and a busy one keeps it as pending, with switchPending set.
			if (client.lastReceiveTime == 0L) {
				client.log("Close no LBX connection");
				client.release();
			} else {
				client.handler.postDelayed(() -> client.release(), 120000L);
				if (!client.busy) {
					client.log("Stop not sending");
					client.service.incrementChangeCount();
					client.currentTrack = track;
					client.tracks = tracks;
					client.sessionActive = true;
					client.lastRequestTime = 0L;
					client.switchPending = false;
				} else {
					client.log("Stop is sending");
					client.pendingTrack = track;
					client.pendingTracks = tracks;
					client.switchPending = true;
				}
			}
			// The field is cleared at once, so the next registration creates a new client while
			// this one finishes.
			lbxClient = null;
		} else {
			// With no LBX client the hotspot is turned off, and the UI gets "end". This is the
			// only path that sends "end".
			if (DeviceUtils.isWiFiTetheringEnabled(wifiManager)) {
				DeviceUtils.setWifiTetheringEnabled(this, wifiManager, false);
			}

			Intent intent = new Intent("event-data-trans");
			intent.putExtra("command", "end");
			this.sendBroadcast(intent);
		}

		currentTrack = null;
	}

	@Override
	public void onLBXConnectionError() {
	}

	@Override
	public void blockWiFi(boolean isBlock) {
		// While blocked, the receiver stops forcing the Wi-Fi network, and the LBX client runs,
		// because stopped is the inverse of isBlock. lastRequestTime is reset to 0, as send_to_lbx
		// also does.
		wifiBlocked = isBlock;
		if (lbxClient != null) {
			lbxClient.stopped = !isBlock;
			lbxClient.lastRequestTime = 0;
		}
	}

	@Override
	public void offlineMode() {
		// Expects an LBX client to exist when the switcher reports offline mode.
		lbxClient.stopped = true;
	}

	@SuppressLint("StaticFieldLeak")
	public class SaveDataTask extends AsyncTask<LBData, Void, String> {
		public int deviceId;
		public long lastTimestamp;
		public LBTrack track;
		public boolean isArchive;

		@Override
		protected String doInBackground(LBData... params) {
			if (track != null && params[0] != null) {
				LBData data = params[0];
				TrackDatabase db = new TrackDatabase(DataService.this);

				try {
					// A device still listed in an older error track also has its data written into
					// that track.
					if (errorTracks != null && errorTracks.size() > 0) {
						for (LBTrack errorTrack : errorTracks) {
							int error = errorTrack.errorDevices.get(data.deviceId, -1);
							if (error != -1) {
								db.saveData(errorTrack, data);
							}
						}
					}
				} catch (Exception ignored) {
				}

                // Each step has its own try, so a failed write does not skip the timestamp lookup
                // or the change count.
                try {
                    db.saveData(track, data);
                } catch (Exception ignored) {
                }

                try {
                    lastTimestamp = db.getLastTimestamp(track.trackNumber, data.deviceId);
                } catch (Exception ignored) {
                }
				deviceId = data.deviceId;

				// Archive records do not count as changes. Live readings raise the changes column
				// and the in-memory count of the shared track object.
				if (!isArchive) {
					try {
						db.incrementChanges(track.trackNumber);
					} catch (Exception ignored) {
					}

					track.changes++;
				}

				db.close();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// After stopRegistration the server is gone, and the timestamp is dropped.
			if (udpServer != null) {
				udpServer.refreshLastTimestamp(deviceId, lastTimestamp);
			}
		}
	}

	/**
	 * Returned by onBind. It has no members, so binding exposes nothing beyond the binder itself.
	 */
	public class LocalBinder extends Binder {
	}
}
