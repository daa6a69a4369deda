/*
 * Runs a UDP client that pushes logger readings, alarms and GPS positions to an LBX server, then
 * answers the server's follow-up requests for track metadata, stored history, GPS history,
 * configuration and names. The constructor starts one background thread. Callers feed it through
 * setNewData, setNewLocation, forceSend, blockSending and close, sharing the three value maps
 * under the lock of values and the volatile flags isSending and lastTimestamp. Each exchange
 * begins with a current-data frame carrying a fresh random session. getData then accepts only
 * replies that echo that session and dispatches on the reply code, and every handler builds its
 * answer in the shared frame buffer. A 0x84 reply, exhausted retries or a malformed reply ends the
 * exchange and resets the per-value sent and ended flags.
 */
package pl.elnobex.lbx_android.manager;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import pl.elnobex.lbx_android.LBXApplication;
import pl.elnobex.lbx_android.common.MMLogManager;
import pl.elnobex.lbx_android.model.DataService;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBDevice;
import pl.elnobex.lbx_android.model.LBSimpleData;
import pl.elnobex.lbx_android.model.LBTrack;

public class UDPLBXServer {
	
	/**
	 * Receive timeout in milliseconds; each expiry inside getData adds one to connectionsError.
	 */
	private static final int SOCKET_TIMEOUT = 5000;
	/**
	 * 60,000 ms: once this much time has passed since lastTimestamp, the idle thread sends current
	 * data even without new readings; data frames also carry it as 60 seconds.
	 */
	private static final int SEND_INTERVAL = 1 * 60 * 1000;
	
	/**
	 * Upper bound, in ms, on the pause at the top of each idle pass of the send thread.
	 */
	private static final int THREAD_SLEEP = 10000;
	private static final int TIMEOUT = 100;
	
	/**
	 * Reported through statusLBXServer after every receive attempt.
	 */
	private boolean isConnected = false;
	/**
	 * Set by close while an exchange is running; responseCommandSleep then calls startEnding so
	 * the deferred pendingTrack and pendingTracks take effect between exchanges.
	 */
	private boolean shouldStartEnding = false;
	/**
	 * Final-send mode entered from close: a 0x84 reply then releases the server, and so does a
	 * second failed wait.
	 */
	private boolean isEnding = false;
	/**
	 * Failed waits while ending; the first one zeroes lastTimestamp to retry at once, the second
	 * releases.
	 */
	private int endingTrialCount = 0;
	/**
	 * Time of the last valid reply; zero means the server never answered, so close releases
	 * immediately.
	 */
	private long timestampLastConnection = 0;
	
	private UDPLBXServerThread udplbxServerThread;

	/**
	 * Single buffer used both to receive replies and to build every outgoing frame; getData zeroes
	 * it right after copying a reply, before any answer is built into it.
	 */
	private byte[] frame = new byte[2048];
	
	private DataService context;
	private ServerLBXListener callback;
	
	/**
	 * The constructor sets ipAddress or urlAddress, never both; the thread resolves it into
	 * inetAddress.
	 */
	private String ipAddress;
	private String urlAddress;
	/**
	 * Remote port from the constructor, also the local port the socket binds to.
	 */
	private int port;
	
	/**
	 * Destination port for new packets; starts equal to port and is replaced by the source port of
	 * each received reply.
	 */
	private int lbxPort;
	private String ssid;
	private String proxyLogin;
	private String proxyPassword;
	
	/**
	 * Created on the constructing thread and bound to its Looper, so the constructor must run on a
	 * thread that has one; close uses it to schedule release.
	 */
	private Handler handler = new Handler();
	/**
	 * True only when both proxy login and password are non-empty; adds a credentials tag to every
	 * frame header.
	 */
	private boolean proxy;
	
	/**
	 * Track reported by data frames and used for device lists, track name and car name in replies.
	 */
	private LBTrack track = null;
	/**
	 * Track and list handed to close during an exchange, applied later by startEnding.
	 */
	private LBTrack pendingTrack;
	/**
	 * Tracks the server may ask about; getFirstTrackFrom and getTrack search it in list order.
	 */
	private ArrayList<LBTrack> tracks;
	private ArrayList<LBTrack> pendingTracks;
	
	// Written on the caller's thread and read on the send thread, or the other way round.
	private volatile boolean isSending = false;
	/**
	 * While true the send thread skips every pass without sending; close clears it.
	 */
	private volatile boolean blockSending = false;
	
	private int deviceId;
	
	/**
	 * The caller's thread and the send thread share the three maps; both hold the lock of values
	 * while they use them.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, LBData> values = new HashMap<Integer, LBData>();
	
	/**
	 * Latest reading per device, never flagged or cleared by an exchange; supplies the temperature
	 * and door-state words of data frames.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, LBData> lastValues = new HashMap<Integer, LBData>();
	
	/**
	 * Readings that arrive while isSending is true; responseCommandSleep merges them into values
	 * and lastValues.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, LBData> pendingValues = new HashMap<Integer, LBData>();
	
	/**
	 * When true, the end of an exchange stops the server and reports through manualSendEnded
	 * instead of sendEnded.
	 */
	private boolean manualSend;
	
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private String deviceName;
	/**
	 * Time of the last valid reply; zero makes the next idle pass send a data frame even with
	 * nothing new.
	 */
	private volatile long lastTimestamp = 0;
	/**
	 * Consecutive receive timeouts; a successful receive resets it and 16 makes the thread close
	 * the socket and pause for 60 s.
	 */
	private long connectionsError = 0;
	
	/**
	 * Four random session bytes from the latest data frame; replies whose session tag differs are
	 * ignored.
	 */
	private byte[] activeSession = new byte[4];
	
	/**
	 * Resolved once and reused; stays null while resolution fails, which makes every pass skip
	 * sending.
	 */
	private InetAddress inetAddress;
	
	private Location location;
	
	private int maxSms = 10;
	
	/**
	 * A null address or a port of zero or less starts no thread, so nothing is ever sent. An
	 * address matching the IP pattern is used as is; anything else must parse as a URL with a
	 * protocol, or resolution fails and is retried on every pass.
	 */
	public UDPLBXServer(DataService context, ServerLBXListener callback, String address, int port, String ssid, String proxyLogin, String proxyPassword, int deviceId, String deviceName) {
		this.context = context;
		this.callback = callback;
		
		this.ssid = ssid;
		this.proxyLogin = proxyLogin;
		this.proxyPassword = proxyPassword;
		
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		
		this.maxSms = 10;
		
		this.proxy = !TextUtils.isEmpty(proxyLogin) && !TextUtils.isEmpty(proxyPassword);
		if((address!=null)&&(port>0)){
			this.port = this.lbxPort = port;
			if (Patterns.IP_ADDRESS.matcher(address).matches()){
				this.ipAddress = address;
			} else
				this.urlAddress = address;
			startThread();
		}
	}
	
	/**
	 * Sums the signed bytes and keeps the low 8 bits, which equals the unsigned sum mod 256; bytes
	 * 0x01, 0x02, 0xFD give 1 + 2 - 3 = 0, so the frame passes.
	 */
	private static boolean checkSum(byte [] bytes) {
		int sum = 0;
		for(int i = 0; i<bytes.length; ++i) {
			sum += bytes[i];
		}
		sum &= 0xFF;
		return sum == 0;
	}
	
	private void logE(String string) {
		MMLogManager.writeLog("[UDPLBXServer] " + string);
	}
	
	/**
	 * Runs at maximum priority until stopServer clears isActive.
	 */
	private void startThread() {
		udplbxServerThread = new UDPLBXServerThread();
		udplbxServerThread.setPriority(Thread.MAX_PRIORITY);
		udplbxServerThread.setName("UDPLBXServerThread");
		udplbxServerThread.start();
	}
	
	/**
	 * Removes the entry by device id, so a later reading for that device starts fresh; null is
	 * ignored.
	 */
	public void removeData(LBData data) {
		if(data != null)
			synchronized (values) {
				values.remove(Integer.valueOf(data.deviceId));
			}
	}
	
