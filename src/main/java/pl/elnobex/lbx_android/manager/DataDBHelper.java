/*
 * Persists logger tracks and their readings in SQLite tables keyed by track id. A track row holds
 * start, end and last-update times plus default alarm limits, device rows list the loggers of a
 * track, and data rows hold one sample per device per timestamp. A typical flow creates a track
 * with addTrack, registers devices with addDevice, feeds sample batches through addData and closes
 * the track with finishTrack, while the flag methods adjust its error, send and changes columns.
 * Readers rebuild LBTrack, LBDevice, LBSimpleData, Alarm and Location objects by column position,
 * so each select list and CREATE statement must keep its column order. Device limits come from the
 * device row first, then the alarms table, then the track defaults.
 */
package pl.elnobex.lbx_android.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.SparseIntArray;

import java.util.ArrayList;

import pl.elnobex.lbx_android.common.Config;
import pl.elnobex.lbx_android.common.MMLogManager;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.model.Alarm;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBDevice;
import pl.elnobex.lbx_android.model.LBSimpleData;
import pl.elnobex.lbx_android.model.LBTrack;

import unnamed.TrackDatabase;

/**
 * Stores tracks, their devices, samples, GPS fixes and alarm limits in one SQLite file. It also
 * keeps the last track id in shared preferences so a recreated database continues the id sequence.
 * The file is opened, created and upgraded by TrackDatabase (version 16); this version 15 helper
 * never opens it itself.
 */
public class DataDBHelper extends TrackDatabase {

	public static final int DATABASE_VERSION = 15;
	public static final String DATABASE_NAME = "data.sqlite";
	
	/**
	 * AUTOINCREMENT makes id an alias of ROWID that is never reused, which lets getLastTrack find
	 * a freshly inserted track by ordering on ROWID. The three timestamp columns start out equal,
	 * and a track counts as unfinished while timestampStart equals timestampEnd.
	 */
	public static final String SQL_CREATE_ENTRIES_TRACK = "CREATE TABLE 'track' ('id' integer PRIMARY KEY AUTOINCREMENT, 'userCarId' text, "
															+ "'userTrackId' text, 'timestampStart' integer, 'timestamp' integer, "
															+ "'timestampEnd' integer, 'ssid' text, 'tempAlarmLow' integer, "
															+ "'tempAlarmHigh' integer, 'doorAlarm' integer, "
															+ "'error' integer DEFAULT 0, "
															+ "'send' integer DEFAULT 0, "
															+ "'changes' integer DEFAULT 1, "
															+ "'type' integer DEFAULT 0, "
															+ "'inputsConfig' integer DEFAULT 255"
															+ ");";
	/**
	 * The key on trackId, deviceId and timestamp allows one sample per device per instant. addData
	 * writes with replace, so reading the same samples again overwrites rows instead of failing.
	 * The data readers name their columns, so the column order here is not relied on.
	 */
	public static final String SQL_CREATE_ENTRIES_DATA  = "CREATE TABLE 'data' ('trackId' integer, 'deviceId' integer, 'frame' blob, "
															+ "'timestamp' integer, 'temperature' real, 'door' integer, "
															+ "'alarmL' integer, 'alarmH' integer, 'alarmDoor' integer, "
															+ "'alarm' integer, "
															+ "'name' text, 'deviceType' integer, lat 'real', lng 'real', "
															+ "accuracy 'real', "
															+ "'step' integer, "
															+ "PRIMARY KEY (trackId, deviceId, timestamp)"
															+ ");";
	/**
	 * getDevices and getAllDevices read this table with SELECT * and fixed indexes (name at 4,
	 * input at 10), so any new column must go at the end.
	 */
	public static final String SQL_CREATE_ENTRIES_DEVICES = "CREATE TABLE 'device' ('trackId' integer, 'deviceId' integer, "
															+ "'position' integer, 'deviceType' integer, "
															+ "'name' text, 'ipAddress' text, 'tempAlarmLow' integer, "
															+ "'tempAlarmHigh' integer, "
															+ "'doorAlarm' integer, "
															+ "'active' integer DEFAULT 1, "
															+ "'input' integer DEFAULT -1"
															+ ");";
	/**
	 * timestamp alone is the key, so two extras with the same timestamp cannot both be stored and
	 * the second insert is rejected.
	 */
	public static final String SQL_CREATE_ENTRIES_EXTRAS  = "CREATE TABLE 'extras' ('type' integer, 'timestamp' integer, "
															+ "'text' text, "
															+ "PRIMARY KEY (timestamp)"
															+ ");";
	/**
	 * The composite key makes this table a set of failing devices per track, and repeated calls
	 * for the same pair leave a single row.
	 */
	public static final String SQL_CREATE_ENTRIES_TRACK_ERROR = "CREATE TABLE 'error' ('trackId' integer, 'deviceId' integer, "
																+ "PRIMARY KEY (trackId, deviceId)"
																+ ");";
	/**
	 * addGPSEntry stores timestamp in whole seconds, so two fixes for one track in the same second
	 * collide on this key. The GPS readers read the columns by position: trackId, lat, lng,
	 * timestamp.
	 */
	public static final String SQL_CREATE_ENTRIES_TRACK_GPS = "CREATE TABLE 'gpsTrack' ('trackId' integer, 'lat' real, 'lng' real, "
																+ "'timestamp' integer, "
																+ "PRIMARY KEY (timestamp, trackId)"
																+ ");";
	
	/**
	 * This table has no key, so addAlarm can add several rows for one device and track, and
	 * getAlarm keeps the last row the cursor returns.
	 */
	public static final String SQL_CREATE_ENTRIES_ALARMS = "CREATE TABLE 'alarms' ('trackId' integer, 'deviceId' integer, "
																+ "'tempAlarmLow' integer, 'tempAlarmHigh' integer, 'doorAlarm' integer"
																+ ");";
		
