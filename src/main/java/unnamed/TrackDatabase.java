/*
 * Stores monitoring tracks in a local SQLite database: track rows, per-sample readings in data,
 * per-track devices, alarm limits, GPS points and extras. saveData is the main write path. It
 * filters a batch of records to the track's time window, calls getDeviceType to choose between
 * insertSensorSample (one row per enabled channel) and insertDataPoint (one row per record),
 * commits them in one transaction, then calls updateTrackStats. The read side rebuilds tracks and
 * devices by column position, so the column orders set in onCreate must be kept. The min, max,
 * average and sum queries read the same data table. onCreate builds the version 16 schema, and
 * onUpgrade must reach that same schema step by step.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;

import pl.elnobex.lbx_android.common.MMLogManager;
import pl.elnobex.lbx_android.model.Alarm;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBDevice;
import pl.elnobex.lbx_android.model.LBSimpleData;
import pl.elnobex.lbx_android.model.LBTrack;

public class TrackDatabase extends SQLiteOpenHelper {
	/**
	 * onCreate reads shared settings through this context, and close() sets it to null.
	 */
	public Context context;

	/**
	 * Adds one to the changes counter of the matching track row and does nothing if no row has
	 * that id. updateTrackEnd does the same increment in its error branch.
	 */
	public void incrementChanges(int trackId) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("UPDATE track SET changes = changes + 1 WHERE id = " + trackId);
	}

	public void updateTrackStats(int id, long timestamp, int gpsDistance) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		// Integer division drops the milliseconds, so 12345 is stored as 12000.
		values.put("timestamp", timestamp / 1000 * 1000);
		values.put("gpsDistance", gpsDistance);

		db.update("track", values, "id = ?", new String[]{"" + id});
	}
	/**
	 * Writes every record of the batch that falls inside the track's time window, then refreshes
	 * the track's timestamp. For a device type of 3 or more, one record can give up to six rows,
	 * one per enabled status channel (0 to 3) and aux channel (4 and 5). For any other type,
	 * including -1 for an unknown device, each record gives a single row.
	 */
	public void saveData(LBTrack lbTrack, LBData data) {
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();

		try {
			// The device is looked up by deviceId alone, across all tracks. If it is not found,
			// the result is -1, which is below 3, so those records go to insertDataPoint.
			int deviceType = getDeviceType(data.deviceId);

			for (int x = 0; x < data.recordCount; x++) {
				// When end equals start, the track is treated as still open and only the lower
				// bound applies. Otherwise samples must lie within [startTime, stopTime]
				// inclusive. loadTracks fills these fields from timestampStart and timestampEnd.
				if (lbTrack.stopTime - lbTrack.startTime != 0) {
					if (data.recordTimes[x] >= lbTrack.startTime && data.recordTimes[x] <= lbTrack.stopTime) {
						// Example: statusFlags {true, false, true, false} and auxFlags {true,
						// false} give rows for channels 0, 2 and 4, so three rows are written for
						// record x.
						if (deviceType >= 3) {
							for (int i = 0; i < 4; i++) {
								if (data.statusFlags[i]) {
									insertSensorSample(db, data, lbTrack, x, i);
								}
							}

							// The offset of 4 places aux channels at 4 and 5, which
							// insertSensorSample maps to door values and to deviceType 5.
							for (int i = 0; i < 2; i++) {
								if (data.auxFlags[i]) {
									insertSensorSample(db, data, lbTrack, x, i + 4);
								}
							}
						} else {
							insertDataPoint(db, deviceType, data, lbTrack, x);
						}
					}
				} else {
					if (data.recordTimes[x] >= lbTrack.startTime) {
						if (deviceType >= 3) {
							for (int i = 0; i < 4; i++) {
								if (data.statusFlags[i]) {
									insertSensorSample(db, data, lbTrack, x, i);
								}
							}

							for (int i = 0; i < 2; i++) {
								if (data.auxFlags[i]) {
									insertSensorSample(db, data, lbTrack, x, i + 4);
								}
							}
						} else {
							insertDataPoint(db, deviceType, data, lbTrack, x);
						}
					}
				}
			}

			// This line is reached only if every insert succeeded. If anything throws, the catch
			// prints the trace and endTransaction rolls back the whole batch, but updateTrackStats
			// below still runs.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

		// loadTracks fills gpsDistance from the gpsDistance column, so this writes the stored
		// distance back unchanged while bumping the timestamp.
		updateTrackStats(lbTrack.trackNumber, System.currentTimeMillis(), lbTrack.gpsDistance);
	}

	/**
	 * Builds and writes one data row for one channel of record x. For temperature channels, a
	 * value out of range ends the method before anything is written. The caller chooses which
	 * channels to pass, so this method trusts that channel is between 0 and 5.
	 */
	public final void insertSensorSample(SQLiteDatabase db, LBData data, LBTrack lbTrack, int x, int channel) {
		ContentValues values = new ContentValues();
		// channel index is encoded in the millions of the stored device id
		int deviceId = 1000000 * channel + data.deviceId;
		values.put("trackId", lbTrack.trackNumber);
		values.put("deviceId", deviceId);
		values.put("timestamp", data.recordTimes[x]);

		switch (channel) {
			case 0:
				// Values of -100 or lower and 250 or higher are dropped, so -100 and 250
				// themselves are rejected. The same bounds are repeated for channels 1 to 3.
				if (data.channel0[x] <= -100 || data.channel0[x] >= 250)
					return;
				values.put("temperature", data.channel0[x]);
				break;

			case 1:
				if (data.channel1[x] <= -100 || data.channel1[x] >= 250)
					return;
				values.put("temperature", data.channel1[x]);
				break;

			case 2:
				if (data.channel2[x] <= -100 || data.channel2[x] >= 250)
					return;
				values.put("temperature", data.channel2[x]);
				break;

			case 3:
				if (data.channel3[x] <= -100 || data.channel3[x] >= 250)
					return;
				values.put("temperature", data.channel3[x]);
				break;

			case 4:
				values.put("door", data.channel4[x]);
				values.put("alarmDoor", data.doorLimits[0]);
				break;

			case 5:
				values.put("door", data.channel5[x]);
				values.put("alarmDoor", data.doorLimits[1]);
				break;
		}

		// Only the four temperature channels have low and high limits. The cast to int drops any
		// fractional part of the limit.
		if (channel < 4) {
			values.put("alarmL", (int) data.lowLimits[channel]);
			values.put("alarmH", (int) data.highLimits[channel]);
		}

		// Door channels are tagged 5. avgTemperature, maxTemperature and minTemperature exclude
		// deviceType 5, so door values never enter the track-wide temperature figures.
		if (channel < 4) values.put("deviceType", 4);
		else values.put("deviceType", 5);
		values.put("step", data.interval);
		values.put("name", data.name);
		// The key of the data table is (trackId, deviceId, timestamp), so replace overwrites a
		// sample that was already stored instead of failing on the duplicate.
		db.replace("data", null, values);
	}

	/**
	 * Returns the stored position of this device within its track, or appends the device at the
	 * highest position plus one. Example: existing positions 1, 2 and 5 give 6 for a new device,
	 * and a track with no devices gives 1. A stored position of 0 cannot be told apart from a
	 * missing row, so such a device would get a new row.
	 */
	public int findOrInsertDevicePosition(LBDevice device) {
		SQLiteDatabase db = getWritableDatabase();

		String findDevice = "SELECT position FROM device WHERE trackId = ? AND deviceId = ?";
		Cursor cursor = db.rawQuery(findDevice, new String[]{"" + device.trackId, "" + device.deviceId});

		int position = 0;
		cursor.moveToFirst();
		// If several rows match, the position from the last one read is kept.
		while (!cursor.isAfterLast()) {
			position = cursor.getInt(0);
			cursor.moveToNext();
		}

		if (position == 0) {
			Cursor maxCursor = db.rawQuery("SELECT position FROM device WHERE trackId = ? ORDER BY position DESC LIMIT 1",
					new String[]{"" + device.trackId});
			maxCursor.moveToFirst();

			int max = 0;
			while (!maxCursor.isAfterLast()) {
				max = maxCursor.getInt(0);
				maxCursor.moveToNext();
			}

			position = max + 1;

			ContentValues values = new ContentValues();
			values.put("trackId", device.trackId);
			values.put("deviceId", device.deviceId);
			values.put("position", position);
			values.put("deviceType", device.deviceType);
			values.put("name", device.name);
			values.put("ipAddress", device.ipAddress);
			// device.alarm must be set here, because its three fields are read without a check.
			values.put("tempAlarmLow", device.alarm.low);
			values.put("tempAlarmHigh", device.alarm.high);
			values.put("doorAlarm", device.alarm.door);
			values.put("active", device.active);
			values.put("input", device.input);

			db.insert("device", null, values);
			maxCursor.close();
		}
		cursor.close();

		return position;
	}

	/**
	 * The extras table is keyed by timestamp alone. A second entry with the same timestamp makes
	 * SQLiteDatabase.insert return -1 and write nothing.
	 */
	public void insertExtra(int type, long timestamp, String text) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues dataValues = new ContentValues();
		dataValues.put("type", type);
		dataValues.put("timestamp", timestamp);
		dataValues.put("text", text);
		db.insert("extras", null, dataValues);
	}

	public TrackDatabase(Context context) {
		// Opens the file data.sqlite at schema version 16. Raising this number needs a matching
		// step in onUpgrade and the same change in onCreate.
		super(context, "data.sqlite", null, 16);
		this.context = context;
	}

	@Override
	public synchronized void close() {
		super.close();
		// Runs after the database is closed. Any later onCreate would then see a null context.
		context = null;
	}

	/**
	 * Deletes the track row and every row keyed to its id in data, gpsTrack, alarms and device.
	 * Each delete runs on its own, outside a transaction. The extras and error tables are not
	 * touched.
	 */
	public void deleteTrack(LBTrack lbTrack) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("track", "id = ?", new String[]{"" + lbTrack.trackNumber});
		db.delete("data", "trackId = ?", new String[]{"" + lbTrack.trackNumber});
		db.delete("gpsTrack", "trackId = ?", new String[]{"" + lbTrack.trackNumber});
		db.delete("alarms", "trackId = ?", new String[]{"" + lbTrack.trackNumber});
		db.delete("device", "trackId = ?", new String[]{"" + lbTrack.trackNumber});
	}

	/**
	 * Marks the end of a track. An error of 0 resets changes to 0 in the same update. Any other
	 * error first raises changes by one in a separate statement, and the update then writes
	 * timestampEnd and error.
	 */
	public void updateTrackEnd(int id, long timestampEnd, int error) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("timestampEnd", timestampEnd);
		values.put("error", error);

		if (error == 0) {
			values.put("changes", 0);
		} else {
			db.execSQL("UPDATE track SET changes = changes + 1 WHERE id = " + id);
		}

		db.update("track", values, "id = ?", new String[]{"" + id});
	}

	/**
	 * If several rows match, the last one read wins. loadTracks fills tempAlarmLow, tempAlarmHigh and doorAlarm from
	 * the track's tempAlarmLow, tempAlarmHigh and doorAlarm columns.
	 */
	public Alarm loadAlarms(LBTrack lbTrack, int id) {
		String selectQuery = "SELECT tempAlarmLow, tempAlarmHigh, doorAlarm FROM alarms WHERE trackId = ? AND deviceId = ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + lbTrack.trackNumber, "" + id});

		// null means no row was found, which triggers the fallback below.
		Alarm alarm = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			alarm = new Alarm();
			alarm.low = cursor.getInt(0);
			alarm.high = cursor.getInt(1);
			alarm.door = cursor.getInt(2);
			cursor.moveToNext();
		}
		cursor.close();

		// fall back to the track's own alarm settings
		if (alarm == null) {
			alarm = new Alarm();
			alarm.low = lbTrack.tempAlarmLow;
			alarm.high = lbTrack.tempAlarmHigh;
			alarm.door = lbTrack.doorAlarm;
		}

		return alarm;
	}

	/**
	 * Builds every device of a track in position order. SELECT * is read by index, so the indexes
	 * follow the device column order from onCreate: 3 deviceType, 4 name, 5 ipAddress, 6 to 8
	 * alarms, 10 input. Index 2 (position) and index 9 (active) are not read.
	 */
	public ArrayList<LBDevice> loadDevices(LBTrack lbTrack) {
		String selectQuery = "SELECT * FROM device WHERE trackId = ? ORDER BY position";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + lbTrack.trackNumber});

		ArrayList<LBDevice> devices = new ArrayList<>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			LBDevice device = new LBDevice();
			device.trackId = cursor.getInt(0);
			device.deviceId = cursor.getInt(1);
			device.deviceType = cursor.getInt(3);
			device.name = cursor.getString(4);
			device.ipAddress = cursor.getString(5);

			int alarmLow = cursor.getInt(6);
			int alarmHigh = cursor.getInt(7);
			int doorAlarm = cursor.getInt(8);
			// Alarm values stored on the device row are used when any of them is non-zero. When
			// all three read as 0, loadAlarms is asked instead, which costs one more query for
			// each such device.
			if (alarmLow != 0 || alarmHigh != 0 || doorAlarm != 0) {
				Alarm alarm = new Alarm();
				alarm.low = alarmLow;
				alarm.high = alarmHigh;
				alarm.door = doorAlarm;
				device.alarm = alarm;
			} else {
				device.alarm = loadAlarms(lbTrack, device.deviceId);
			}

			device.input = cursor.getInt(10);

			devices.add(device);
			cursor.moveToNext();
		}
		cursor.close();

		return devices;
	}

	/**
	 * Averages all temperature rows of the track except deviceType 5. The result is cut toward
	 * zero to one decimal: 21.37 gives 21.3 and -4.56 gives -4.5.
	 */
	public float avgTemperature(int trackId) {
		String selectQuery = "SELECT avg(temperature) FROM data WHERE trackId = ? AND deviceType != 5 ORDER BY temperature";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + trackId});

		float avg = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			avg = cursor.getFloat(0);
			cursor.moveToNext();
		}
		cursor.close();

		return (int) (avg * 10) / 10.0f;
	}

	/**
	 * Unlike avgTemperature, this does not filter on deviceType. For a sensor channel, deviceId
	 * must be the encoded id from insertSensorSample.
	 */
	public float avgTemperatureForDevice(int trackId, int deviceId) {
		String selectQuery = "SELECT avg(temperature) FROM data WHERE trackId = ? AND deviceId = ? ORDER BY temperature";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + trackId, "" + deviceId});

		float avg = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			avg = cursor.getFloat(0);
			cursor.moveToNext();
		}
		cursor.close();

		return (int) (avg * 10) / 10.0f;
	}

	/**
	 * Returns the rows of one device in a track, oldest first. deviceId appears twice in the
	 * column list so that readDataPoint finds name at index 9, deviceType at 10 and step at 11.
	 */
	public ArrayList<LBSimpleData> loadDataPoints(int trackId, int deviceId) {
		ArrayList<LBSimpleData> points = new ArrayList<>();

		String selectQuery = "SELECT trackId, deviceId, timestamp, temperature, door, alarmL, alarmH, alarmDoor, deviceId, name, deviceType, step FROM data WHERE trackId = ? AND deviceId = ? ORDER BY timestamp";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + trackId, "" + deviceId});

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			points.add(readDataPoint(cursor));
			cursor.moveToNext();
		}
		cursor.close();

		return points;
	}

	/**
	 * Reads columns by position and relies on the exact column list in loadDataPoints. Indexes 0,
	 * 1 and 8 are not read.
	 */
	public final LBSimpleData readDataPoint(Cursor cursor) {
		LBSimpleData point = new LBSimpleData();

		point.timestamp = cursor.getLong(2);
		point.temperature = cursor.getFloat(3);
		point.door = cursor.getFloat(4);

		point.alarmTempLow = cursor.getFloat(5);
		point.alarmTempHigh = cursor.getFloat(6);
		point.alarmDoorTime = cursor.getInt(7);

		point.name = cursor.getString(9);
		point.deviceType = cursor.getInt(10);
		point.step = cursor.getInt(11);

		return point;
	}

	/**
	 * Returns -1 when no device row has this id. With LIMIT 1 and no ORDER BY, if the id appears
	 * in several tracks, whichever row SQLite returns first decides the type.
	 */
	public int getDeviceType(int deviceId) {
		String selectQuery = "SELECT deviceType FROM device WHERE deviceId = ? LIMIT 1";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + deviceId});

		int type = -1;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			type = cursor.getInt(0);
			cursor.moveToNext();
		}
		cursor.close();

		return type;
	}

	/**
	 * The same mapping and alarm fallback as loadDevices, limited to rows with active = 1.
	 */
	public ArrayList<LBDevice> loadActiveDevices(LBTrack lbTrack) {
		String selectQuery = "SELECT * FROM device WHERE trackId = ? AND active = 1 ORDER BY position";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + lbTrack.trackNumber});

		ArrayList<LBDevice> devices = new ArrayList<>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			LBDevice device = new LBDevice();
			device.trackId = cursor.getInt(0);
			device.deviceId = cursor.getInt(1);
			device.deviceType = cursor.getInt(3);
			device.name = cursor.getString(4);
			device.ipAddress = cursor.getString(5);

			int alarmLow = cursor.getInt(6);
			int alarmHigh = cursor.getInt(7);
			int doorAlarm = cursor.getInt(8);
			if (alarmLow != 0 || alarmHigh != 0 || doorAlarm != 0) {
				Alarm alarm = new Alarm();
				alarm.low = alarmLow;
				alarm.high = alarmHigh;
				alarm.door = doorAlarm;
				device.alarm = alarm;
			} else {
				device.alarm = loadAlarms(lbTrack, device.deviceId);
			}

			device.input = cursor.getInt(10);

			devices.add(device);
			cursor.moveToNext();
		}
		cursor.close();

		return devices;
	}

	/**
	 * Both bounds are inclusive, and only the timestamp is filtered, not trackId. From SELECT *,
	 * index 1 is lat, 2 is lng and 3 is timestamp in seconds.
	 */
	public ArrayList<Location> loadGpsTrack(int timestampStart, int timestampEnd) {
		String selectQuery = "SELECT * FROM gpsTrack WHERE timestamp >= ? AND timestamp <= ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + timestampStart, "" + timestampEnd});

		ArrayList<Location> locations = new ArrayList<>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Location location = new Location("GPS");
			location.setLatitude(cursor.getDouble(1));
			location.setLongitude(cursor.getDouble(2));
			// The 1000L makes the multiplication use long. With int, any value above 2147483
			// seconds would overflow, while 1000 seconds correctly becomes 1000000 ms.
			location.setTime(cursor.getInt(3) * 1000L);
			locations.add(location);
			cursor.moveToNext();
		}
		cursor.close();

		return locations;
	}

	/**
	 * Returns the newest stored timestamp for this device in this track, or 0 when there are no
	 * rows.
	 */
	public long getLastTimestamp(int trackId, int deviceId) {
		String selectQuery = "SELECT timestamp FROM data WHERE trackId = ? AND deviceId = ? ORDER BY timestamp DESC LIMIT 1";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + trackId, "" + deviceId});

		long timestamp = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			timestamp = cursor.getLong(0);
			cursor.moveToNext();
		}
		cursor.close();

		return timestamp;
	}

	/**
	 * Creates all seven tables at version 16, then seeds the track id sequence from a value kept
	 * in shared settings. The tables and column orders here must match what onUpgrade produces,
	 * because the readers index columns by position.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE 'track' ('id' integer PRIMARY KEY AUTOINCREMENT, 'userCarId' text, " +
				"'userTrackId' text, 'timestampStart' integer, 'timestamp' integer, 'timestampEnd' integer, " +
				"'ssid' text, 'tempAlarmLow' integer, 'tempAlarmHigh' integer, 'doorAlarm' integer, " +
				"'error' integer DEFAULT 0, 'send' integer DEFAULT 0, 'changes' integer DEFAULT 1, " +
				"'type' integer DEFAULT 0, 'inputsConfig' integer DEFAULT 255, 'gpsDistance' integer" +
				");");

		db.execSQL("CREATE TABLE 'data' ('trackId' integer, 'deviceId' integer, 'frame' blob, " +
				"'timestamp' integer, 'temperature' real, 'door' integer, 'alarmL' integer, " +
				"'alarmH' integer, 'alarmDoor' integer, 'alarm' integer, 'name' text, 'deviceType' integer, lat 'real', lng 'real', " +
				"accuracy 'real', 'step' integer, PRIMARY KEY (trackId, deviceId, timestamp)" +
				");");

		db.execSQL("CREATE TABLE 'device' ('trackId' integer, 'deviceId' integer, 'position' integer, " +
				"'deviceType' integer, " +
				"'name' text, " +
				"'ipAddress' text, " +
				"'tempAlarmLow' integer, " +
				"'tempAlarmHigh' integer, " +
				"'doorAlarm' integer, " +
				"'active' integer DEFAULT 1, " +
				"'input' integer DEFAULT -1" +
				");");

		db.execSQL("CREATE TABLE 'extras' ('type' integer, 'timestamp' integer, " +
				"'text' text, PRIMARY KEY (timestamp)" +
				");");

		db.execSQL("CREATE TABLE 'error' ('trackId' integer, 'deviceId' integer, " +
				"PRIMARY KEY (trackId, deviceId)" +
				");");

		db.execSQL("CREATE TABLE 'gpsTrack' ('trackId' integer, 'lat' real, 'lng' real, " +
				"'timestamp' integer, PRIMARY KEY (timestamp, trackId)" +
				");");

		db.execSQL("CREATE TABLE 'alarms' ('trackId' integer, 'deviceId' integer, 'tempAlarmLow' integer, 'tempAlarmHigh' integer, 'doorAlarm' integer" +
				");");

		SharedPreferences sharedPreferences = DeviceUtils.getSharedSettings(context);
		// Reads the integer stored under key "l", with 0 when it is missing, and logs it.
		int load = sharedPreferences.getInt("l", 0);
		MMLogManager.writeLog("[TRACK ID] load " + load);

		// insert and remove a placeholder track so the id sequence can be restored below
		ContentValues values = new ContentValues();
		values.put("userCarId", "1");
		values.put("userTrackId", "1");
		values.put("timestampStart", 0L);
		values.put("timestamp", 0L);
		values.put("timestampEnd", 0L);
		values.put("ssid", "1");
		values.put("tempAlarmLow", 0);
		values.put("tempAlarmHigh", 0);
		values.put("doorAlarm", 0);
		values.put("type", 0);
		values.put("inputsConfig", 255);
		values.put("gpsDistance", 0);
		// With AUTOINCREMENT, SQLite adds the track row to SQLITE_SEQUENCE only after the first
		// insert. Without this throwaway row, the UPDATE at the end would match nothing.
		db.insert("track", null, values);

		// Reads back the newest row to learn its id, which is 1 on a freshly created table.
		Cursor cursor = db.rawQuery("SELECT id, timestampStart, timestampEnd, userCarId, " +
				"userTrackId, timestamp, tempAlarmLow, tempAlarmHigh, doorAlarm, error, changes, " +
				"type, inputsConfig, gpsDistance FROM track " +
				"ORDER BY ROWID DESC limit 1", new String[]{});

		LBTrack lbTrack = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			lbTrack = new LBTrack();
			lbTrack.trackNumber = cursor.getInt(0);
			lbTrack.startTime = cursor.getLong(1);
			lbTrack.stopTime = cursor.getLong(2);
			lbTrack.userCarId = cursor.getString(3);
			lbTrack.userTrackId = cursor.getString(4);
			lbTrack.lastTimestamp = cursor.getLong(5);
			lbTrack.tempAlarmLow = cursor.getInt(6);
			lbTrack.tempAlarmHigh = cursor.getInt(7);
			lbTrack.doorAlarm = cursor.getInt(8);
			lbTrack.error = cursor.getInt(9);
			lbTrack.changes = cursor.getInt(10);
			lbTrack.type = cursor.getInt(11);
			lbTrack.inputsConfig = cursor.getInt(12);
			lbTrack.gpsDistance = cursor.getInt(13);
			cursor.moveToNext();
		}
		cursor.close();

		// Removes the throwaway row and anything keyed to its id. The SQLITE_SEQUENCE row stays in
		// place.
		db.delete("track", "id = ?", new String[]{"" + lbTrack.trackNumber});
		db.delete("data", "trackId = ?", new String[]{"" + lbTrack.trackNumber});
		db.delete("gpsTrack", "trackId = ?", new String[]{"" + lbTrack.trackNumber});
		db.delete("alarms", "trackId = ?", new String[]{"" + lbTrack.trackNumber});
		db.delete("device", "trackId = ?", new String[]{"" + lbTrack.trackNumber});

		// The next track id becomes load + 1. For example, a stored 41 makes the next track id 42,
		// and a missing value (0) keeps ids starting at 1.
		db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = " + load + " WHERE name = 'track';");
	}

	/**
	 * The steps add up: each one runs for every version older than its own, in ascending order. An
	 * upgrade from 5 therefore runs every step from the one guarded by < 6 through < 16. The
	 * extras step runs only when oldVersion is exactly 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 1) {
			db.execSQL("CREATE TABLE 'extras' ('type' integer, 'timestamp' integer, " +
					"'text' text, PRIMARY KEY (timestamp)" +
					");");
		}

		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE 'track' ADD 'error' integer DEFAULT 0;");
		}

		if (oldVersion < 4) {
			// These columns have no DEFAULT, so rows that already exist hold NULL in them.
			db.execSQL("ALTER TABLE 'track' ADD 'tempAlarmLow' integer;");
			db.execSQL("ALTER TABLE 'track' ADD 'tempAlarmHigh' integer;");
			db.execSQL("ALTER TABLE 'track' ADD 'doorAlarm' integer;");
		}

		if (oldVersion < 5) {
			db.execSQL("CREATE TABLE 'error' ('trackId' integer, 'deviceId' integer, " +
					"PRIMARY KEY (trackId, deviceId)" +
					");");
		}

		if (oldVersion < 6) {
			db.execSQL("ALTER TABLE 'track' ADD 'send' integer DEFAULT 0;");
		}

		if (oldVersion < 7) {
			db.execSQL("ALTER TABLE 'track' ADD 'changes' integer DEFAULT 1;");
		}

		if (oldVersion < 8) {
			db.execSQL("ALTER TABLE 'device' ADD 'ipAddress' text;");
		}

		if (oldVersion < 9) {
			db.execSQL("CREATE TABLE 'gpsTrack' ('trackId' integer, 'lat' real, 'lng' real, " +
					"'timestamp' integer, PRIMARY KEY (timestamp, trackId)" +
					");");
		}

		if (oldVersion < 10) {
			db.execSQL("CREATE TABLE 'alarms' ('trackId' integer, 'deviceId' integer, 'tempAlarmLow' integer, 'tempAlarmHigh' integer, 'doorAlarm' integer" +
					");");
		}

		if (oldVersion < 11) {
			db.execSQL("ALTER TABLE 'track' ADD 'type' integer DEFAULT 0;");
		}

		if (oldVersion < 12) {
			db.execSQL("ALTER TABLE 'device' ADD 'tempAlarmLow' integer;");
			db.execSQL("ALTER TABLE 'device' ADD 'tempAlarmHigh' integer;");
			db.execSQL("ALTER TABLE 'device' ADD 'doorAlarm' integer;");
		}

		if (oldVersion < 13) {
			db.execSQL("ALTER TABLE 'track' ADD 'inputsConfig' integer DEFAULT 255;");
		}

		if (oldVersion < 14) {
			db.execSQL("ALTER TABLE 'device' ADD 'active' integer DEFAULT 1;");
		}

		if (oldVersion < 15) {
			db.execSQL("ALTER TABLE 'device' ADD 'input' integer DEFAULT -1;");
		}

		if (oldVersion < 16) {
			db.execSQL("ALTER TABLE 'track' ADD 'gpsDistance' integer DEFAULT 0;");
		}
	}

	/**
	 * Returns Float.MAX_VALUE when the track has no rows other than deviceType 5. Otherwise the
	 * highest value is cut toward zero to one decimal, so 7.99 gives 7.9.
	 */
	public float maxTemperature(int trackId) {
		String selectQuery = "SELECT temperature FROM data WHERE trackId = ? AND deviceType != 5 ORDER BY temperature DESC LIMIT 1";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + trackId});

		float temp = Float.MAX_VALUE;

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			temp = cursor.getFloat(0);
			cursor.moveToNext();
		}
		cursor.close();

		if (temp == Float.MAX_VALUE) {
			return Float.MAX_VALUE;
		} else {
			return (int) (temp * 10) / 10.0f;
		}
	}

	/**
	 * Returns 0 when the device has no rows, not the Float.MAX_VALUE used by maxTemperature.
	 * Callers cannot tell an empty device from a reading of 0.
	 */
	public float maxTemperatureForDevice(int trackId, int deviceId) {
		String selectQuery = "SELECT temperature FROM data WHERE trackId = ? AND deviceId = ? ORDER BY temperature DESC LIMIT 1";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + trackId, "" + deviceId});

		float temp = 0;

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			temp = cursor.getFloat(0);
			cursor.moveToNext();
		}
		cursor.close();

		return (int) (temp * 10) / 10.0f;
	}

	/**
	 * The lowest non-door temperature of the track, cut to one decimal, or Float.MAX_VALUE when
	 * there is none. The same value marks no data in both min and max.
	 */
	public float minTemperature(int trackId) {
		String selectQuery = "SELECT temperature FROM data WHERE trackId = ? AND deviceType != 5 ORDER BY temperature LIMIT 1";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + trackId});

		float temp = Float.MAX_VALUE;

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			temp = cursor.getFloat(0);
			cursor.moveToNext();
		}
		cursor.close();

		if (temp == Float.MAX_VALUE) {
			return Float.MAX_VALUE;
		} else {
			return (int) (temp * 10) / 10.0f;
		}
	}

	/**
	 * Returns 0 when there are no rows. This matches maxTemperatureForDevice, not minTemperature.
	 */
	public float minTemperatureForDevice(int trackId, int deviceId) {
		String selectQuery = "SELECT temperature FROM data WHERE trackId = ? AND deviceId = ? ORDER BY temperature LIMIT 1";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + trackId, "" + deviceId});

		float temp = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			temp = cursor.getFloat(0);
			cursor.moveToNext();
		}
		cursor.close();

		return (int) (temp * 10) / 10.0f;
	}

	/**
	 * Returns "" when no track has this id.
	 */
	public String getTrackSsid(LBTrack lbTrack) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT ssid FROM track WHERE id = ?", new String[]{"" + lbTrack.trackNumber});

		String ssid = "";
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ssid = cursor.getString(0);
			cursor.moveToNext();
		}
		cursor.close();

		return ssid;
	}

	/**
	 * Adds up the door column for one device. For sensor rows this holds channel4 or channel5
	 * values; for rows from insertDataPoint it holds recordExtras.
	 */
	public long getDoorCount(int trackId, int deviceId) {
		String selectQuery = "SELECT sum(door) FROM data WHERE trackId = ? AND deviceId = ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + trackId, "" + deviceId});

		long doorCount = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			doorCount = cursor.getLong(0);
			cursor.moveToNext();
		}
		cursor.close();

		return doorCount;
	}

	/**
	 * The same sum over every device of the track, whatever its deviceType.
	 */
	public long getDoorCountForTrack(int trackId) {
		String selectQuery = "SELECT sum(door) FROM data WHERE trackId = ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"" + trackId});

		long doorCount = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			doorCount = cursor.getLong(0);
			cursor.moveToNext();
		}
		cursor.close();

		return doorCount;
	}

	/**
	 * order is appended right after ORDER BY id and is expected to be ASC or DESC.
	 */
	public ArrayList<LBTrack> loadTracks(String order) {
		// The cursor indexes below follow this column list. send is read into sent at index 10.
		String selectQuery = "SELECT id, timestampStart, timestampEnd, userCarId, " +
						"userTrackId, timestamp, tempAlarmLow, tempAlarmHigh, doorAlarm, error, send, changes, " +
						"type, inputsConfig, gpsDistance FROM track " +
						"ORDER BY id " +
				order;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{});

		cursor.moveToFirst();
		ArrayList<LBTrack> tracks = new ArrayList<>();
		while (!cursor.isAfterLast()) {
			LBTrack lbTrack = new LBTrack();
			lbTrack.trackNumber = cursor.getInt(0);
			lbTrack.startTime = cursor.getLong(1);
			lbTrack.stopTime = cursor.getLong(2);
			lbTrack.userCarId = cursor.getString(3);
			lbTrack.userTrackId = cursor.getString(4);
			lbTrack.lastTimestamp = cursor.getLong(5);
			lbTrack.tempAlarmLow = cursor.getInt(6);
			lbTrack.tempAlarmHigh = cursor.getInt(7);
			lbTrack.doorAlarm = cursor.getInt(8);
			lbTrack.error = cursor.getInt(9);
			lbTrack.sent = cursor.getInt(10);
			lbTrack.changes = cursor.getInt(11);
			lbTrack.type = cursor.getInt(12);
			lbTrack.inputsConfig = cursor.getInt(13);
			lbTrack.gpsDistance = cursor.getInt(14);
			tracks.add(lbTrack);
			cursor.moveToNext();
		}
		cursor.close();

		return tracks;
	}

	public ArrayList<LBTrack> loadAllTracks() {
		// Returns all tracks, oldest id first.
		return loadTracks("ASC");
	}

	/**
	 * Writes one row per record for devices without separate channels. A type of -1 (device not in
	 * the device table) falls back to the type reported in the data. Only the first low, high and
	 * door limits are used. replace overwrites a row with the same track, device and timestamp.
	 */
	public final void insertDataPoint(SQLiteDatabase db, int deviceType, LBData data, LBTrack lbTrack, int x) {
		int type = deviceType;
		if (type == -1) {
			type = data.deviceType;
		}

		ContentValues values = new ContentValues();
		values.put("trackId", lbTrack.trackNumber);
		values.put("deviceId", data.deviceId);
		values.put("timestamp", data.recordTimes[x]);
		values.put("temperature", data.recordValues[x]);
		values.put("door", data.recordExtras[x]);
		values.put("alarmL", (int) data.lowLimits[0]);
		values.put("alarmH", (int) data.highLimits[0]);
		values.put("alarmDoor", data.doorLimits[0]);
		values.put("deviceType", type);
		values.put("step", data.interval);
		values.put("name", data.name);
		db.replace("data", null, values);
	}
}