	/**
	 * While a send is in flight, new data waits in pendingValues so the in-flight flags stay
	 * consistent. responseCommandSleep merges it later. A manual send always uses the last track
	 * in the list.
	 */
	public void setNewData(LBData data, LBTrack track, ArrayList<LBTrack> tracks, boolean manualSend) {
		synchronized (values) {
			// tracks and manualSend are replaced even when data is null, and track is replaced in
			// every call.
			this.tracks = tracks;
			this.manualSend = manualSend;
			if(data != null) {
				if (isSending)
					pendingValues.put(data.deviceId, data);
				else {
					values.put(data.deviceId, data);
					lastValues.put(data.deviceId, data);
				}
			}
			
			this.track = track;
			// A manual send needs a non-empty tracks list; forceSend zeroes lastTimestamp so the
			// thread transmits on its next pass.
			if(manualSend) {
				this.track = tracks.get(tracks.size()-1);
				logE("Force track " + this.track.trackNumber);
				forceSend();
			}
		}
	}
	
	/**
	 * The interval check compares against lastTimestamp, so zero makes the next idle pass send.
	 */
	public void forceSend() {
		lastTimestamp = 0;
	}
	
	public void blockSending(boolean block) {
		blockSending = block;
	}
	
	/**
	 * The latest position goes into every data frame; while it is null the coordinate words stay
	 * zero.
	 */
	public void setNewLocation(Location location) {
		this.location = location;
	}
	
	/**
	 * Returns the first track in list order whose number is at least id: with numbers 3, 5, 8 and
	 * id 4 it returns 5, with id 9 null. A null list also gives null.
	 */
	private LBTrack getFirstTrackFrom(int id) {
		if(tracks == null)
			return null;
		int i, count = tracks.size();
		for (i=0; i<count; i++) {
			LBTrack track = tracks.get(i);
			if(track.trackNumber >= id)
				return track;
		}
		return null;
	}
	
	/**
	 * Exact match on trackNumber; unlike getFirstTrackFrom it expects tracks to be non-null.
	 */
	private LBTrack getTrack(int id) {
		int i, count = tracks.size();
		for (i=0; i<count; i++) {
			LBTrack track = tracks.get(i);
			if(track.trackNumber == id)
				return track;
		}
		return null;
	}
	
	/**
	 * Returns the two's-complement negation of the byte sum, so appending it makes checkSum pass:
	 * bytes summing to 3 give (byte) -3 = 0xFD.
	 */
	private byte calculateSum(byte [] bytes, int length) {
		int sum = 0;
		for(int i = 0; i<length; ++i) {
			sum += bytes[i];
		}
		sum = 0 - sum;
		return (byte) sum;
	}
	
	/**
	 * Writes a little-endian 16-bit word at word position index past offset: offset 50, index 3,
	 * value 0x1234 puts 0x34 at 56 and 0x12 at 57.
	 */
	private void setTwoBytes(byte [] bytes, int offset, int index, int value) {
		index = offset + index * 2;
		bytes[index++] = (byte) (value & 0xFF);
		bytes[index++] = (byte) ((value >> 8) & 0xFF);
	}
	
	/**
	 * Fills word positions i and i+1 with the low and high halves, which amounts to four
	 * contiguous little-endian bytes; callers must skip the second word themselves.
	 */
	private void setFourBytes(byte [] bytes, int offset, int i, long value) {
		int index = offset + i * 2;
		bytes[index++] = (byte) (value & 0xFF);
		bytes[index++] = (byte) ((value >> 8) & 0xFF);
		index = offset + (i+1) * 2;
		bytes[index++] = (byte) ((value >> 16) & 0xFF);
		bytes[index++] = (byte) ((value >> 24) & 0xFF);
	}
	