	/**
	 * The track and device ALTER lists add their columns in the same order as the matching CREATE
	 * statements list them.
	 */
	public static final String SQL_ALTER_TRACK1 = "ALTER TABLE 'track' ADD 'tempAlarmLow' integer;";
	public static final String SQL_ALTER_TRACK2 = "ALTER TABLE 'track' ADD 'tempAlarmHigh' integer;";
	public static final String SQL_ALTER_TRACK3 = "ALTER TABLE 'track' ADD 'doorAlarm' integer;";
	public static final String SQL_ALTER_TRACK4 = "ALTER TABLE 'track' ADD 'error' integer " +
																"DEFAULT 0;";
	
	public static final String SQL_ALTER_TRACK5 = "ALTER TABLE 'track' ADD 'send' integer " +
																"DEFAULT 0;";
	
	public static final String SQL_ALTER_TRACK6 = "ALTER TABLE 'track' ADD 'changes' integer " +
																"DEFAULT 1;";
	
	public static final String SQL_ALTER_TRACK7 = "ALTER TABLE 'track' ADD 'type' integer " + "DEFAULT 0;";
	
	public static final String SQL_ALTER_TRACK8 = "ALTER TABLE 'track' ADD 'inputsConfig' integer "
																		+ "DEFAULT 255" + ";";
	
	/**
	 * These device columns follow the CREATE order, ipAddress through input, which keeps the
	 * positional indexes in getDevices valid for a table extended this way.
	 */
	public static final String SQL_ALTER_DEVICE1 = "ALTER TABLE 'device' ADD 'ipAddress' text;";
	public static final String SQL_ALTER_DEVICE2 = "ALTER TABLE 'device' ADD 'tempAlarmLow' integer;";
	public static final String SQL_ALTER_DEVICE3 = "ALTER TABLE 'device' ADD 'tempAlarmHigh' integer;";
	public static final String SQL_ALTER_DEVICE4 = "ALTER TABLE 'device' ADD 'doorAlarm' integer;";
	public static final String SQL_ALTER_DEVICE5 = "ALTER TABLE 'device' ADD 'active' integer " + "DEFAULT 1;";
	public static final String SQL_ALTER_DEVICE6 = "ALTER TABLE 'device' ADD 'input' integer "
																	+  "DEFAULT -1" + ";";
	
	/**
	 * Used only for shared-preferences access in loadLastTrackId and saveLastTrackId. close clears
	 * it, so addTrack, which saves the id through it, must not run after close.
	 */
	private Context context;
	
	public DataDBHelper(Context _context) {
	    super(_context);
	    context = _context;
	}
	
	@Override
	public synchronized void close() {
		// The parent closes the database first, and only then is the context reference dropped.
		super.close();
		
		context = null;
	}
	
	/**
	 * Reads the last track id stored under preferences key "l", giving 0 when nothing has been
	 * saved.
	 */
	private int loadLastTrackId() {
		SharedPreferences settings = DeviceUtils.getSharedSettings(context);
		int trackId = settings.getInt("l", 0);
		MMLogManager.writeLog("[TRACK ID] load " + trackId);
		
		return trackId;
	}
	
	/**
	 * commit writes synchronously, so the new value is already in the preferences when DeviceUtils
	 * exports them to Config.CONFIG_FILE_NAME.
	 */
	private void saveLastTrackId(int trackId) {
		MMLogManager.writeLog("[TRACK ID] save " + trackId);
		
		SharedPreferences settings = DeviceUtils.getSharedSettings(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("l", trackId);
        editor.commit();
        
        DeviceUtils.savePreferencesToExternal(settings, Config.CONFIG_FILE_NAME);
	}
	
	/**
	 * Marks one device of a track as failing. The error table's key rejects a repeat of the same
	 * pair, and SQLiteDatabase.insert then returns -1 instead of throwing.
	 */
	public void setErrorForDeviceTrack(int trackId, int deviceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        
        values.put("trackId", trackId);
        values.put("deviceId", deviceId);
        
        db.insert("error", null, values);
    }
	
	/**
	 * Clears the failing mark of a single device; the track's own error column is left as it is.
	 */
	public void removeErrorForDeviceTrack(int trackId, int deviceId) {
        SQLiteDatabase db = this.getWritableDatabase();
                      
        db.delete("error", "trackId = ? AND deviceId = ?", new String[]{ String.valueOf(trackId), String.valueOf(deviceId)});
    }
	
	/**
	 * Returns the failing device ids of a track, using SparseIntArray as a set with value 1 for
	 * each key. An empty array means no errors are recorded.
	 */
	public SparseIntArray getTrackDevicesError(int trackId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT deviceId FROM error WHERE trackId = ?"
        							, new String[]{String.valueOf( trackId )});
        
        cursor.moveToFirst();
        
        SparseIntArray array = new SparseIntArray();
        while (!cursor.isAfterLast()) {
            array.put(cursor.getInt(0), 1);

            cursor.moveToNext();
        }
        
        cursor.close();
        
        return array;
    }
	
	/**
	 * Inserts on the caller's connection and reads the new row back through getLastTrack(db).
	 * Unlike the public overload, it does not save the id to preferences.
	 */
	private LBTrack addTrack( SQLiteDatabase db, String userCarId, String userTrackId, String ssid, long timestamp, int tempAlarmLow, int tempAlarmHigh, int doorAlarm, int type, int inputs ) {
        
        ContentValues values = new ContentValues();
        
        values.put("userCarId", userCarId);
        values.put("userTrackId", userTrackId);
        values.put("timestampStart", timestamp);
        values.put("timestamp", timestamp);
        values.put("timestampEnd", timestamp);
        values.put("ssid", ssid);
        values.put("tempAlarmLow", tempAlarmLow);
        values.put("tempAlarmHigh", tempAlarmHigh);
        values.put("doorAlarm", doorAlarm);
        values.put("type", type);
        values.put("inputsConfig", inputs);
        
        db.insert("track", null, values);
                
        return getLastTrack(db);
    }
	