	/**
	 * Writes the string in cp1250 followed by a zero terminator and returns the index after it; if
	 * the charset is unavailable nothing is written and offset comes back unchanged.
	 */
	private int addText(byte [] bytes, int offset, String string) {
		int index = offset;
		try {
			byte[] textBytes = string.getBytes("cp1250");
			int length = textBytes.length;
			
			for (int i=0; i<length; i++) {
				byte value = textBytes[i];
				if(value < 0)
					value += 256;
				value &= 0xFF;
				
				bytes[index++] = value;
			}
			bytes[index++] = (byte) 0;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return index;
	}
	
	/**
	 * The addNbValue helpers write big-endian, unlike setTwoBytes, and return the next free index.
	 */
	private int add1bValue(byte [] bytes, int offset, int value) {
		int index = offset;
		bytes[index++] = (byte) (value & 0xFF);
		return index;
	}
	
	private int add2bValue(byte [] bytes, int offset, int value) {
		int index = offset;
		bytes[index++] = (byte) ((value >> 8) & 0xFF);
		bytes[index++] = (byte) (value & 0xFF);
		return index;
	}
	
	private int add4bValue(byte [] bytes, int offset, long value) {
		int index = offset;
		bytes[index++] = (byte) ((value >> 24) & 0xFF);
		bytes[index++] = (byte) ((value >> 16) & 0xFF);
		bytes[index++] = (byte) ((value >> 8) & 0xFF);
		bytes[index++] = (byte) (value & 0xFF);
		return index;
	}
	
	/**
	 * Builds the common header: product and version bytes, a two-byte length placeholder that
	 * addLength fills in later, a run of tagged fields ending in a zero byte. Returns the index
	 * where the payload begins. A null or empty session makes it draw a new one and store it in
	 * activeSession.
	 */
	private int prepareFrameOption(byte [] bytes, byte [] session, byte [] maca) {
		int index = 0;
		bytes[index++] = (byte) 0x81;	// identyfikator produktu
		bytes[index++] = (byte) 0x07;	// wersja protokołu
		
		bytes[index++] = (byte) 0x00;	// dlugosc wiadomosci
		bytes[index++] = (byte) 0x00;
		
		// Tag 0x0F with length name+1: a 0x05 byte followed by the ASCII name.
		int length = "LBX-ANDROID".length();
		bytes[index++] = (byte) 0x0F;
		bytes[index++] = (byte) ((length + 1) & 0xFF);
		bytes[index++] = (byte) 0x05;
		for(int i = 0; i<length; ++i) {
			bytes[index++] = (byte) ("LBX-ANDROID".charAt(i) & 0xFF);
		}
		
		//ID i wersja wysylajacego
		bytes[index++] = (byte) 0x0F;
		bytes[index++] = (byte) 0x09;
		
		//Producent wersja aplikacji android
		bytes[index++] = (byte) 0x10;
		bytes[index++] = (byte) (LBXApplication.appVersion[0] & 0xFF);
		bytes[index++] = (byte) (LBXApplication.appVersion[1] & 0xFF);
		bytes[index++] = (byte) (LBXApplication.appVersion[2] & 0xFF);
		bytes[index++] = (byte) 0x00;
		
		// Year, month and day come from a fixed millisecond constant in the default time zone, not
		// from the current time; Calendar months count from zero, hence the +1.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(1534157244626l);
		
		long year, month, day;
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		
		bytes[index++] = (byte) ((year >> 8) & 0xFF);
		bytes[index++] = (byte) (year & 0xFF);
		bytes[index++] = (byte) (month & 0xFF);
		bytes[index++] = (byte) (day & 0xFF);
		
		bytes[index++] = (byte) 0x0F;
		bytes[index++] = (byte) 0x05;
		bytes[index++] = (byte) 0x08;
		// The id is written big-endian and read back with LBData.readInt32; a mismatch is only
		// logged and the frame is still sent.
		index = add4bValue(bytes, index, deviceId);
		if(LBData.readInt32(bytes, index - 4) != deviceId)
			MMLogManager.writeLog("DEVICE ID ERROR");
		
		bytes[index++] = (byte) 0x0F;
		bytes[index++] = (byte) 0x03;
		bytes[index++] = (byte) 0x14;
		
		bytes[index++] = (byte) 0x00;
		bytes[index++] = (byte) 0x04;
		
		bytes[index++] = (byte) 0x06;
		
		// Replies echo the session received from the server, so the server sees the same four
		// bytes for the whole exchange.
		if(session!=null && session.length != 0) {
			bytes[index++] = (byte) (session.length & 0xFF);
			for (int i = 0; i < session.length; i++)
				bytes[index++] = session[i];
		} else {
			// Only data frames reach this branch; the new bytes become activeSession, which
			// getData compares against each reply.
			SecureRandom random = new SecureRandom();
			bytes[index++] = (byte) 0x04;
			bytes[index++] = (byte) (random.nextInt(0xFF) & 0xFF);
			bytes[index++] = (byte) (random.nextInt(0xFF) & 0xFF);
			bytes[index++] = (byte) (random.nextInt(0xFF) & 0xFF);
			bytes[index++] = (byte) (random.nextInt(0xFF) & 0xFF);
			activeSession[0] = bytes[index-4];
			activeSession[1] = bytes[index-3];
			activeSession[2] = bytes[index-2];
			activeSession[3] = bytes[index-1];
		}
		
		// The 0x0D tag is present only when the server sent one; data frames never carry it.
		if (maca != null && maca.length > 0) {
			bytes[index++] = (byte) 0x0D;
			bytes[index++] = (byte) (maca.length & 0xFF);
			for (int i = 0; i < maca.length; i++) {
				bytes[index++] = maca[i];
			}
		}
		
		bytes[index++] = (byte) 0x0C;
		bytes[index++] = (byte) 0x02;
		bytes[index++] = (byte) 0x00;
		bytes[index++] = (byte) 0x01;
		
		// Tag 0x0A: length key+2, two 0x02 bytes, then the low byte of each character of
		// login:password.
		if(proxy) {
			String key = proxyLogin + ":" + proxyPassword;
			
			bytes[index++] = (byte) 0x0A;
			bytes[index++] = (byte) ((key.length() + 2) & 0xFF);
			bytes[index++] = (byte) 0x02;
			bytes[index++] = (byte) 0x02;
			
			for(int i = 0; i<key.length(); ++i) {
				bytes[index++] = (byte) (key.charAt(i) & 0xFF);
			}
		}
		
		// Terminates the tag list.
		bytes[index++] = (byte) 0x00;
		return index;
	}

	/**
	 * Builds the periodic data frame in word slots after the header: 0 alarms, 1 errors or
	 * battery, 2 to 9 temperatures and door states, 10 interval, 11-12 time, 13-14 track number,
	 * 15 to 17 change counters, 18 to 21 position, 22 history count, then history records. Callers
	 * hold the lock of values because it reads values and lastValues and sets the sent flags.
	 */
	private byte [] createFrameActualData(byte[] bytes, LBTrack track, ArrayList<LBDevice> lbDevices) {
		logE("createFrameActualData " + (track != null && track.startTime == track.stopTime ? "in progress" : "ended")
		+ " --> LOG_VERSION " + DataService.changes + " CONFIG_ID " + DataService.configChanges
				+ " REPORT_ID " + DataService.errorChanges);
		// Passing no session draws a fresh one, so each data frame starts a new exchange.
		int index = prepareFrameOption(bytes, null, null);
		
		// Every word not written below must read as zero, and the checksum slot must start at
		// zero.
		for(int i = index; i<bytes.length; ++i) {
			bytes[i] =  0;
		}
		
		int alarms = 0;
		int groups = 0;
		int devicesCount = lbDevices.size();
		for(int i = 0; i<devicesCount; ++i) {
			LBDevice device = lbDevices.get(i);
			LBData data = values.get(device.deviceId);
			
			if(data == null)
				continue;
			
			// A device type above 3 fills the whole alarm word alone: below and above bits for
			// four channels at bits 0 to 7, then the door alarms at bits 8 and 10, after which
			// scanning stops.
			if(device.deviceType > 3) {
				int alarmBit = 0;
				for(int b = 0; b<4; ++b) {
					alarms |= ((data.belowLimit[b] ? 1 : 0) << alarmBit++);
					alarms |= ((data.aboveLimit[b] ? 1 : 0) << alarmBit++);
				}
				// door alarms take every second bit
				for(int b = 0; b<2; ++b) {
					alarms |= ((data.doorAlarms[b] ? 1 : 0) << alarmBit);
					alarmBit += 2;
				}
				setTwoBytes(bytes, index, 0, alarms);
				groups = 0;
				break;
			} else {
				// four alarm bits per device
				int alarmBit = groups * 4;
				// Device with data number 1 (groups = 1) that is above its limit sets bit 4 + 1 =
				// 5.
				alarms |= ((data.belowLimit[0] ? 1 : 0) << alarmBit);
				alarms |= ((data.aboveLimit[0] ? 1 : 0) << (alarmBit + 1));
				if(data.deviceType == LBDevice.TERMODOORMETER)
					alarms |= ((data.doorAlarms[0] ? 1 : 0) << (alarmBit + 2));
				// groups counts only devices that have data; the word is written after every
				// fourth one and once more after the loop for a partial group.
				if(++groups == 4) {
					setTwoBytes(bytes, index, 0, alarms);
					groups = 0;
				}
			}
		}
		
		if(groups != 0) {
			setTwoBytes(bytes, index, 0, alarms);
		}
		
		int error = 0;
		for(int i = 0; i<devicesCount; ++i) {
			LBDevice device = lbDevices.get(0);
			LBData data = values.get(device.deviceId);
			if(data != null && data.sensorErrors[i]) {
				error |= (0x01 << i);
			}
		}
		
		// Word 1 ends up as the error word for a device type above 3 (255 when it has no data, bit
		// 8 when battery level is 3 or lower), or otherwise as the battery word: bit i+8 for
		// device i at level 3 or lower, plus pairs of low bits for devices without data.
		int battery = 0;
		for(int i = 0, bIndex = 0; i<devicesCount; ++i) {
			LBDevice device = lbDevices.get(i);
			LBData data = values.get(device.deviceId);
			if(data == null || device.deviceType > 3) {
				if(device.deviceType > 3) {
					if(data != null) {
						if(data.batteryLevel <= 3)
							error |= 0x0100; 
						setTwoBytes(bytes, index, 1, error);
					} else {
						setTwoBytes(bytes, index, 1, 255);
					}
					break;
				}
				battery |= (0x01 << bIndex);
				bIndex++;
				battery |= (0x01 << bIndex);
				
				if(bIndex == 4)
					bIndex = 0;
			}
			if(data != null)
				if(data.batteryLevel <= 3)
					battery |= (0x01 << (i + 8));
			if(device.deviceType > 3)
				break;
		}
		if(battery != 0)
			setTwoBytes(bytes, index, 1, battery);
		
		// Uses lastValues so the last known readings are sent even after their values entries were
		// marked ended.
		for(int i = 0; i<devicesCount; ++i) {
			LBDevice device = lbDevices.get(i);
			LBData data = lastValues.get(device.deviceId);
			if(data != null) {
				if(device.deviceType > 3) {
					int offset = 2;
					for(int b = 0; b<4; ++b) {
						setTwoBytes(bytes, index, offset, (int)(data.temps[b] * 10.0f));
						offset++;
					}
					for(int b = 0; b<2; ++b) {
						setTwoBytes(bytes, index, offset, data.doorStates[b]);
						offset++;
					}
					break;
				} else {
					// Device 1 at 21.5 degrees writes 215 into word 4; -5.3 becomes -53, stored as
					// 0xFFCB.
					int offset = i * 2 + 2;
					setTwoBytes(bytes, index, offset, (int)(data.temps[0] * 10.0f));
					if(data.deviceType == LBDevice.TERMODOORMETER) {
						offset++;
						setTwoBytes(bytes, index, offset, data.doorStates[0]);
					}
				}
			}
		}
		
		// 60,000 ms divided by 1000 gives 60 seconds.
		int timeInterval = SEND_INTERVAL/1000;
		setTwoBytes(bytes, index, 10, timeInterval);
		long timestamp = System.currentTimeMillis() / 1000;
		// Seconds since the Unix epoch minus the fixed offset 1420070400, the same base used by
		// every other frame and by the parsed requests.
		setFourBytes(bytes, index, 11, timestamp - 1420070400);
		// Without a track yet (no setNewData so far) the track id stays 0.
		if(track != null)
			setFourBytes(bytes, index, 13, track.trackNumber);
		
		setTwoBytes(bytes, index, 15, DataService.changes);
		setTwoBytes(bytes, index, 16, DataService.configChanges);
		setTwoBytes(bytes, index, 17, DataService.errorChanges);
		
		if (location != null) {
			setFourBytes(bytes, index, 18, Float.floatToRawIntBits((float) location.getLatitude()));
			setFourBytes(bytes, index, 20, Float.floatToRawIntBits((float) location.getLongitude()));
		}
		
		// slot walks word positions from 23 while offset counts history bytes for the length; each
		// sensor record is three words (age in seconds, input number, value).
		int historyDataCount = 0;
		int slot = 23, offset = 0;
		for(int i = 0; i<devicesCount; ++i) {
			LBDevice device = lbDevices.get(i);
			LBData data = values.get(device.deviceId);
			// Marking sent is what stops the thread's new-data check from firing again until the
			// exchange ends.
			if(data != null)
				data.sent = true;

			int channels = 0;
			// Counts the enabled inputs among the low six bits of inputsConfig.
			for(int b = 0; b<6; b++){
				if(((track.inputsConfig >> b)&0x01)==0x01) channels++;
			}
			
			DataDBHelper dataDBHelper = new DataDBHelper(context);
			// 40 records for the newer device types, else 20, cut to 1 while the device archive is
			// still running, then split across channels: 40 over 2 channels asks for 20 per
			// device.
			int maxHistoryDataPackageLimit = device.deviceType >= LBDevice.TERMOMETER_LB533 ? 40 : 20;
			if(!context.isArchiveEnded(LBDevice.getDeviceId(device.deviceId))) {
				maxHistoryDataPackageLimit = 1;
			}
			ArrayList<LBSimpleData> history = dataDBHelper.getLastData(track.trackNumber, device.deviceId, maxHistoryDataPackageLimit/channels);
			dataDBHelper.close();
			int historyDataSize = history.size();
			// For these devices input i is included only when bit i of inputsConfig is set, and
			// the value is temperature or door state by device type.
			if(device.deviceType > 3) {
				for(int k = 0; k<historyDataSize; k++) {
					LBSimpleData simpleData = history.get(k);
					
					if(((track.inputsConfig >> i)&0x01)==0x01){
						setTwoBytes(bytes, index, slot++, (int)(timestamp - (simpleData.timestamp/1000)));
						setTwoBytes(bytes, index, slot++, i);
						
						if(device.deviceType == LBDevice.TERMOMETER533)
							setTwoBytes(bytes, index, slot++, (int) (simpleData.temperature * 10.0f));
						else
							setTwoBytes(bytes, index, slot++, (int) simpleData.door);     
						offset += 6;
						historyDataCount++;
					}
				}
			} else {
				// Other devices use input 2i for temperature, and a TERMODOORMETER record adds a
				// second record on input 2i+1 with the door state.
				for(int k = 0; k<historyDataSize; k++) {
					LBSimpleData simpleData = history.get(k);
					
					setTwoBytes(bytes, index, slot++, (int)(timestamp - (simpleData.timestamp/1000)));
					setTwoBytes(bytes, index, slot++, 2 * i);
					
					setTwoBytes(bytes, index, slot++, (int)(simpleData.temperature * 10.0f));
					
					offset += 6;
					
					if(simpleData.deviceType == LBDevice.TERMODOORMETER) {
						setTwoBytes(bytes, index, slot++, (int)(timestamp - (simpleData.timestamp/1000)));
						setTwoBytes(bytes, index, slot++, 2 * i + 1);
						setTwoBytes(bytes, index, slot++, (int) simpleData.door);
						historyDataCount++;
						offset += 6;
					}
					historyDataCount++;
				}
			}
		}
		
		// Up to five positions since the track start, each as age, the marker 65535, and latitude
		// and longitude as float bits.
		DataDBHelper dataDBHelper = new DataDBHelper(context);
		ArrayList<Location> locations = new ArrayList<Location>();
		if(track!=null) locations = dataDBHelper.getLimitGPSTrack(5, (int)(track.startTime/1000));
		dataDBHelper.close();
		int historyLocations = locations.size();
		for(int k = 0; k<historyLocations; k++) {
			Location location = locations.get(k);
			
			setTwoBytes(bytes, index, slot++, (int)(timestamp - (location.getTime()/1000)));
			setTwoBytes(bytes, index, slot++, 65535);
			
			setFourBytes(bytes, index, slot++, Float.floatToRawIntBits((float) location.getLatitude()));
			// setFourBytes filled two word slots, so the high half is skipped here.
			slot++;
			setFourBytes(bytes, index, slot++, Float.floatToRawIntBits((float) location.getLongitude()));
			slot++;
			
			historyDataCount++;
			offset += 12;
		}
		
		// history count covers sensor and GPS records together.
		setTwoBytes(bytes, index, 22, historyDataCount);
		// 46 bytes cover the 23 fixed words; with no history the checksum lands at index + 46 and
		// the frame is index + 47 bytes long.
		offset += 46;
		offset = index + offset;
		int length = offset + 1;
		
		addLength(bytes, length);
		
		// The slot is still zero from the earlier clearing, so summing it along with the rest does
		// not change the result.
		bytes[offset] = calculateSum(bytes, length);
		byte[] newData = Arrays.copyOf(bytes, length);
		
		if(!checkSum(newData))
			logE("createFrameActualData SUM TEST FAILED");
		return newData;
	}
	
	/**
	 * Big-endian into bytes 2 and 3; callers pass a length that already counts the checksum byte.
	 */
	private void addLength(byte[] bytes, int length) {
		bytes[2] = (byte) ((length >> 8) & 0xFF);
		bytes[3] = (byte) (length & 0xFF);
	}
	
	/**
	 * Appends the device configuration block shared by metadata and config frames: four type
	 * bytes, four device ids, at least two input-type words, the alarm table, and a final byte.
	 * Only the first four devices get type bytes and ids; the input-type and 533 alarm loops look
	 * further.
	 */
	private int createConfig(ArrayList<LBDevice> lbDevices, byte[] bytes, Integer offset, int inputsConfig) {
		int devicesCount = lbDevices.size() > 4 ? 4 : lbDevices.size();
		int index = offset;
		
		boolean usb533 = false;
		
		for(int i = 0; i<4; i++) {
			if(i<devicesCount) {
				LBDevice device = lbDevices.get(i);
				if(device.deviceType == LBDevice.TERMOMETER || device.deviceType == LBDevice.TERMOHIGROMETER) {
					index = add1bValue(bytes, index, 0x02);
				}
				if(device.deviceType == LBDevice.TERMODOORMETER) {
					index = add1bValue(bytes, index, 0x03);
				}
				
				if(device.deviceType == LBDevice.TERMOMETER533 || device.deviceType == LBDevice.DOORMETER533) {
					index = add1bValue(bytes, index, 0x04);
					usb533 = true;
				}
			} else {
				index = add1bValue(bytes, index, 0x00);
			}
		}
		
		// A 533-type device reports the id of the first device in the list instead of its own.
		for(int i = 0; i<4; i++) {
			if(i<devicesCount) {
				LBDevice device = lbDevices.get(i);
				if(device.deviceType == LBDevice.TERMOMETER533 || device.deviceType == LBDevice.DOORMETER533) {
					LBDevice masterDevice = lbDevices.get(0);
					index = add4bValue(bytes, index, masterDevice.deviceId);
				} else
					index = add4bValue(bytes, index, device.deviceId);
			} else {
				index = add4bValue(bytes, index, 0);
			}
		}
		
		// Two inputs share one word, input 0 in the low byte and input 1 in the high byte;
		// add2bValue writes the high byte first. A thermometer then a TERMODOORMETER gives 0x01 |
		// 0xA1 << 8 = 0xA101, sent as A1 01.
		int inputType = 0;
		int inputs = 0;
		int inputTypesCount = 0;
		for(int i = 0, length = lbDevices.size(); i<length; ++i) {
			LBDevice device = lbDevices.get(i);
			if(inputs == 0)
				inputType = 0;
			
			if (device.deviceType == LBDevice.TERMOMETER || device.deviceType == LBDevice.TERMOHIGROMETER) {
				inputType |= (0x01 << (inputs * 8));
			}
			else if (device.deviceType == LBDevice.TERMOMETER533 || device.deviceType == LBDevice.DOORMETER533) {
				
				int channel = 1;
				if(device.deviceType == LBDevice.DOORMETER533) channel = 10;
				inputType |= (channel << (inputs * 8));
				// Two consecutive 533-type devices share one input byte, the first in the low
				// nibble and the second in the high nibble.
				if(i + 1 < length) {
					LBDevice secondDevice = lbDevices.get(i + 1);
					if(secondDevice.deviceType == LBDevice.TERMOMETER533 || secondDevice.deviceType == LBDevice.DOORMETER533) {
						channel = 0x10;
						if(secondDevice.deviceType == LBDevice.DOORMETER533) channel = 0xA0;
						inputType |= (channel << (inputs * 8));
						// the second device shares this input and is skipped
						i++;
						if (++inputs == 2) {
							index = add2bValue(bytes, index, inputType);
							inputTypesCount++;
							inputs = 0;
						}
						continue;
					}
				}
			}
			else if(device.deviceType == LBDevice.TERMODOORMETER)
			{
				inputType |= (0xA1 << (inputs * 8));
			}
			else
			{
				inputType |= (0x00 << (inputs * 8));
			}
			if (++inputs == 2) {
				index = add2bValue(bytes, index, inputType);
				inputTypesCount++;
				inputs = 0;
			}
		}
		
		if(inputs != 0) {
			index = add2bValue(bytes, index, inputType);
			inputTypesCount++;
		}
		
		// Pads to two words so the block keeps a fixed size for one to three inputs.
		while(inputTypesCount < 2) {
			index = add2bValue(bytes, index, 0x0000);
			inputTypesCount++;
		}
		
		// With any 533-type device the table has eight entries of two words; otherwise four
		// entries of four words (low and high times 10, door limit or 0, and 0).
		if(usb533) {
			for(int i = 0; i<8; i++) {
				if(i < lbDevices.size()) {
					LBDevice device = lbDevices.get(i);
					if(device.deviceType == LBDevice.TERMOMETER533) {
						index = add2bValue(bytes, index, device.alarm.low * 10);
						index = add2bValue(bytes, index, device.alarm.high * 10);
					} else {
						index = add2bValue(bytes, index, device.alarm.door);
						index = add2bValue(bytes, index, 0x00);
					}
				} else {
					index = add2bValue(bytes, index, 0x00);
					index = add2bValue(bytes, index, 0x00);
				}
			}
		} else {
			for(int i = 0; i<4; i++) {
				if(i<devicesCount) {
					LBDevice device = lbDevices.get(i);
					index = add2bValue(bytes, index, device.alarm.low * 10);
					index = add2bValue(bytes, index, device.alarm.high * 10);
					
					if(device.deviceType == LBDevice.TERMODOORMETER) {
						index = add2bValue(bytes, index, device.alarm.door);
					} else {
						index = add2bValue(bytes, index, 0x00);
					}
					
					index = add2bValue(bytes, index, 0x00);
				} else {
					index = add2bValue(bytes, index, 0x0000);
					index = add2bValue(bytes, index, 0x0000);
					index = add2bValue(bytes, index, 0x0000);
					index = add2bValue(bytes, index, 0x0000);
				}
			}
		}
		// inputsConfig goes out only in 533 mode; other setups send 0xFF.
		if(usb533) {
			index = add1bValue(bytes, index, inputsConfig);
		} else {
			index = add1bValue(bytes, index, 0xFF);
		}
		return index;
	}
	
	/**
	 * Answers request 0x81 with the track number, track and car names, four zero-terminated device
	 * names (empty when fewer than four), the config block, the change counter, and start and stop
	 * times.
	 */
	private byte[] createFrameMetadata(byte[] bytes, byte[] session, byte[] maca, LBTrack track, ArrayList<LBDevice> lbDevices) {
		int index = prepareFrameOption(bytes, session, maca);
		
		bytes[0] = 0x41;		// typ zapytania
		bytes[1] = (byte) 0x81;	// kod odpowiedzi
		
		index = add4bValue(bytes, index, track.trackNumber);
		index = addText(bytes, index, track.userTrackId);	// nazwa przejazdu
		index = addText(bytes, index, track.userCarId);	// nazwa pojazdu
		
		int devicesSize = lbDevices.size() > 4 ? 4 : lbDevices.size();
		for (int i = 0; i<4; i++) {
			if(i<devicesSize) {
				LBDevice device = lbDevices.get(i);
				index = addText(bytes, index, device.name);
			} else {
				index = addText(bytes, index, "");
			}
		}
		
		index = createConfig(lbDevices, bytes, index, track.inputsConfig);
		
		index = add2bValue(bytes, index, track.changes);
		long timestampStart = (track.startTime/1000) - 1420070400;
		index = add4bValue(bytes, index, timestampStart);

		long timestampStop = 0;
		// Equal start and stop mark a track still running, which is sent as stop time 0.
		if(track.startTime != track.stopTime)
			timestampStop = (track.stopTime/1000) - 1420070400;
		index = add4bValue(bytes, index, timestampStop);
		
		addLength(bytes, index + 1);
		
		// Java evaluates index++ before the right side, so the sum covers the checksum slot too;
		// that slot is still zero because getData cleared frame after copying the request.
		bytes[index++] = calculateSum(bytes, index);
		
		logE("createFrameMetadata ID: " + track.trackNumber + " "+ simpleDateFormat.format(track.startTime) + " - " + (track.startTime == track.stopTime ? "0" : simpleDateFormat.format(track.stopTime)));
		
		byte[] newData = Arrays.copyOf(bytes, index);
		if(!checkSum(newData))
			logE("createFrameMetadata SUM TEST FAILED");
		
		return newData;
	}
	
	/**
	 * Answers 0x81 with a single zero payload byte when no track at or after the requested id
	 * exists.
	 */
	private byte[] createFrameMetadataEnd(byte[] bytes, byte[] session, byte[] maca) {
		logE("createFrameMetadataEnd");
		int index = prepareFrameOption(bytes, session, maca);
		
		bytes[0] = 0x41;		// typ zapytania
		bytes[1] = (byte) 0x81;	// kod odpowiedzi
		
		bytes[index++] = 0x00; // END flag
		
		addLength(bytes, index + 1);
		bytes[index++] = calculateSum(bytes, index);
		byte[] newData = Arrays.copyOf(bytes, index);
		if(!checkSum(newData))
			logE("createFrameMetadataEnd SUM TEST FAILED");
		
		return newData;
	}
	
	/**
	 * Answers request 0x82 with stored readings for one input of a track; returns null when the
	 * input maps to no device, and the caller then answers with an error.
	 */
	private byte[] createReportFrame(byte[] bytes, byte[] session, byte[] maca, LBTrack track, int inputNumber, long timestampFrom, long timestampTo) {
		int index = prepareFrameOption(bytes, session, maca);
		bytes[0] = 0x41;		// typ zapytania
		bytes[1] = (byte) 0x82;	// kod odpowiedzi
		
		// Without 533-type devices each device has two inputs, even for temperature and odd for
		// door, so input 3 means device 1 and door states; with them the input number is the
		// device index.
		int deviceNumber = inputNumber / 2;
		DataDBHelper dataDBHelper = new DataDBHelper(context);
		ArrayList<LBDevice> devices = dataDBHelper.getAllDevices(track);
		boolean usb533 = false;
		if(devices.size()>0) {
			LBDevice device = devices.get(0);
			if(device.deviceType > 3) {
				deviceNumber = inputNumber;
				usb533 = true;
			}
		}
		
		if(deviceNumber < 0 || deviceNumber >= devices.size()) {
			dataDBHelper.close();
			logE("createReportFrame unknown input " + inputNumber);
			return null;
		}
		
		LBDevice device = devices.get(deviceNumber);
		ArrayList<LBSimpleData> datas = dataDBHelper.getData(track.trackNumber, device.deviceId, timestampFrom, timestampTo);
		dataDBHelper.close();
		
		// A track still running whose archive is not yet complete is reported with no records.
		if(track.startTime == track.stopTime && !context.isArchiveEnded(LBDevice.getDeviceId(device.deviceId))) {
			datas = new ArrayList<LBSimpleData>();
			logE("createReportFrame archive in progress " + track.trackNumber);
		}
		
		LBSimpleData simpleData = null;	
		int counter = 0;
		int dataSize = datas.size();
		// The count byte is capped at 255 but at most 150 records of six bytes are written, so 200
		// stored readings announce 200 and send 150.
		index = add1bValue(bytes, index, (dataSize > 255) ? 255 : dataSize);
		dataSize = (dataSize > 150) ? 150 : dataSize;
		
		for(int i = 0; i<dataSize; ++i) {
			simpleData = datas.get(i);
			long timestamp = simpleData.timestamp / 1000;
			timestamp -= 1420070400;
			index = add4bValue(bytes, index, timestamp);
			
			if(!usb533) {
				if ((inputNumber % 2) == 1)
					index = add2bValue(bytes, index, (int) simpleData.door);
				else
					index = add2bValue(bytes, index, (int) (simpleData.temperature * 10));
			} else {
				if(device.deviceType == LBDevice.TERMOMETER533)
					index = add2bValue(bytes, index, (int) (simpleData.temperature * 10));
				else
					index = add2bValue(bytes, index, (int) (simpleData.door));
			}
			counter++;
		}
		// An empty report carries a second zero byte after the zero count.
		if(counter == 0)
			index = add1bValue(bytes, index, 0);
		
		addLength(bytes, index + 1);
		bytes[index++] = calculateSum(bytes, index);
		
		logE((simpleData == null ? "" : simpleData.name + " ") + "createReportFrame ID: " + track.trackNumber + " DEV_ID: " + device.deviceId + " Input:" + inputNumber + " length " + counter + "/" + dataSize + " " + simpleDateFormat.format(timestampFrom) + " - " + simpleDateFormat.format(timestampTo));
		byte[] newData = Arrays.copyOf(bytes, index);
		if(!checkSum(newData))
			logE("createReportFrame SUM TEST FAILED");
		
		return newData;
	}
	
	/**
	 * Answers request 0x89: count byte capped at 255, then at most 65 records of 12 bytes (time,
	 * latitude bits, longitude bits).
	 */
	private byte [] createReportGPSFrame(byte[] bytes, byte[] session, byte[] maca, ArrayList<Location> datas) {
		int index = prepareFrameOption(bytes, session, maca);
		bytes[0] = 0x41;
		bytes[1] = (byte) 0x89;
		
		int dataSize = datas.size();
		index = add1bValue(bytes, index, (dataSize > 255) ? 255 : dataSize);
		
		for(int i = 0, length = datas.size(); i<length && i < 65; ++i) {
			Location location = datas.get(i);
			long timestamp = location.getTime()/1000;
			timestamp -= 1420070400;
			index = add4bValue(bytes, index, timestamp);
			
			index = add4bValue(bytes, index, Float.floatToRawIntBits((float) location.getLatitude()));
			index = add4bValue(bytes, index, Float.floatToRawIntBits((float) location.getLongitude()));
		}
		
		addLength(bytes, index + 1);
		bytes[index++] = calculateSum(bytes, index);

		byte[] newData = Arrays.copyOf(bytes, index);
		if(!checkSum(newData))
			logE("createReportGPSFrame SUM TEST FAILED");
		
		return newData;
	}
	
	/**
	 * Answers request 0x8A with the config block alone.
	 */
	private byte[] createFrameConfig(ArrayList<LBDevice> lbDevices, byte[] bytes, byte[] session, byte[] maca, LBTrack track) {
		logE("createFrameConfig devices count = " + lbDevices.size());
		int index = prepareFrameOption(bytes, session, maca);
		
		bytes[0] = 0x41;
		bytes[1] = (byte) 0x8A;
		
		index = createConfig(lbDevices, bytes, index, track.inputsConfig);
		
		addLength(bytes, index + 1);
		
		bytes[index++] = calculateSum(bytes, index);
		byte[] newData = Arrays.copyOf(bytes, index);
		
		if(!checkSum(newData))
			logE("createFrameConfig SUM TEST FAILED");
		
		return newData;
	}
	
	/**
	 * Answers the text requests: the reply code given by the caller, then the name in cp1250 with
	 * a zero terminator.
	 */
	private byte[] createTextFrame(int responseId, byte[] bytes, byte[] session, byte[] maca, String name) {
		logE("createTextFrame " + Integer.toHexString(responseId) + " --> " + name);
		int index = prepareFrameOption(bytes, session, maca);
		
		bytes[0] = 0x41;
		bytes[1] = (byte) (responseId & 0xFF);
		
		index = addText(bytes, index, name);
		
		addLength(bytes, index + 1);
		
		bytes[index++] = calculateSum(bytes, index);
		byte[] newData = Arrays.copyOf(bytes, index);
		
		if(!checkSum(newData))
			logE("createFrameConfig SUM TEST FAILED");
		
		return newData;
	}
	
	/**
	 * Applies a close that arrived during an exchange; called from responseCommandSleep under the
	 * lock of values.
	 */
	private void startEnding() {
		shouldStartEnding = false;
		context.increaseChanges();
		track = pendingTrack;
		tracks = pendingTracks;
		isEnding = true;
		lastTimestamp = 0;
	}
	
	/**
	 * Releases at once when the server never answered. Otherwise it schedules release in two
	 * minutes as a fallback and switches to ending mode, with zeroed lastTimestamp forcing a final
	 * send; during an exchange the switch waits for responseCommandSleep.
	 */
	public void close(LBTrack track, ArrayList<LBTrack> tracks) {
		blockSending = false;
		if(timestampLastConnection == 0) {
			logE("Close no LBX connection");
			release();
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					release();
				}
			}, 2 * 60 * 1000);
			
			synchronized (values) {
				if(!isSending) {
					logE("Stop not sending");
					context.increaseChanges();
					this.track = track;
					this.tracks = tracks;
					isEnding = true;
					lastTimestamp = 0;
					shouldStartEnding = false;
				} else {
					logE("Stop is sending");
					pendingTrack = track;
					pendingTracks = tracks;
					shouldStartEnding = true;
				}
			}
		}
	}
	
	/**
	 * Closing the socket from another thread makes a blocked receive fail, which runs getData's
	 * failure path.
	 */
	public void closeSocket() {
		if(udplbxServerThread != null)
			udplbxServerThread.closeSocket();
	}
	
	/**
	 * The loop only sees isActive at the top of a pass, so the current pass finishes first.
	 */
	public void stopServer() {
		if(udplbxServerThread!=null) {
			udplbxServerThread.isActive = false;
		}
		closeSocket();
	}
	
	/**
	 * Cancels the two-minute fallback from close, notifies the listener and stops the thread;
	 * getData can call it on the send thread and the handler on the Looper thread.
	 */
	public void release() {
		handler.removeCallbacksAndMessages(null);
		logE("Release");
		callback.serverReleased();
		stopServer();
	}
	
	private void sendSMS() {
	}
	
	/**
	 * Sends one text through the default SmsManager; any failure is only printed.
	 */
	private void sendSMS(String phoneNumber, String message) {
		try {
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(phoneNumber, null, message, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Owns the socket and the last sent packet; every step of an exchange runs on this thread.
	 */
	private class UDPLBXServerThread extends Thread {
		private boolean isActive = true;
		private DatagramSocket serverSocket = null;
		private DatagramPacket datagramPacket = null;
		
		/**
		 * Start time of the previous idle pass, used to size the pause.
		 */
		private long loopTime = 0;
		
		/**
		 * Track number announced in the last metadata reply; the next metadata request counts as
		 * its acknowledgment.
		 */
		private int trackId = 0;
		
		/**
		 * Binds to the same local port number as the remote port; on failure serverSocket stays
		 * null and the following send or receive throws into its caller's catch.
		 */
		private void createSocket() {
			if(serverSocket == null) {
				try {
					serverSocket = new DatagramSocket(port);
					serverSocket.setSoTimeout(SOCKET_TIMEOUT);
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Nulling the field makes the next send or receive open a fresh socket.
		 */
		private void closeSocket() {
			if(serverSocket != null) {
				logE("closeSocket");
				serverSocket.disconnect();
				serverSocket.close();
				serverSocket = null;
			}
		}
		
		/**
		 * The packet is created once with inetAddress and lbxPort and afterwards only gets new
		 * data; getData resends it on timeouts.
		 */
		private void sendData(byte [] bytes) {
			logE("sendData");
			createSocket();
			if(datagramPacket == null) {
				try {
					datagramPacket = new DatagramPacket(bytes, bytes.length, inetAddress, lbxPort);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				datagramPacket.setData(bytes);
			}
			
			try {
				serverSocket.send(datagramPacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Waits for one reply, validates it and dispatches it; returns false only when waiting
		 * failed for good. Each exception with retry above 0 resends the last packet and waits
		 * again, so a retry of 3 allows three resends. A reply with another session is dropped and
		 * waited for again with no retries left.
		 */
		private boolean getData(DatagramPacket packet, Integer retry) {
			logE("getData -> connectionsError = " + connectionsError + "/" + retry);
			createSocket();
			
			Arrays.fill(frame, (byte)0);
			packet.setData(frame);
			
			try {
				serverSocket.receive(packet);
				// Later packets go to the port the reply came from.
				lbxPort = packet.getPort();
				connectionsError = 0;
			} catch (Exception e) {
				logE(e.toString());
				if(e instanceof SocketTimeoutException) {
					connectionsError++;
				}
				if(datagramPacket != null && retry > 0) {
					logE("send try again");
					try {
						serverSocket.send(datagramPacket);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					return getData(packet, retry - 1);
				}
				// Out of retries: drop the packet, report failure, reset the flags through
				// responseCommandSleep and report disconnection.
				datagramPacket = null;
				if(manualSend) {
					callback.manualSendEnded(false);
					stopServer();
				} else
					callback.sendEnded(false);

				responseCommandSleep(true);
				
				isConnected = false;
				callback.statusLBXServer(isConnected, timestampLastConnection);
				
				
				// In ending mode the first failure zeroes lastTimestamp for an immediate second
				// try; the second failure releases.
				if(isEnding) {
					endingTrialCount++;
					if(endingTrialCount < 2)
						lastTimestamp = 0;
				}
					
				if(isEnding && endingTrialCount >= 2)
					release();
				
				return false;
			}
			
			if(isEnding)
				lastTimestamp = 0;
			
			timestampLastConnection = System.currentTimeMillis();
			lastTimestamp = System.currentTimeMillis();
			isConnected = true;
			callback.statusLBXServer(isConnected, timestampLastConnection);
			
			// The reply code is byte 1; bytes 2 and 3 hold the length, which must be at least 4
			// and no more than what was received.
			byte response = frame[1];
			int responseInt = response & 0xFF;
			int size = LBData.readUInt16(frame, 2, true);
			if(size < 4 || size > packet.getLength()) {
				Arrays.fill(frame, (byte)0);
				responseCommandError();
				logE("WRONG LENGTH");
				return true;
			}
			// Copy before clearing frame, because the answer is built in the same buffer.
			byte[] newData = Arrays.copyOf(frame, size);
			Arrays.fill(frame, (byte)0);
			
			byte sumByte = newData[size-1];
			
			// Both sides are widened from byte, so they compare as signed values.
			int sumCheck = calculateSum(newData, size-1) ;
			if(sumCheck != sumByte) {
				responseCommandError();
				logE("WRONG SUM");
				return true;
			}
			
			byte[] maca = new byte[0];
			byte[] session = new byte[0];
			
			// Scans every byte position rather than walking tags, taking the first 0x0D with
			// length 2 as maca and the first 0x06 with length 4 as session.
			for(int t = 0; t<newData.length-1; t++){
				byte tag = newData[t];
				byte tagLength = newData[t+1];
				
				if(tag == 0x0D) {
					if(tagLength == 0x02 && maca.length == 0) {
						maca = Arrays.copyOfRange(newData, t+2, t+2+(tagLength & 0xFF));
					}
				}
				
				if(tag == 0x06) {
					if(tagLength == 0x04 && session.length == 0) {
						session = Arrays.copyOfRange(newData, t+2, t+2+(tagLength & 0xFF));
					}
				}
			}
			
			// A missing session tag leaves an empty array, which never equals the four-byte
			// activeSession.
			if(!Arrays.equals(session, activeSession)){
				return getData(packet, 0);
			}
			
			logE("[COMMAND] " + Integer.toHexString(responseInt) + " Length: " + size);
			
			switch (responseInt) {
				case 0x81:
					responseCommandMetadata(newData, session, maca);
					break;
				case 0x82:
					responseCommandData(newData, session, maca);
					break;
				// Sleep command ends the exchange: release first when ending, then the success
				// callback, then the flag reset, with the 100 ms pause skipped while ending.
				case 0x84:
					callback.serverSleep();
					if(isEnding)
						release();
					if(manualSend) {
						stopServer();
						callback.manualSendEnded(true);
					} else
						callback.sendEnded(true);
					responseCommandSleep(!isEnding);
					break;
				case 0x83:
					responseCommandDeviceName(responseInt, newData, session, maca);
					break;
				case 0x85:
					responseCommandSSID(responseInt, session, maca);
					break;
				case 0x86:
					responseCommandTrackName(responseInt, session, maca);
					break;
				case 0x87:
					responseCommandCarName(responseInt, session, maca);
					break;
				case 0x88:
					responseCommandDeviceName(responseInt,session, maca);
					break;
				case 0x89:
					responseCommandGPSData(newData, session, maca);
					break;
				case 0x8A:
					responseCommandConfig(session, maca);
					break;
				default:
					responseCommandError();
			}
			return true;
		}
		
		@Override
		public void run() {
			DatagramPacket packet = new DatagramPacket(frame, frame.length);
			while (isActive) {
				try {
					if(ipAddress != null) {
						if(inetAddress == null)
							inetAddress = InetAddress.getByName(ipAddress);
					} else {
						if(inetAddress == null) {
							URL url = new URL(urlAddress);
							inetAddress = InetAddress.getByName(url.getHost());
						}
					}
				} catch (Exception e) {
					// address is resolved again in the next loop
				}
				try {
					// The pause equals the time since the previous idle pass began and is skipped
					// when that exceeds THREAD_SLEEP; no pause happens during an exchange, so
					// replies are awaited back to back.
					if(!isSending) {
						if(loopTime == 0)
							loopTime = System.currentTimeMillis();
						
						long timeToDelay = System.currentTimeMillis() - loopTime;
						loopTime = System.currentTimeMillis();
						
						if(timeToDelay > THREAD_SLEEP || THREAD_SLEEP - timeToDelay < 0) {
							timeToDelay = 0;
						}
						
						try {
							Thread.sleep(timeToDelay);
						} catch (InterruptedException e) {}
					}
					
					if(blockSending || inetAddress == null)
						continue;
					
					// After 16 timeouts in a row: notify, close the socket and wait 60 s before
					// trying again.
					if(connectionsError >= 16) {
						if(callback != null)
							callback.onLBXConnectionError();
						
						connectionsError = 0;
						
						closeSocket();
						logE("Close and sleep 60s");
						sendSMS();
						Thread.sleep(60000);
						continue;
					}
					
					// Only values that are neither sent nor ended trigger a send, and only between
					// exchanges.
					boolean shouldSend = false;
					synchronized (values) {
						if(!isSending) {
							for(int i = 0, length = values.size(); i<length; ++i) {
								LBData value = (LBData) values.values().toArray()[i];
								
								if(!value.ended && !value.sent)
									shouldSend = true;
							}
						}
					}
					
					// retries only after a new frame was sent
					int retry = 0;
					// isSending is set before the frame is built so setNewData diverts new
					// readings to pendingValues.
					if(shouldSend && inetAddress != null && track != null) {
						isSending = true;
						retry = 3;
						
						DataDBHelper dataDBHelper = new DataDBHelper(context);
						ArrayList<LBDevice> lbDevices = dataDBHelper.getAllDevices(track);
						dataDBHelper.close();
						
						synchronized (values) {
							byte[] data = createFrameActualData(frame, track, lbDevices);
							sendData(data);
						}
					}
					
					// Periodic path, also taken when forceSend or ending zeroed lastTimestamp;
					// with no track the device list is empty and the frame carries no history.
					long timeStampDifference = System.currentTimeMillis() - lastTimestamp;
					if(!isSending && timeStampDifference >= SEND_INTERVAL) {
						DataDBHelper dataDBHelper = new DataDBHelper(context);
						ArrayList<LBDevice> lbDevices = new ArrayList<LBDevice>();
						
						if(track!=null) lbDevices = dataDBHelper.getAllDevices(track);
						
						dataDBHelper.close();
						
						synchronized (values) {
							byte[] data = createFrameActualData(frame, track, lbDevices);
							sendData(data);
							isSending = true;
						}
						retry = 3;
					}
					
					// Nothing was sent and no exchange is running, so there is nothing to wait
					// for.
					if(!isSending)
						continue;
					
					// retry stays 0 in passes that only continue an exchange, so a lost reply to
					// an answer frame is not resent.
					getData(packet, retry);
				}catch (Exception e) {
					logE(e.toString());
				}
			}
		}
		
		/**
		 * Answers 0x81: the request must hold at least a track id, start and stop (4 bytes each)
		 * before the checksum.
		 */
		private void responseCommandMetadata(byte[] data, byte[] session, byte[] maca) {
			if(data.length < 13) {
				responseCommandError();
				return;
			}
			// A new metadata request acknowledges the previously announced track, which is marked
			// sent in the database unless it is the current track still running; the local trackId
			// declared below shadows this field.
			if(trackId != 0) {
				if(trackId == track.trackNumber && track.startTime == track.stopTime) {
					logE("[REPORT SEND] in progress " + trackId);
				} else {
					logE("[REPORT SEND] success " + trackId);
					DataDBHelper dataDBHelper = new DataDBHelper(context);
					dataDBHelper.setTrackAsSend(trackId);
					dataDBHelper.close();
				}
			}
			
			// The three fields sit right before the checksum byte; a stop of 0 means now. The
			// times are only logged.
			int size = data.length - 1;
			int trackId = LBData.readInt32(data, size-12);
			long timestampStart = LBData.readInt32(data, size-8);
			long timestampStop = LBData.readInt32(data, size-4);
			
			timestampStart = (timestampStart + 1420070400)*1000;
			if(timestampStop == 0)
				timestampStop = System.currentTimeMillis();
			else
				timestampStop = (timestampStop + 1420070400)*1000;
			
			logE("getMetadata ID: " + trackId + " Time: --> " + simpleDateFormat.format(new Date(timestampStart)) + " - " + simpleDateFormat.format(new Date(timestampStop)));
			
			byte[] sendData;
			
			// The server walks forward by asking for ids; the first track with a number at least
			// the requested one answers, or the end frame when none is left.
			LBTrack track = getFirstTrackFrom(trackId);
			
			if(track != null) {
				this.trackId = track.trackNumber;
				logE("getMetadata tracks ID: " + track.trackNumber);
				DataDBHelper dataDBHelper = new DataDBHelper(context);
				ArrayList<LBDevice> lbDevices = dataDBHelper.getAllDevices(track);
				dataDBHelper.close();
				sendData = createFrameMetadata(frame, session, maca, track, lbDevices);
			} else {
				logE("getMetadata NO tracks");
				sendData = createFrameMetadataEnd(frame, session, maca);
			}
			sendData(sendData);
		}
		
		/**
		 * Answers 0x82: track id, one input byte, start and stop precede the checksum, hence at
		 * least 14 bytes.
		 */
		private void responseCommandData(byte[] data, byte[] session, byte[] maca) {
			if(data.length < 14) {
				responseCommandError();
				return;
			}

			int size = data.length - 1;
			int trackId = LBData.readInt32(data, size-13);
			int deviceNumber = data[size-9];
			deviceNumber &= 0xFF;
			long timestampStart = LBData.readInt32(data, size-8);
			long timestampStop = LBData.readInt32(data, size-4);
			
			timestampStart = (timestampStart + 1420070400)*1000;
			if(timestampStop == 0)
				timestampStop = System.currentTimeMillis();
			else
				timestampStop = (timestampStop + 1420070400)*1000;
			
			logE("GetData ID: " + trackId + " Input: " + deviceNumber
					+ " --> " + simpleDateFormat.format(new Date(timestampStart)) + " - " + simpleDateFormat.format(new Date(timestampStop)));

			// Unlike metadata, a data request must name an existing track exactly, otherwise the
			// exchange ends with an error.
			LBTrack requestedTrack = getTrack(trackId);
			if(requestedTrack == null) {
				responseCommandError();
				return;
			}
			byte[] sendData = createReportFrame(frame, session, maca, requestedTrack, deviceNumber, timestampStart, timestampStop);
			if(sendData == null) {
				responseCommandError();
				return;
			}
			sendData(sendData);
		}
		
		/**
		 * Answers 0x89 with positions between the requested start and stop; the track id is only
		 * logged.
		 */
		private void responseCommandGPSData(byte[] data, byte[] session, byte[] maca) {
			if(data.length < 13) {
				responseCommandError();
				return;
			}
			int size = data.length - 1;
			int trackId = LBData.readInt32(data, size-12);
			long timestampStart = LBData.readInt32(data, size-8);
			long timestampStop = LBData.readInt32(data, size-4);
			
			timestampStart = (timestampStart + 1420070400)*1000;
			if(timestampStop == 0)
				timestampStop = System.currentTimeMillis();
			else
				timestampStop = (timestampStop + 1420070400)*1000;
			
			logE("responseCommandGPSData ID: " + trackId + " --> " + simpleDateFormat.format(new Date(timestampStart)) + " - " + simpleDateFormat.format(new Date(timestampStop)));
			
			DataDBHelper dataDBHelper = new DataDBHelper(context);
			ArrayList<Location> locations = dataDBHelper.getGPSTrack((int) (timestampStart / 1000), (int) (timestampStop / 1000));
			dataDBHelper.close();
			byte[] sendData = createReportGPSFrame(frame, session, maca, locations);
			sendData(sendData);
		}
		
		/**
		 * Without a track it sends a config block built from an empty device list.
		 */
		private void responseCommandConfig(byte[] session, byte[] maca) {
			logE("responseCommandConfig");
			ArrayList<LBDevice> lbDevices = new ArrayList<LBDevice>();
			if(track!=null) {
				DataDBHelper dataDBHelper = new DataDBHelper(context);
				lbDevices = dataDBHelper.getAllDevices(track);
				dataDBHelper.close();
			}
			
			byte[] sendData = createFrameConfig(lbDevices, frame, session, maca, track);
			
			sendData(sendData);
		}
		
		/**
		 * Answers 0x83: the byte before the checksum is a device index; an index past the list
		 * sends an empty name.
		 */
		private void responseCommandDeviceName(int commandId, byte[] data, byte[] session, byte[] maca) {
			int orderNumber = data[data.length - 1 - 1] & 0xFF;
			DataDBHelper dataDBHelper = new DataDBHelper(context);
			ArrayList<LBDevice> lbDevices = dataDBHelper.getAllDevices(track);
			dataDBHelper.close();
			String name = "";
			if(orderNumber < lbDevices.size())
				name = lbDevices.get(orderNumber).name;
			
			byte[] frame = createTextFrame(commandId, UDPLBXServer.this.frame, session, maca, name);
			
			sendData(frame);
		}
		
		/**
		 * Clears sent on every value so the same readings go out again in the next exchange, then
		 * ends the exchange.
		 */
		private void responseCommandError() {
			synchronized (values) {
				for(int i = 0, length = values.size(); i<length; ++i) {
					LBData value = (LBData) values.values().toArray()[i];
					value.sent = false;
				}
				logE("ERROR");
				isSending = false;
			}
			closeSocket();
		}
		
		/**
		 * Ends an exchange: values that were sent become ended so they do not trigger another
		 * send, isSending clears, a deferred close is applied, and pending readings are merged.
		 */
		private void responseCommandSleep(boolean isSleep) {
			synchronized (values) {
				for(int i = 0, length = values.size(); i<length; ++i) {
					LBData value = (LBData) values.values().toArray()[i];
					if(value.sent)
						value.ended = true;
					value.sent = false;
				}
			}
			closeSocket();
			if(isSleep) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}	
			}
			synchronized (values) {
				isSending = false;
				
				if(shouldStartEnding)
					startEnding();
				if(pendingValues.size()>0) {
					values.putAll(pendingValues);
					lastValues.putAll(pendingValues);
					pendingValues.clear();
				}
			}
		}
		
		/**
		 * Answers 0x85 with the ssid given to the constructor.
		 */
		private void responseCommandSSID(int commandId, byte[] session, byte[] maca) {
			byte[] frame = createTextFrame(commandId, UDPLBXServer.this.frame, session, maca, ssid);
			
			sendData(frame);
		}

		private void responseCommandTrackName(int commandId, byte[] session, byte[] maca) {
			byte[] sendData = createTextFrame(commandId, UDPLBXServer.this.frame, session, maca, track.userTrackId);
			
			sendData(sendData);
		}
		
		private void responseCommandCarName(int commandId, byte[] session, byte[] maca) {
			byte[] sendData = createTextFrame(commandId, UDPLBXServer.this.frame, session, maca, track.userCarId);
			
			sendData(sendData);
		}
		
		/**
		 * Answers 0x88 with the deviceName given to the constructor, not a name from the device
		 * list.
		 */
		private void responseCommandDeviceName(int commandId, byte[] session, byte[] maca) {
			byte[] sendData = createTextFrame(commandId, UDPLBXServer.this.frame, session, maca, deviceName);
			
			sendData(sendData);
		}
	}
	
	/**
	 * Most calls come from the send thread; serverReleased comes from whichever thread calls
	 * release, including the handler's Looper thread after close.
	 */
	public interface ServerLBXListener {
		void serverSleep();
		void serverReleased();
		void sendEnded(boolean success);
		void manualSendEnded(boolean success);
		void onLBXConnectionError();
		void statusLBXServer(boolean isConnected, long timeStampLastConnection);
	}
}