	/**
	 * All three timestamps get the same value, which keeps the track in getNotFinishedTracks until
	 * finishTrack moves timestampEnd.
	 */
	public LBTrack addTrack(String userCarId, String userTrackId, String ssid, long timestamp, int tempAlarmLow, int tempAlarmHigh, int doorAlarm, int type, int inputs) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        
        values.put("userCarId", userCarId);
        values.put("userTrackId", userTrackId);
        values.put("timestampStart", timestamp);
        values.put("timestamp", timestamp);
        values.put("timestampEnd", timestamp);
        values.put("ssid", ssid);
        values.put("tempAlarmLow", tempAlarmLow);
        values.put("tempAlarmHigh", tempAlarmHigh);
        values.put("doorAlarm", doorAlarm);
        values.put("type", type);
        values.put("inputsConfig", inputs);
        
        db.insert("track", null, values);
        
        // The new row has the highest ROWID because id is an AUTOINCREMENT alias of it, so the
        // last-track query returns this track with its generated id.
        LBTrack lbTrack = getLastTrack();
        
        // The generated id is kept in preferences as well as in the table.
        saveLastTrackId(lbTrack.trackNumber);
        
        MMLogManager.writeLog("[TRACK ID] created " + lbTrack.trackNumber);

        return lbTrack;
    }
	
	/**
	 * Stores the time of the latest data batch, cut down to whole seconds but kept in
	 * milliseconds, so 1234567 becomes 1234000.
	 */
	private void updateTrack( int trackId, long timestamp ) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("timestamp", (timestamp / 1000) * 1000L);

        db.update("track", values, "id = ?" , new String[] { "" + trackId });
    }
	
	/**
	 * The increment is done in SQL, so it does not depend on a counter value read earlier.
	 */
	public void updateChanges( int trackId ) {
        SQLiteDatabase db = this.getWritableDatabase();

        String sql = "UPDATE track SET changes = changes + 1 WHERE id = " + trackId;
        
        db.execSQL(sql);
    }
	
	/**
	 * Sets the send flag to 1, which getTracks reads into track.sent.
	 */
	public void setTrackAsSend( int trackId ) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("send", 1);

        db.update("track", values, "id = ?" , new String[] { "" + trackId });
    }
	
	/**
	 * Clears the track's error flag, resets its change counter and drops its per-device error
	 * rows, so getTracksWithErrors no longer lists it.
	 */
	public void removeTrackError( int trackId ) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("error", 0);
        values.put("changes", 0);

        db.update("track", values, "id = ?" , new String[] { "" + trackId });
        
        db.delete("error", "trackId = ?", new String[]{ String.valueOf(trackId)});
    }
	
	/**
	 * With error 0 the change counter is reset as part of the update. Otherwise it is incremented
	 * by a separate statement and left out of the values, so the update that follows does not
	 * overwrite the increment.
	 */
	public void finishTrack(int trackId, long timestamp, int error) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("timestampEnd", timestamp);
        values.put("error", error);
        if( error == 0 )
        	values.put("changes", 0);
        else{
        	String sql = "UPDATE track SET changes = changes + 1 WHERE id = " + trackId;
        	db.execSQL( sql );
        }

        db.update("track", values, "id = ?" , new String[] { "" + trackId });
    }

	/**
	 * Reads the row with the highest ROWID, the most recently inserted track, or returns null when
	 * the table is empty. LIMIT 1 means the loop sees at most one row.
	 */
	private LBTrack getLastTrack(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery( "SELECT id, timestampStart, timestampEnd, userCarId, userTrackId, timestamp, tempAlarmLow, tempAlarmHigh, doorAlarm, error, changes, type, inputsConfig"
        						+ " FROM track ORDER BY ROWID DESC limit 1"
        						, new String[0]);
        
        cursor.moveToFirst();
        
        
        LBTrack track = null;
        while (!cursor.isAfterLast()) {
            track = new LBTrack();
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
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return track;
    }
	
	/**
	 * Same query as the private overload but on a readable connection. Indexes 0 to 12 follow the
	 * select list.
	 */
	public LBTrack getLastTrack() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT id, timestampStart, timestampEnd, userCarId, userTrackId, timestamp, tempAlarmLow, tempAlarmHigh, doorAlarm, error, changes, type, inputsConfig"
        						+ " FROM track ORDER BY ROWID DESC limit 1"
        						, new String[0]);
        
        cursor.moveToFirst();
        
        
        LBTrack track = null;
        while (!cursor.isAfterLast()) {
            track = new LBTrack();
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
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return track;
    }
	
	
	/**
	 * A track is unfinished while its end time still equals its start time, as addTrack sets it.
	 * finishTrack with a different timestamp removes the track from this list.
	 */
	public ArrayList<LBTrack> getNotFinishedTracks() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT id, timestampStart, timestampEnd, userCarId, userTrackId, timestamp, tempAlarmLow, tempAlarmHigh, doorAlarm, error, changes, type, inputsConfig"
        						+ " FROM track WHERE timestampStart == timestampEnd"
        						, new String[0]);
        
        cursor.moveToFirst();
        
        
        ArrayList<LBTrack> tracks = new ArrayList<LBTrack>();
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
            
            tracks.add(track);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return tracks;
    }
	
	/**
	 * The newest track, the one with the highest id, comes first.
	 */
	public ArrayList<LBTrack> getTracks() {
		return getTracks("DESC");
	}
	
	/**
	 * Only this reader selects send. From index 10 on, its indexes are shifted by one compared
	 * with the other track queries, and only here is track.sent filled.
	 */
	public ArrayList<LBTrack> getTracks(String sort) {
        SQLiteDatabase db = this.getReadableDatabase();

        // only a sort direction may reach the query text
        String order = "ASC".equalsIgnoreCase(sort) ? "ASC" : "DESC";

        Cursor cursor = db.rawQuery( "SELECT id, timestampStart, timestampEnd, userCarId, userTrackId, timestamp, tempAlarmLow, tempAlarmHigh, doorAlarm, error, send, changes, type, inputsConfig"
        						+ " FROM track ORDER BY id " + order 
        						, new String[0]);
        
        cursor.moveToFirst();
        
        
        ArrayList<LBTrack> tracks = new ArrayList<LBTrack>();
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
            track.sent = cursor.getInt(10);
            track.changes = cursor.getInt(11);
            track.type = cursor.getInt(12);
            track.inputsConfig = cursor.getInt(13);
            
            tracks.add(track);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return tracks;
    }
	
	
	/**
	 * Returns every track in ascending id order, oldest first. The query applies no send filter,
	 * so callers decide by track.sent.
	 */
	public ArrayList<LBTrack> getTracksToSend() {
		return getTracks("ASC");
	}
	
	/**
	 * Each returned track also carries its failing devices, loaded by one extra query per track
	 * while the outer cursor is still open.
	 */
	public ArrayList<LBTrack> getTracksWithErrors() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT id, timestampStart, timestampEnd, userCarId, userTrackId, timestamp, tempAlarmLow, tempAlarmHigh, doorAlarm, error, changes, type, inputsConfig"
        						+ " FROM track WHERE error = 1"
        						, new String[0]);
        
        cursor.moveToFirst();
        
        
        ArrayList<LBTrack> tracks = new ArrayList<LBTrack>();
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
            
            track.errorDevices = getTrackDevicesError(track.trackNumber);
            
            tracks.add(track);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return tracks;
    }
	
	/**
	 * Removes the track row and every row keyed by its id in data, gpsTrack, alarms and device.
	 */
	private void deleteTrack(SQLiteDatabase db, LBTrack track) {
        db.delete("track", "id = ?", new String[]{ track.trackNumber + "" });
        db.delete("data", "trackId = ?", new String[]{ track.trackNumber + "" });
        db.delete("gpsTrack", "trackId = ?", new String[]{ track.trackNumber + "" });
        db.delete("alarms", "trackId = ?", new String[]{ track.trackNumber + "" });
        db.delete("device", "trackId = ?", new String[]{ track.trackNumber + "" });
    }
	
	public void deleteTrack(LBTrack track) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        db.delete("track", "id = ?", new String[]{ track.trackNumber + "" });
        db.delete("data", "trackId = ?", new String[]{ track.trackNumber + "" });
        db.delete("gpsTrack", "trackId = ?", new String[]{ track.trackNumber + "" });
        db.delete("alarms", "trackId = ?", new String[]{ track.trackNumber + "" });
        db.delete("device", "trackId = ?", new String[]{ track.trackNumber + "" });
    }
	
	/**
	 * Returns the device's position within the track. If a row for this track and device exists,
	 * its position is returned and nothing is inserted. Otherwise the device goes after the
	 * highest existing position: with positions 1, 2 and 3 it gets 4, and the first device of a
	 * track gets 1.
	 */
	public int addDevice( LBDevice device ) {
		int position = 0;
		
		SQLiteDatabase db = this.getWritableDatabase();
            	        
        Cursor cursor = db.rawQuery("SELECT position FROM device WHERE trackId = ? AND deviceId = ?",
				new String[] {"" + device.trackId, "" + device.deviceId});
        cursor.moveToFirst();
        
    	while (!cursor.isAfterLast()) {
    		position = cursor.getInt(0);
		
    		cursor.moveToNext();
    	}
            	    
    	// Position 0 is read as no row, which is why the positions handed out start at 1.
    	if( position == 0 ) {
    		Cursor lastCursor = db.rawQuery("SELECT position FROM device WHERE trackId = ? ORDER BY position DESC LIMIT 1",
    				new String[] {"" + device.trackId});
		        
    		lastCursor.moveToFirst();
            	    	
	    	while (!lastCursor.isAfterLast()) {
	    		position = lastCursor.getInt(0);
		
	    		lastCursor.moveToNext();
	    	}
	    	
	    	position++;
	    	
	        ContentValues values = new ContentValues();
	
	        values.put("trackId", device.trackId);
	        values.put("deviceId", device.deviceId);
	        values.put("position", position);
	        values.put("deviceType", device.deviceType);
	        values.put("name", device.name);
	        values.put("ipAddress", device.ipAddress);
	        values.put("tempAlarmLow", device.alarm.low);
	        values.put("tempAlarmHigh", device.alarm.high);
	        values.put("doorAlarm", device.alarm.door);
	        values.put("active", device.active);
	        values.put("input", device.input);
	        
	        db.insert("device", null, values);
	        
	        lastCursor.close();
    	}
    	
    	cursor.close();
    	
	    return position;
    }
	
	/**
	 * Returns only active devices, in position order. A device whose three own limits are all 0
	 * takes its limits from getAlarm, that is, from the alarms table or the track defaults. Any
	 * non-zero limit keeps the device's own three values.
	 */
	public ArrayList<LBDevice> getDevices( LBTrack track ) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT * FROM device WHERE trackId = ? AND active = 1 ORDER BY position"
        						, new String[]{ track.trackNumber + "" });
        
        cursor.moveToFirst();
        
        ArrayList<LBDevice> devices = new ArrayList<LBDevice>();
        while (!cursor.isAfterLast()) {
            LBDevice device = new LBDevice();
            device.trackId = cursor.getInt(0);
            device.deviceId = cursor.getInt(1);
            device.position = cursor.getInt(2);
            device.deviceType = cursor.getInt(3);
            device.name = cursor.getString(4);
            device.ipAddress = cursor.getString(5);
            int tempAlarmLow = cursor.getInt(6);
            int tempAlarmHigh = cursor.getInt(7);
            int doorAlarm = cursor.getInt(8);
            
            if(tempAlarmLow == 0 && tempAlarmHigh == 0 && doorAlarm == 0)
            	device.alarm = getAlarm(track, device.deviceId);
            else{
            	device.alarm = new Alarm();
            	device.alarm.low = tempAlarmLow;
            	device.alarm.high = tempAlarmHigh;
            	device.alarm.door = doorAlarm;
            }
            // Index 10 is input. Index 9 (active) is skipped because the query already filters on
            // it.
            device.input = cursor.getInt(10);
            devices.add(device);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return devices;
    }
	
	/**
	 * Like getDevices but includes inactive devices; the active flag is not copied into the
	 * objects.
	 */
	public ArrayList<LBDevice> getAllDevices( LBTrack track ) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT * FROM device WHERE trackId = ? ORDER BY position"
        						, new String[]{ track.trackNumber + "" });
        
        cursor.moveToFirst();
        
        ArrayList<LBDevice> devices = new ArrayList<LBDevice>();
        while (!cursor.isAfterLast()) {
            LBDevice device = new LBDevice();
            device.trackId = cursor.getInt(0);
            device.deviceId = cursor.getInt(1);
            device.position = cursor.getInt(2);
            device.deviceType = cursor.getInt(3);
            device.name = cursor.getString(4);
            device.ipAddress = cursor.getString(5);
            int tempAlarmLow = cursor.getInt(6);
            int tempAlarmHigh = cursor.getInt(7);
            int doorAlarm = cursor.getInt(8);
            
            if(tempAlarmLow == 0 && tempAlarmHigh == 0 && doorAlarm == 0)
            	device.alarm = getAlarm(track, device.deviceId);
            else{
            	device.alarm = new Alarm();
            	device.alarm.low = tempAlarmLow;
            	device.alarm.high = tempAlarmHigh;
            	device.alarm.door = doorAlarm;
            }
            
            device.input = cursor.getInt(10);
            devices.add(device);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return devices;
    }
	
	/**
	 * Returns one row per device id with active = 1 across all tracks. SQLite fills the
	 * non-grouped columns from one of the grouped rows, so trackId and position may come from any
	 * track. Alarm limits are not filled.
	 */
	public ArrayList<LBDevice> getAllDevices() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT * FROM device WHERE active = 1 GROUP BY deviceId", null );
        
        cursor.moveToFirst();
        
        ArrayList<LBDevice> devices = new ArrayList<LBDevice>();
        while (!cursor.isAfterLast()) {
            LBDevice device = new LBDevice();
            device.trackId = cursor.getInt(0);
            device.deviceId = cursor.getInt(1);
            device.position = cursor.getInt(2);
            device.deviceType = cursor.getInt(3);
            device.name = cursor.getString(4);
            device.ipAddress = cursor.getString(5);
            device.input = cursor.getInt(10);
            
            devices.add(device);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return devices;
    }
	
	/**
	 * Returns the type from any track's row for this device id, or -1 when the device was never
	 * stored.
	 */
	public int getDeviceType( int deviceId ) {
		SQLiteDatabase db = this.getReadableDatabase();
	        	    
        String sql = "SELECT deviceType FROM device WHERE deviceId = ? LIMIT 1";
		
        Cursor cursor = db.rawQuery(sql, new String[] {"" + deviceId});
            	        
        cursor.moveToFirst();
        int type = -1;
    	while (!cursor.isAfterLast()) {
    		type = cursor.getInt(0);
	    
    		cursor.moveToNext();
    	}
    	
    	cursor.close();
    	
	    return type;
    }
	
	private void insertData(SQLiteDatabase db, int type, LBData data, LBTrack track, int i) {
		// -1 means the device had no stored row, so the type carried by the data is used instead.
		type = type == -1 ? data.deviceType : type;
		
		ContentValues values = new ContentValues();
		
		values.put("trackId", track.trackNumber);
		values.put("deviceId", data.deviceId);
		values.put("timestamp", data.recordTimes[i]);
		values.put("temperature", data.recordValues[i]);
		values.put("door", data.recordExtras[i]);
		// Only the first entry of each limit array is stored, and the two temperature limits are
		// cast to int.
		values.put("alarmL", (int)data.lowLimits[0]);
		values.put("alarmH", (int)data.highLimits[0]);
		values.put("alarmDoor", data.doorLimits[0]);
		values.put("deviceType", type);
		values.put("step", data.interval);
		values.put("name", data.name);
		
		// replace overwrites a sample already stored under the same track, device and timestamp.
		db.replace("data", null, values);
	}
	
	/**
	 * Stores one channel of one multi-channel sample as its own pseudo-device, folding the channel
	 * number into the id as deviceId + 1000000 * sensor. Device 42 keeps 42 for channel 0 and
	 * becomes 2000042 for channel 2. Sensors 0 to 3 are temperatures and 4 and 5 are door inputs.
	 */
	private void insertData533(SQLiteDatabase db, LBData data, LBTrack track, int i, int sensor) {
		ContentValues values = new ContentValues();
		
		int deviceId = data.deviceId + 1000000 * sensor;
				
		values.put("trackId", track.trackNumber);
		values.put("deviceId", deviceId);
		values.put("timestamp", data.recordTimes[i]);
		
		switch (sensor) {
		case 0:
			// Readings at or below -100 or at or above 250 produce no row: 249.9 is stored and 250
			// is not. The same bounds apply to channels 1 to 3.
			if(data.channel0[i] <= -100 || data.channel0[i] >= 250)
				return;
			
			values.put("temperature", data.channel0[i]);
			break;
		case 1:
			if(data.channel1[i] <= -100 || data.channel1[i] >= 250)
				return;
			
			values.put("temperature", data.channel1[i]);
			break;
		case 2:
			if(data.channel2[i] <= -100 || data.channel2[i] >= 250)
				return;
			
			values.put("temperature", data.channel2[i]);
			break;
		case 3:
			if(data.channel3[i] <= -100 || data.channel3[i] >= 250)
				return;
			
			values.put("temperature", data.channel3[i]);
			break;
		case 4:
			// The door channels take their door limit by position: channel 4 uses doorLimits[0]
			// and channel 5 uses doorLimits[1].
			values.put("door", data.channel4[i]);
			values.put("alarmDoor", data.doorLimits[0]);
			break;
		case 5:
			values.put("door", data.channel5[i]);
			values.put("alarmDoor", data.doorLimits[1]);
			break;
		}
		
		// Temperature channels take the limits at their own index, and door channels leave alarmL
		// and alarmH unset.
		if(sensor < 4) {
			values.put("alarmL", (int)data.lowLimits[sensor]);
			values.put("alarmH", (int)data.highLimits[sensor]);
		}
		
		values.put("deviceType", sensor < 4 ? LBDevice.TERMOMETER533 : LBDevice.DOORMETER533);
		values.put("step", data.interval);
		values.put("name", data.name);
		
		db.replace("data", null, values);
	}
	
	/**
	 * Writes one batch of samples for a track inside a single transaction, then stamps the track's
	 * last-update time.
	 */
	public void addData(LBTrack track, LBData data) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		
		try {
			// The type is looked up once per batch by data.deviceId in any track. -1 means the
			// device is not stored yet, and insertData then falls back to data.deviceType.
			int type = getDeviceType(data.deviceId);
			
			for (int i = 0; i < data.recordCount; ++i) {
				// A finished track accepts only samples between its start and end, both ends
				// included. An unfinished track accepts every sample from its start on.
				if( track.stopTime - track.startTime != 0) {
					if ( data.recordTimes[i] >= track.startTime && data.recordTimes[i] <= track.stopTime ) {
						// A multi-channel device stores one row per enabled channel per sample.
						// statusFlags gate the four temperature channels, and auxFlags gate the
						// two door channels, which map to sensors 4 and 5.
						if (type >= LBDevice.TERMOMETER_LB533) {
							for (int j = 0; j < 4; j++)
								if (data.statusFlags[j])
									insertData533(db, data, track, i, j);

							for (int j = 0; j < 2; j++)
								if (data.auxFlags[j])
									insertData533(db, data, track, i, 4 + j);
						} else
							insertData(db, type, data, track, i);
					}
				} else { // not finished track
					if ( data.recordTimes[i] >= track.startTime ) {
						if (type >= LBDevice.TERMOMETER_LB533) {
							for (int j = 0; j < 4; j++)
								if (data.statusFlags[j])
									insertData533(db, data, track, i, j);

							for (int j = 0; j < 2; j++)
								if (data.auxFlags[j])
									insertData533(db, data, track, i, 4 + j);
						} else
							insertData(db, type, data, track, i);
					}
				}
			}
			
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			db.endTransaction();
		}
		
		// Runs after the transaction has ended, whether or not the batch was committed.
		updateTrack(track.trackNumber, System.currentTimeMillis());
    }
	
	
	
	/**
	 * Maps the shared select list by position. Index 8 is deviceId selected a second time, and it
	 * goes to number.
	 */
	private LBSimpleData getData(Cursor cursor) {
		LBSimpleData data = new LBSimpleData();
        
		data.timestamp = cursor.getLong(2);
        data.temperature = cursor.getFloat(3);
        data.door = cursor.getFloat(4);
        data.alarmTempLow = cursor.getFloat(5);
        data.alarmTempHigh = cursor.getFloat(6);
        data.alarmDoorTime = cursor.getInt(7);
        data.number = cursor.getInt(8);
        data.name = cursor.getString(9);
        data.deviceType = cursor.getInt(10);
        data.step = cursor.getInt(11);
        
        return data;
	}
	
	public ArrayList<LBSimpleData> getData(int trackId, int deviceId) {
        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<LBSimpleData> datas = new ArrayList<LBSimpleData>();
        Cursor cursor = db.rawQuery( "SELECT trackId, deviceId, timestamp, temperature, door, alarmL, alarmH, alarmDoor, deviceId, name, deviceType, step"
        						+ " FROM data WHERE trackId = ? AND deviceId = ? ORDER BY timestamp"
        						, new String[]{"" + trackId, "" + deviceId});
        
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	datas.add(getData(cursor));
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return datas;
    }
	
	/**
	 * Returns the newest samples first, at most limit of them.
	 */
	public ArrayList<LBSimpleData> getLastData(int trackId, int deviceId, int limit) {
        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<LBSimpleData> datas = new ArrayList<LBSimpleData>();
        Cursor cursor = db.rawQuery( "SELECT trackId, deviceId, timestamp, temperature, door, alarmL, alarmH, alarmDoor, deviceId, name, deviceType, step"
        						+ " FROM data WHERE trackId = ? AND deviceId = ? ORDER BY timestamp DESC LIMIT ?"
        						, new String[]{"" + trackId, "" + deviceId, "" + limit});
        
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	datas.add(getData(cursor));
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return datas;
    }
	
	/**
	 * Both ends of the range are included, in the units of the stored sample timestamps.
	 */
	public ArrayList<LBSimpleData> getData(int trackId, int deviceId, long timestampFrom, long timestampTo) {
        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<LBSimpleData> datas = new ArrayList<LBSimpleData>();
        Cursor cursor = db.rawQuery( "SELECT trackId, deviceId, timestamp, temperature, door, alarmL, alarmH, alarmDoor, deviceId, name, deviceType, step"
        						+ " FROM data WHERE trackId = ? AND deviceId = ? AND timestamp >= ? AND timestamp <= ? ORDER BY timestamp"
        						, new String[]{"" + trackId, "" + deviceId, "" + timestampFrom, "" + timestampTo});
        
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	datas.add(getData(cursor));
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return datas;
    }
  
    
    /**
     * Returns the lowest temperature over all devices of the track, leaving out rows with
     * deviceType 5, truncated toward zero to one decimal: 12.37 becomes 12.3 and -3.46 becomes
     * -3.4. Float.MAX_VALUE means no row matched.
     */
    public float getMinTemperature(int trackId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT temperature FROM data WHERE trackId = ? AND deviceType != 5 ORDER BY temperature LIMIT 1"
        						, new String[]{"" + trackId});
        
        cursor.moveToFirst();
        float temp = Float.MAX_VALUE;
        while (!cursor.isAfterLast()) {
            temp = cursor.getFloat(0);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        if(temp == Float.MAX_VALUE)
        	return Float.MAX_VALUE;
        
        return  (int)(temp * 10f ) / 10.0f;
    }
    
    /**
     * Returns the highest temperature with the same filter and truncation, and also gives
     * Float.MAX_VALUE when no row matched.
     */
    public float getMaxTemperature(int trackId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT temperature FROM data WHERE trackId = ? AND deviceType != 5 ORDER BY temperature DESC LIMIT 1"
        						, new String[]{"" + trackId});
        
        cursor.moveToFirst();
        float temp = Float.MAX_VALUE;
        while (!cursor.isAfterLast()) {
            temp = cursor.getFloat(0);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        if(temp == Float.MAX_VALUE)
        	return Float.MAX_VALUE;
        
        return  (int)(temp * 10f ) / 10.0f;
    }
    
    /**
     * An aggregate query returns one row even when nothing matches, so the loop runs exactly once.
     * The average is truncated the same way as min and max.
     */
    public float getAvgTemperature(int trackId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT avg(temperature) FROM data WHERE trackId = ? AND deviceType != 5 ORDER BY temperature"
        						, new String[]{"" + trackId});
        
        cursor.moveToFirst();
        float temp = 0;
        while (!cursor.isAfterLast()) {
            temp = cursor.getFloat(0);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return  (int)(temp * 10f ) / 10.0f;
    }
    
    /**
     * Per-device minimum with no deviceType filter. Unlike the track-wide version, it returns 0
     * when the device has no samples.
     */
    public float getMinTemperature(int trackId, int deviceId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT temperature FROM data WHERE trackId = ? AND deviceId = ? ORDER BY temperature LIMIT 1"
        						, new String[]{"" + trackId, "" + deviceId});
        
        cursor.moveToFirst();
        float temp = 0;
        while (!cursor.isAfterLast()) {
            temp = cursor.getFloat(0);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return  (int)(temp * 10f ) / 10.0f;
    }
    
    /**
     * Per-device maximum, also 0 when the device has no samples.
     */
    public float getMaxTemperature(int trackId, int deviceId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT temperature FROM data WHERE trackId = ? AND deviceId = ? ORDER BY temperature DESC LIMIT 1"
        						, new String[]{"" + trackId, "" + deviceId});
        
        cursor.moveToFirst();
        float temp = 0;
        while (!cursor.isAfterLast()) {
            temp = cursor.getFloat(0);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return  (int)(temp * 10f ) / 10.0f;
    }
    
    /**
     * The avg query always yields one row, and the result is truncated to one decimal.
     */
    public float getAvgTemperature(int trackId, int deviceId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT avg(temperature) FROM data WHERE trackId = ? AND deviceId = ? ORDER BY temperature"
        						, new String[]{"" + trackId, "" + deviceId});
        
        cursor.moveToFirst();
        float temp = 0;
        while (!cursor.isAfterLast()) {
            temp = cursor.getFloat(0);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return  (int)(temp * 10f ) / 10.0f;
    }
    
    /**
     * Returns the newest sample time of a device in a track, or 0 when it has none.
     */
    public long getLastTimestamp(int trackId, int deviceId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT timestamp FROM data WHERE trackId = ? AND deviceId = ? ORDER BY timestamp DESC LIMIT 1"
        						, new String[]{"" + trackId, "" + deviceId});
        
        cursor.moveToFirst();
        long timestamp = 0;
        while (!cursor.isAfterLast()) {
            timestamp = cursor.getLong(0);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return timestamp;
    }
    
    /**
     * Adds up the door column over every sample of every device in the track.
     */
    public long getTrackTimeDoorOpened(int trackId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT sum(door) FROM data WHERE trackId = ?"
        						, new String[]{"" + trackId});
        
        cursor.moveToFirst();
        long time = 0;
        while (!cursor.isAfterLast()) {
            time = cursor.getLong(0);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return time;
    }
    
    /**
     * Same sum, limited to one device.
     */
    public long getTimeDoorOpened(int trackId, int deviceId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT sum(door) FROM data WHERE trackId = ? AND deviceId = ?"
        						, new String[]{"" + trackId, "" + deviceId});
        
        cursor.moveToFirst();
        long time = 0;
        while (!cursor.isAfterLast()) {
            time = cursor.getLong(0);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return time;
    }
    
    /**
     * Returns an empty string when no track row matches.
     */
    public String getSSID(LBTrack track) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT ssid FROM track WHERE id = ?"
        						, new String[]{"" + track.trackNumber});
               
        cursor.moveToFirst();
        String ssid = "";
        while (!cursor.isAfterLast()) {
            ssid = cursor.getString(0);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return ssid;
    }
    
    public int getCount() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery( "SELECT count(*) FROM data WHERE trackId = ?"
        						, new String[]{"1054"});
        
        cursor.moveToFirst();
        int count = 0;
        while (!cursor.isAfterLast()) {
            count = cursor.getInt(0);
            
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return count;
    }
    
    /**
     * Records a typed text entry. timestamp is the table key, so a second entry at the same
     * timestamp is rejected by insert.
     */
    public void addExtras( int type, long timestamp, String text ) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("type", type);
        values.put("timestamp", timestamp);
        values.put("text", text);
        
        db.insert("extras", null, values);
    }
    
    /**
     * Stores the fix time, given in milliseconds, as whole seconds: 5500 ms becomes 5. Fixes are
     * keyed by second and track, so a second fix in the same second for the same track is
     * rejected.
     */
    public void addGPSEntry(int trackId, Location location) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	ContentValues values = new ContentValues();
    	
    	values.put("trackId", trackId);
    	values.put("lat", location.getLatitude());
    	values.put("lng", location.getLongitude());
    	values.put("timestamp", (int)(location.getTime() / 1000L));
    	
    	db.insert("gpsTrack", null, values);
    }
    
    /**
     * Returns up to limit fixes from all tracks with a time at or after tstamp, given in seconds,
     * newest first.
     */
    public ArrayList<Location> getLimitGPSTrack(int limit, int tstamp) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	
    	ArrayList<Location> locations = new ArrayList<Location>();
    	
    	Cursor cursor = db.rawQuery("SELECT * FROM gpsTrack WHERE timestamp >= ? ORDER BY timestamp DESC LIMIT ?",
    			new String[]{ "" + tstamp, "" + limit});
    	cursor.moveToFirst();
    	while(!cursor.isAfterLast()) {	
    		Location location = new Location("GPS");
    		location.setLatitude(cursor.getDouble(1));
    		location.setLongitude(cursor.getDouble(2));
    		// Times are stored in seconds and turned back into milliseconds for Location.
    		location.setTime(cursor.getInt(3) * 1000L);
    		
    		// Keeps the list from ever holding more than limit entries.
    		if(locations.size() < limit)
    			locations.add(location);
    		
    		cursor.moveToNext();
    	}
    	
    	cursor.close();
    	
    	return locations;
    }
    
    /**
     * Returns fixes from all tracks within an inclusive range in seconds. The query has no ORDER
     * BY, so the order is whatever SQLite returns.
     */
    public ArrayList<Location> getGPSTrack(int fromTStamp, int toTStamp) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	
    	ArrayList<Location> locations = new ArrayList<Location>();
    	
    	Cursor cursor = db.rawQuery("SELECT * FROM gpsTrack WHERE timestamp >= ? AND timestamp <= ?",
    			new String[]{ "" + fromTStamp, "" + toTStamp});
    	cursor.moveToFirst();
    	while(!cursor.isAfterLast()) {	
    		Location location = new Location("GPS");
    		location.setLatitude(cursor.getDouble(1));
    		location.setLongitude(cursor.getDouble(2));
    		location.setTime(cursor.getInt(3) * 1000L);
    		
    		locations.add(location);
    		
    		cursor.moveToNext();
    	}
    	
    	cursor.close();
    	
    	return locations;
    }
    
    /**
     * Adds a per-device limit set for a track without checking whether one already exists.
     */
    public void addAlarm(int trackId, int deviceId, int tempAlarmLow, int tempAlarmHigh, int doorAlarm) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
        
        values.put("trackId", trackId);
        values.put("deviceId", deviceId);
        values.put("'tempAlarmLow'", tempAlarmLow);
        values.put("'tempAlarmHigh'", tempAlarmHigh);
        values.put("'doorAlarm'", doorAlarm);
        
        db.insert("alarms", null, values);
    }
    
    /**
     * Looks up the device's limits for the track in the alarms table and falls back to the track's
     * default limits when none exist, so it never returns null. If several rows match, the last
     * one the cursor yields is used.
     */
    public Alarm getAlarm(SQLiteDatabase db, LBTrack track, int deviceId) {
    	Alarm alarm = null;
    	
    	Cursor cursor = db.rawQuery("SELECT tempAlarmLow, tempAlarmHigh, doorAlarm FROM alarms WHERE trackId = ? AND deviceId = ?"
				, new String[]{ "" + track.trackNumber, "" + deviceId});
    	
    	cursor.moveToFirst();
    	while(!cursor.isAfterLast()) {
    		alarm = new Alarm();
    		alarm.deviceId = deviceId;
    		alarm.trackId = track.trackNumber;
    		alarm.low = cursor.getInt(0);
    		alarm.high = cursor.getInt(1);
    		alarm.door = cursor.getInt(2);
    		
    		cursor.moveToNext();
    	}
    	
    	cursor.close();
    	
    	if(alarm == null) {
    		alarm = new Alarm();
    		alarm.deviceId = deviceId;
    		alarm.trackId = track.trackNumber;
    		alarm.low = track.tempAlarmLow;
    		alarm.high = track.tempAlarmHigh;
    		alarm.door = track.doorAlarm;
    	}
    	
    	return alarm;
    }
    
    /**
     * Same lookup on a readable connection of this helper.
     */
    public Alarm getAlarm(LBTrack track, int deviceId) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	
    	return getAlarm(db, track, deviceId);
    }
}
