/*
 * Runs a background UDP exchange with a remote server. A worker thread resolves the server address
 * and sends a current-data frame whenever 60 seconds have passed since the last received frame or
 * a caller zeroes the timer. It then waits for command frames and answers them from the local
 * track database, the latest per-device readings and the GPS history. One 2048-byte buffer is
 * shared by received and outgoing frames, and the busy flag ties the loop, updateTrack and
 * resetState together. Each outgoing frame is a header, a payload and a trailing checksum byte.
 * Commands are acted on only when the frame carries the last generated session key.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Handler;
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
import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.manager.UDPServer;
import pl.elnobex.lbx_android.manager.WifiGSMSwitcher;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBDevice;
import pl.elnobex.lbx_android.model.LBSimpleData;
import pl.elnobex.lbx_android.model.LBTrack;

/**
 * Holds the connection settings, the shared buffer and the per-device readings, and starts the
 * worker thread from the constructor; its public fields are read and written both by callers such
 * as updateTrack and by the worker thread.
 */
public class UdpLbxServer {

    /**
     * Cast to DataService in release, receiveData and the sleep command, so the object passed in
     * must be a DataService or those casts throw ClassCastException; it is also notified after 16
     * consecutive receive timeouts.
     */
    public LbxConnectionListener listener;
    public UdpLbxServer.UdpServerThread thread;
    public Handler handler = new Handler();
    public DataService service;
    public LBTrack currentTrack;
    /**
     * Track list searched by trackNumber for metadata and data requests; with force set,
     * updateTrack takes its last element as the current track, and resetState replaces the list
     * with pendingTracks.
     */
    public ArrayList<LBTrack> tracks;
    public String ssid;
    public String username;
    public String password;
    /**
     * True only when both username and password are non-empty; writeHeader appends the credentials
     * block only in that case.
     */
    public boolean hasCredentials;
    public int deviceId;
    public String deviceName;

    /**
     * Starts as the configured port but is overwritten with the source port of every received
     * datagram; sendData copies it into sendPacket only when it creates a new packet, so a change
     * takes effect after sendPacket has been cleared.
     */
    public int port;
    public int configuredPort;

    /**
     * When the thread is started, exactly one of host and url is set: host when the configured
     * string matches an IP address pattern, url otherwise.
     */
    public String host;
    public String url;
    /**
     * Resolved lazily at the top of each loop iteration; while it stays null the loop sends and
     * receives nothing.
     */
    public InetAddress serverAddress;

    public boolean connected = false;
    public long lastReceiveTime = 0;
    /**
     * Set to true by resetState when it applies a pending track switch; while true, failed
     * exchanges count into retryCount, and a sleep command or a second failure calls release.
     */
    public boolean sessionActive = false;
    /**
     * Set by updateTrack; when true, a final timeout or a sleep command stops the worker thread
     * and clears the service's lbxClient reference instead of only broadcasting the status.
     */
    public boolean forceTrack;
    /**
     * Read together with pendingTrack and pendingTracks by resetState at the end of an exchange,
     * which then swaps in the new track and list, increments the service change count and starts a
     * session.
     */
    public boolean switchPending = false;
    public LBTrack pendingTrack;
    public ArrayList<LBTrack> pendingTracks;
    /**
     * Counts failed exchanges during a session; below 2 the next frame is sent at once, at 2 the
     * connection is released.
     */
    public int retryCount = 0;

    /**
     * Shared by incoming datagrams and every outgoing frame; a request is copied out before a
     * reply overwrites it, and each reply is copied to an exact-length array before sending.
     */
    public byte[] buffer = new byte[2048];

    /**
     * Latest reading per device id, used for the alarm and error flags of the data frame; its sent
     * and ended flags track which readings went out in an exchange.
     */
    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, LBData> dataDevices = new HashMap<>();
    /**
     * Readings keyed the same way, used for the temperature and door values of the data frame.
     */
    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, LBData> metaDevices = new HashMap<>();
    /**
     * Readings that arrived through updateTrack while an exchange was running; resetState merges
     * them into both maps and clears this one.
     */
    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, LBData> pendingDevices = new HashMap<>();

    /**
     * Written into the latitude and longitude words of the data frame when non-null; those words
     * stay zero otherwise.
     */
    public Location lastLocation;
    /**
     * True from the moment the periodic frame is sent until handleError or resetState ends the
     * exchange; while true the loop neither paces itself nor sends a new periodic frame, and
     * updateTrack parks readings in pendingDevices.
     */
    public boolean busy = false;
    /**
     * While true the loop keeps spinning but skips all network work.
     */
    public boolean stopped = false;

    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Time of the last received frame; the loop sends the next periodic frame once 60 seconds have
     * passed since it, and writing 0 makes that happen on the next iteration.
     */
    public long lastRequestTime = 0;
    /**
     * Consecutive receive timeouts; a successful receive resets it, and at 16 the listener is
     * notified, the socket closed and the loop paused for 60 seconds.
     */
    public long connectionErrors = 0;
    /**
     * Four random bytes written into the header of any frame built without a session id; a
     * received frame is acted on only if its session field equals these bytes.
     */
    public byte[] sessionKey = new byte[4];

    /**
     * Stores the settings and starts the worker only when host is non-null and port is positive;
     * otherwise no thread exists and stopThread does nothing.
     */
    public UdpLbxServer(DataService service, UdpLbxServer.LbxConnectionListener listener, String host, int port,
                        String ssid, String username, String password, int deviceId, String deviceName) {
        this.service = service;
        this.listener = listener;
        this.ssid = ssid;
        this.username = username;
        this.password = password;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.hasCredentials = !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
        if (host != null && port > 0) {
            this.port = port;
            this.configuredPort = port;

            // An IP literal is resolved directly; any other string is later parsed with
            // java.net.URL, so it needs a scheme, otherwise parsing throws, the error is swallowed
            // and resolution is retried on every iteration.
            if (Patterns.IP_ADDRESS.matcher(host).matches()) {
                this.host = host;
            } else {
                this.url = host;
            }

            thread = new UdpLbxServer.UdpServerThread();
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.setName("UDPLBXServerThread");
            thread.start();
        }
    }

    public interface LbxConnectionListener {
        void onLBXConnectionError();
    }

    /**
     * Clears pending handler callbacks, turns Wi-Fi tethering off when it is on, broadcasts the
     * end command and stops the worker. Inside the worker it is reached on a second session
     * failure and on the sleep command, and the loop then ends at its next running check.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        log("Release");
        DataService dataService = (DataService) listener;
        if (DeviceUtils.isWiFiTetheringEnabled(dataService.wifiManager)) {
            DeviceUtils.setWifiTetheringEnabled(dataService, dataService.wifiManager, false);
        }
        Intent intent = new Intent("event-data-trans");
        intent.putExtra("command", "end");
        dataService.sendBroadcast(intent);
        stopThread();
    }

    /**
     * Stores the track list and force flag and records a new reading, routing it to pendingDevices
     * while busy so the maps read by a running exchange change only when resetState merges them.
     * With force set, tracksParam must be non-empty: its last element replaces lbTrack, and
     * lastRequestTime is zeroed so the next iteration sends a frame at once.
     */
    public void updateTrack(LBData lbData, LBTrack lbTrack, ArrayList<LBTrack> tracksParam, boolean force) {
        this.tracks = tracksParam;
        this.forceTrack = force;
        if (lbData != null) {
            if (busy) {
                pendingDevices.put(lbData.deviceId, lbData);
            } else {
                dataDevices.put(lbData.deviceId, lbData);
                metaDevices.put(lbData.deviceId, lbData);
            }
        }
        currentTrack = lbTrack;
        if (force) {
            currentTrack = tracks.get(tracks.size() - 1);
            log("Force track " + currentTrack.trackNumber);
            lastRequestTime = 0;
        }
    }

    public final void log(String message) {
        MMLogManager.writeLog("[UDPLBXServer] " + message);
    }

    /**
     * Worker loop together with the socket and the last sent packet, which receiveData resends on
     * timeouts.
     */
    public class UdpServerThread extends Thread {
        public boolean running = true;
        public DatagramSocket socket = null;
        public DatagramPacket sendPacket = null;
        public long lastLoopTime = 0;
        /**
         * Track number sent in the last metadata reply; the next metadata request marks that track
         * row as sent unless it is still the current track and still running.
         */
        public int pendingTrackId = 0;

        @Override
        public void run() {
            // Wraps the shared buffer, so each receive overwrites the bytes of the previous frame.
            DatagramPacket dPacket = new DatagramPacket(buffer, buffer.length);
            while (running) {
                try {
                    // Resolution failures are swallowed, leaving serverAddress null so the step is
                    // retried next iteration.
                    if (host != null) {
                        if (serverAddress == null) {
                            serverAddress = InetAddress.getByName(host);
                        }
                    } else {
                        if (serverAddress == null) {
                            serverAddress = InetAddress.getByName(new URL(url).getHost());
                        }
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (!busy) {
                        // The thread sleeps for as long as the previous iteration took, with
                        // anything above 10 seconds turned into no sleep: a 300 ms iteration is
                        // followed by a 300 ms sleep, a 12 s one by none. The first iteration
                        // sleeps 0.
                        if (lastLoopTime == 0) {
                            lastLoopTime = System.currentTimeMillis();
                        }
                        long delay = System.currentTimeMillis() - lastLoopTime;
                        lastLoopTime = System.currentTimeMillis();
                        if (delay > 10000L || 10000L - delay < 0) {
                            delay = 0;
                        }
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    if (!stopped && serverAddress != null) {
                        // The counter is reset before the 60 second pause, so normal sending
                        // resumes afterwards with a fresh socket.
                        if (connectionErrors >= 16) {
                            if (listener != null) {
                                listener.onLBXConnectionError();
                            }
                            connectionErrors = 0;
                            closeSocket();
                            log("Close and sleep 60s");
                            Thread.sleep(60000);
                            continue;
                        }

                        // Stays 0 when no frame is sent in this iteration, so a timeout while
                        // waiting for a further command ends the exchange without resending.
                        int repetition = 0;
                        long timeDelta = System.currentTimeMillis() - lastRequestTime;
                        // A new periodic frame goes out only between exchanges and at least 60
                        // seconds after the last received frame; the null session id makes
                        // writeHeader draw a fresh sessionKey, and repetition 3 allows three
                        // resends if the server stays silent.
                        if (!busy && timeDelta >= 60000L) {
                            ArrayList<LBDevice> devices = new ArrayList<>();
                            TrackDatabase db = new TrackDatabase(service);
                            if (currentTrack != null) {
                                devices = db.loadDevices(currentTrack);
                            }
                            db.close();
                            byte[] bytes = createDataFrame(UdpLbxServer.this, buffer, currentTrack, devices, null, null);
                            sendData(bytes);
                            busy = true;
                            repetition = 3;
                        }
                        // While an exchange is open, each iteration waits for one command frame,
                        // up to 5 seconds per socket timeout.
                        if (busy) {
                            receiveData(dPacket, repetition);
                        }
                    }
                } catch (Exception e) {
                    log(e.toString());
                }
            }
        }

        /**
         * Dropping the socket means the next openSocket binds a fresh local port.
         */
        public final void closeSocket() {
            if (socket != null) {
                log("closeSocket");
                socket.disconnect();
                socket.close();
                socket = null;
            }
        }

        /**
         * Creates the socket on demand with a 5 second receive timeout, which turns a silent
         * server into SocketTimeoutException in receiveData.
         */
        public final void openSocket() {
            if (socket == null) {
                try {
                    socket = new DatagramSocket();
                    socket.setSoTimeout(5000);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Receives one frame, checks its length, checksum and session key, and answers according
         * to the command code in byte 1. On failure it resends sendPacket and recurses while
         * repetition is above zero, so repetition 3 allows four waits of up to 5 seconds each. It
         * returns false only when the receive fails with no retries left, true otherwise.
         */
        public final boolean receiveData(DatagramPacket dPacket, Integer repetition) {
            byte[] data;
            // Empty until found in the frame; empty arrays make writeHeader generate a new key and
            // leave out the logger block.
            byte[] sessionId = new byte[0];
            byte[] loggerInfo = new byte[0];

            log("getData -> connectionsError = " + connectionErrors + "/" + repetition);
            openSocket();
            // Clearing first keeps bytes of a longer earlier frame out of the new one.
            Arrays.fill(buffer, (byte) 0);
            dPacket.setData(buffer);
            try {
                socket.receive(dPacket);
                port = dPacket.getPort();
                connectionErrors = 0;
            } catch (Exception e) {
                log(e.toString());
                // Only timeouts count toward the 16-error limit; other receive failures do not.
                if (e instanceof SocketTimeoutException) {
                    connectionErrors++;
                }
                if (sendPacket != null && repetition > 0) {
                    log("send try again");
                    try {
                        socket.send(sendPacket);
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                    return receiveData(dPacket, repetition - 1);
                } else {
                    // Clearing the packet makes the next sendData build a new one with the current
                    // address and port.
                    sendPacket = null;
                    if (forceTrack) {
                        DataService dataService = (DataService) listener;
                        dataService.lbxClient = null;
                        Intent intent = new Intent("lbx-data-trans");
                        intent.putExtra("status", false);
                        dataService.sendBroadcast(intent);
                        stopThread();
                    } else {
                        DataService dataService = (DataService) listener;
                        Intent intent = new Intent("lbx-data-trans");
                        intent.putExtra("status", false);
                        dataService.sendBroadcast(intent);
                    }
                    // Ends the exchange: readings marked sent become ended, busy clears, and any
                    // pending track switch or parked readings are applied.
                    resetState(true);
                    connected = false;
                    ((DataService) listener).setLbxStatus(false, lastReceiveTime);
                    // Worked case: the first failed exchange in a session takes retryCount to 1
                    // and zeroes lastRequestTime so a frame is sent at once; the second takes it
                    // to 2 and releases the connection.
                    if (sessionActive) {
                        retryCount++;
                        if (retryCount < 2) {
                            lastRequestTime = 0;
                        }
                    }
                    if (sessionActive && retryCount >= 2) {
                        release();
                    }
                }
                return false;
            }
            if (sessionActive) {
                lastRequestTime = 0;
            }
            lastReceiveTime = System.currentTimeMillis();
            lastRequestTime = System.currentTimeMillis();
            connected = true;
            ((DataService) listener).setLbxStatus(true, lastReceiveTime);

            // Byte 1 is the command code and bytes 2-3 the total frame length, the same field
            // writeLength fills in outgoing frames.
            int code = buffer[1] & 0xFF;
            int receivedSize = LBData.readUInt16(buffer, 2, true);
            // A length below 4 or beyond the bytes actually received ends the exchange through
            // handleError; returning true keeps this from counting as a receive failure.
            if (receivedSize < 4 || receivedSize > dPacket.getLength()) {
                handleError();
                log("WRONG LENGTH");
                return true;
            }
            // Only the declared length is kept, so extra datagram bytes are ignored; the buffer is
            // then cleared so replies are built over zeros.
            data = Arrays.copyOf(buffer, receivedSize);
            Arrays.fill(buffer, (byte) 0);

            // The last byte must be the negated sum of all the others: for the bytes 0x41 0x80
            // 0x00 0x05 the sum 0xC6 gives a checksum byte of 0x3A.
            if (computeChecksum(data, data.length - 1) != data[data.length - 1]) {
                handleError();
                log("WRONG SUM");
                return true;
            }

            // Scans every byte offset for the pairs 13,2 and 6,4 and copies the two or four bytes
            // after the first match of each as logger info and session id; copyOfRange pads with
            // zeros when a match sits near the end.
            for (int i = 0; i < data.length - 1; i++) {
                byte key = data[i];
                byte value = data[i + 1];
                if (key == 13 && value == 2) {
                    if (loggerInfo.length == 0) {
                        loggerInfo = Arrays.copyOfRange(data, i + 2, i + 2 + (value & 0xff));
                    }
                }
                if (key == 6 && value == 4) {
                    if (sessionId.length == 0) {
                        sessionId = Arrays.copyOfRange(data, i + 2, i + 2 + (value & 0xff));
                    }
                }
            }

            // A frame with a missing or different session id is dropped and one more frame is
            // awaited without resending; if that wait times out, the exchange ends.
            if (!Arrays.equals(sessionId, sessionKey)) {
                // invalid session key
                return receiveData(dPacket, 0);
            }

            String action;

            // The mapping only feeds the log line; the dispatch below compares the code again.
            switch (code) {
                case 128:
                    action = "<<<CMD current data>>>";
                    break;
                case 129:
                    action = "<<<CMD metadata>>>";
                    break;
                case 130:
                    action = "<<<CMD data>>>";
                    break;
                case 131:
                case 136:
                    action = "<<<CMD device name>>>";
                    break;
                case 132:
                    action = "<<<CMD sleep>>>";
                    break;
                case 133:
                    action = "<<<CMD SSID>>>";
                    break;
                case 134:
                    action = "<<<CMD track name>>>";
                    break;
                case 135:
                    action = "<<<CMD car name>>>";
                    break;
                case 137:
                    action = "<<<CMD GPS>>>";
                    break;
                case 138:
                    action = "<<<CMD config>>>";
                    break;
                default:
                    action = "<<<CMD ERROR>>>";
                    break;
            }

            log("[ACTION] RECEIVE " + action);

            // Current-data request: replies with the data frame, echoing the request's session id
            // and logger info so the session key stays unchanged.
            if (code == 128) {
                TrackDatabase db = new TrackDatabase(service);
                ArrayList<LBDevice> devices = new ArrayList<>();
                if (currentTrack != null) {
                    devices = db.loadDevices(currentTrack);
                }
                db.close();
                byte[] bytes = createDataFrame(UdpLbxServer.this, buffer, currentTrack, devices, sessionId, loggerInfo);
                sendData(bytes);
                return true;
            }
            if (code == 129) {
                // Needs at least 13 bytes for the three 4-byte fields and the checksum.
                if (data.length < 13) {
                    handleError();
                    return true;
                }
                byte[] bytes;
                // pendingTrackId still refers to the running current track, so it is not marked as
                // sent yet.
                if (pendingTrackId != 0 && pendingTrackId == currentTrack.trackNumber
                        && currentTrack.startTime == currentTrack.stopTime) {
                    log("[REPORT SEND] in progress " + pendingTrackId);
                } else if (pendingTrackId != 0) {
                    log("[REPORT SEND] success " + pendingTrackId);
                    TrackDatabase db = new TrackDatabase(service);
                    SQLiteDatabase writableDatabase = db.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("send", 1);
                    writableDatabase.update("track", values, "id = ?", new String[]{"" + pendingTrackId});
                    db.close();
                }
                // The three fields sit right before the checksum: in a 20-byte frame the track id
                // fills bytes 7-10, the start time 11-14 and the end time 15-18.
                int trackID = LBData.readInt32(data, data.length - 12 - 1);
                long timeFrom = LBData.readInt32(data, data.length - 8 - 1);
                long timeTo = LBData.readInt32(data, data.length - 4 - 1);
                // Protocol times are seconds added to an offset of 1420070400 Unix seconds: 100
                // becomes (1420070400 + 100) * 1000 = 1420070500000 ms. An end time of 0 means up
                // to now.
                timeFrom = (1420070400L + timeFrom) * 1000;
                if (timeTo == 0) {
                    timeTo = System.currentTimeMillis();
                } else {
                    timeTo = (1420070400L + timeTo) * 1000;
                }
                log("getMetadata ID: " + trackID + " Time: --> "
                        + dateFormat.format(new Date(timeFrom)) + " - " + dateFormat.format(new Date(timeTo)));
                LBTrack track = null;
                // Picks the first track in list order whose number is at least the requested id,
                // so a request for 0 gets the first track and one above every track gets the empty
                // reply.
                for (LBTrack t : tracks) {
                    if (t.trackNumber >= trackID) {
                        track = t;
                        break;
                    }
                }
                if (track != null) {
                    pendingTrackId = track.trackNumber;
                    log("getMetadata tracks ID: " + track.trackNumber);
                    TrackDatabase db = new TrackDatabase(service);
                    ArrayList<LBDevice> devices = db.loadDevices(track);
                    db.close();
                    data = buffer;
                    Integer pi = writeHeader(data, sessionId, loggerInfo);
                    // Overwrites the first two header bytes with 'A' and the reply code: (byte)
                    // -127 is 0x81, that is 129, the request's own code.
                    data[0] = 'A';
                    data[1] = (byte) -127;

                    // A track whose start equals its stop is still running, so its end time and
                    // distance are sent as 0.
                    long longStartTimestamp = (track.startTime / 1000) - 1420070400;
                    long longEndTimestamp = (track.startTime == track.stopTime) ? 0 : (track.stopTime / 1000) - 1420070400;
                    int distance = (longEndTimestamp == 0) ? 0 : track.gpsDistance;
                    log("createFrameMetadata ID: " + track.trackNumber + " "
                            + dateFormat.format(track.startTime) + " - "
                            + ((track.startTime == track.stopTime) ? "0" : dateFormat.format(track.stopTime))
                            + " D: " + distance + "m");

                    // Payload: track number (4 bytes), track and car names, four NUL-terminated
                    // device names padded with empty strings, the device configuration block,
                    // change count (2 bytes), then start, end and distance (4 bytes each), all
                    // big-endian.
                    pi = writeInt(data, pi, track.trackNumber);
                    pi = writeString(data, pi, track.userTrackId);
                    pi = writeString(data, pi, track.userCarId);

                    int count = devices.size();
                    if (count > 4) {
                        count = 4;
                    }

                    for (int x = 0; x < 4; x++) {
                        if (x < count) {
                            LBDevice device = devices.get(x);
                            pi = writeString(data, pi, device.name);
                        } else {
                            pi = writeString(data, pi, "");
                        }
                    }

                    pi = writeDeviceConfig(devices, data, pi, track.inputsConfig);
                    pi = writeShort(data, pi, track.changes);
                    pi = writeInt(data, pi, longStartTimestamp);
                    pi = writeInt(data, pi, longEndTimestamp);
                    pi = writeInt(data, pi, distance);

                    // The length counts the checksum byte; data[pi] is still zero from the clear
                    // after the request was copied, so including it in the sum does not change the
                    // result.
                    writeLength(data, pi + 1);
                    data[pi] = computeChecksum(data, pi + 1);
                    bytes = Arrays.copyOf(data, pi + 1);
                    // The self-check only logs; the frame is sent either way.
                    if (!isChecksumValid(bytes)) {
                        log("createFrameMetadata SUM TEST FAILED");
                    }
                } else {
                    log("getMetadata NO tracks");
                    data = buffer;
                    Integer i = writeHeader(data, sessionId, loggerInfo);
                    data[0] = 'A';
                    data[1] = (byte) -127;
                    log("createFrameMetadataEnd");
                    // With no matching track the payload is a single zero count byte.
                    data[i++] = 0x00; // count
                    writeLength(data, i + 1);
                    data[i] = computeChecksum(data, i + 1);
                    bytes = Arrays.copyOf(data, i + 1);
                    if (!isChecksumValid(bytes)) {
                        log("createFrameMetadataEnd SUM TEST FAILED");
                    }
                }
                sendData(bytes);
                return true;
            }
            if (code == 130) {
                // Needs 14 bytes: track id, input number, start and end time, checksum.
                if (data.length < 14) {
                    handleError();
                    return true;
                }
                // Fields before the checksum: track id at length-14, the input number byte at
                // length-10, start and end times at length-9 and length-5.
                int trackId = LBData.readInt32(data, data.length - 13 - 1);
                int inputNumber = (data[data.length - 9 - 1] & 0xFF);
                long timeFrom = LBData.readInt32(data, data.length - 8 - 1);
                long timeTo = LBData.readInt32(data, data.length - 4 - 1);
                timeFrom = (1420070400L + timeFrom) * 1000;
                if (timeTo == 0) {
                    timeTo = System.currentTimeMillis();
                } else {
                    timeTo = (1420070400L + timeTo) * 1000;
                }
                log("GetData ID: " + trackId + " Input: " + inputNumber + " --> "
                        + dateFormat.format(new Date(timeFrom)) + " - " + dateFormat.format(new Date(timeTo)));
                data = buffer;
                LBTrack selectedTrack = null;
                // Unlike the metadata request this needs an exact track number; without one the
                // exchange ends.
                for (LBTrack t : tracks) {
                    if (t.trackNumber == trackId) {
                        selectedTrack = t;
                        break;
                    }
                }
                if (selectedTrack == null) {
                    handleError();
                    return true;
                }

                Integer i = writeHeader(data, sessionId, loggerInfo);
                data[0] = 'A';
                // (byte) -126 is 0x82, the reply code for request 130.
                data[1] = (byte) -126;
                int deviceIndex;

                int type = 0;
                TrackDatabase db = new TrackDatabase(service);
                ArrayList<LBDevice> devices = db.loadDevices(selectedTrack);
                // When the first device's type is above 3, input numbers map one to one onto
                // devices; otherwise each device has two inputs, even for temperature and odd for
                // door, so input 5 selects device 2 and its door value.
                if (devices.size() > 0 && devices.get(0).deviceType > 3) {
                    deviceIndex = inputNumber;
                    type = 1;
                } else {
                    deviceIndex = inputNumber / 2;
                }
                if (deviceIndex >= devices.size()) {
                    db.close();
                    handleError();
                    return true;
                }

                LBDevice d = devices.get(deviceIndex);
                ArrayList<LBSimpleData> list = new ArrayList<>();
                // Rows of that device inside the requested window, oldest first.
                Cursor cursor = db.getReadableDatabase()
                        .rawQuery("SELECT trackId, deviceId, timestamp, temperature, door, alarmL, alarmH, alarmDoor, deviceId, name, deviceType, step FROM data WHERE trackId = ? AND deviceId = ? AND timestamp >= ? AND timestamp <= ? ORDER BY timestamp",
                                new String[]{"" + selectedTrack.trackNumber, "" + d.deviceId, "" + timeFrom, "" + timeTo});
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    list.add(db.readDataPoint(cursor));
                    cursor.moveToNext();
                }
                cursor.close();
                db.close();

                // For a track still running, no samples are sent until the UDP server reports that
                // this device's archive transfer has ended.
                if (selectedTrack.startTime == selectedTrack.stopTime) {
                    int deviceNumber = LBDevice.getDeviceId(d.deviceId);
                    UDPServer udpServer = service.udpServer;
                    if (udpServer == null || !udpServer.isArchiveDataEnded(deviceNumber)) {
                        list = new ArrayList<>();
                        log("createReportFrame archive in progress " + selectedTrack.trackNumber);
                    }
                }

                // The count byte caps at 255 while at most 150 six-byte records follow, 900 bytes;
                // with 200 rows the byte holds 200 and 150 records are written.
                int total = list.size();
                i = writeByte(data, i, total > 255 ? 255 : total);
                if (total > 150) {
                    total = 150;
                }
                int validTotal = 0;
                LBSimpleData p = null;
                for (int x = 0; x < total; x++) {
                    p = list.get(x);
                    i = writeInt(data, i, (p.timestamp / 1000) - 1420070400);
                    if (type == 0) {
                        if (inputNumber % 2 == 1) {
                            i = writeShort(data, i, (int) p.door);
                        } else {
                            // Temperatures go out as tenths truncated toward zero: 21.57 becomes
                            // 215, -3.25 becomes -32.
                            i = writeShort(data, i, (int) (p.temperature * 10));
                        }
                    } else {
                        if (d.deviceType == 4) {
                            i = writeShort(data, i, (int) (p.temperature * 10));
                        } else {
                            i = writeShort(data, i, (int) p.door);
                        }
                    }
                    validTotal++;
                }
                // An empty reply carries a second zero byte after the zero count.
                if (validTotal == 0) {
                    i = writeByte(data, i, 0);
                }
                writeLength(data, i + 1);
                data[i] = computeChecksum(data, i + 1);
                log(((p == null) ? "" : (p.name + " ")) + "createReportFrame ID: " + selectedTrack.trackNumber + " DEV_ID: " + d.deviceId + " Input:"
                        + inputNumber + " gpsDistance " + validTotal + "/" + total + " "
                        + dateFormat.format(timeFrom) + " - " + dateFormat.format(timeTo));
                byte[] bytes = Arrays.copyOf(data, i + 1);
                if (!isChecksumValid(bytes)) {
                    log("createReportFrame SUM TEST FAILED");
                }
                sendData(bytes);
                return true;
            } else if (code == 132) {
                DataService dataService = (DataService) listener;
                if (dataService.wifiBlocked && dataService.registrationActive) {
                    dataService.wifiBlocked = false;
                    WifiGSMSwitcher switcher = dataService.wifiWatchdog;
                    if (switcher != null) {
                        switcher.switchToWiFi();
                    }
                }
                if (sessionActive) {
                    release();
                }
                if (forceTrack) {
                    stopThread();
                    DataService statusService = (DataService) listener;
                    statusService.lbxClient = null;
                    Intent intent = new Intent("lbx-data-trans");
                    intent.putExtra("status", true);
                    statusService.sendBroadcast(intent);
                } else {
                    DataService statusService = (DataService) listener;
                    Intent intent = new Intent("lbx-data-trans");
                    intent.putExtra("status", true);
                    statusService.sendBroadcast(intent);
                }
                // Closes the exchange; the 100 ms pause applies only when no session was active.
                resetState(!sessionActive);
            } else if (code == 131) {
                // The device index is the single byte before the checksum; an index past the
                // device list yields an empty name.
                int deviceIndex = (data[data.length - 1 - 1] & 0xFF);
                TrackDatabase db = new TrackDatabase(service);
                ArrayList<LBDevice> devices = db.loadDevices(currentTrack);
                db.close();

                // This local name shadows the deviceName field, which code 136 sends instead.
                String deviceName = "";
                if (deviceIndex < devices.size()) {
                    deviceName = devices.get(deviceIndex).name;
                }

                byte[] bytes = createTextFrame(UdpLbxServer.this, code, buffer, sessionId, loggerInfo,
                        deviceName);
                sendData(bytes);
            } else if (code == 133) {
                byte[] bytes = createTextFrame(UdpLbxServer.this, code, buffer, sessionId, loggerInfo,
                        ssid);
                sendData(bytes);
            } else if (code == 134) {
                // The track and car name replies dereference currentTrack, so a current track must
                // be set.
                byte[] bytes = createTextFrame(UdpLbxServer.this, code, buffer, sessionId, loggerInfo,
                        currentTrack.userTrackId);
                sendData(bytes);
            } else if (code == 135) {
                byte[] bytes = createTextFrame(UdpLbxServer.this, code, buffer, sessionId, loggerInfo,
                        currentTrack.userCarId);
                sendData(bytes);
            } else if (code == 136) {
                // Sends the deviceName field given to the constructor.
                byte[] bytes = createTextFrame(UdpLbxServer.this, code, buffer, sessionId, loggerInfo,
                        deviceName);
                sendData(bytes);
            } else if (code == 137) {
                // Same 13-byte layout as the metadata request; the id is used only for logging.
                if (data.length < 13) {
                    handleError();
                    return true;
                }
                int id = LBData.readInt32(data, data.length - 12 - 1);
                long timeFrom = LBData.readInt32(data, data.length - 8 - 1);
                long timeTo = LBData.readInt32(data, data.length - 4 - 1);
                timeFrom = (1420070400L + timeFrom) * 1000;
                if (timeTo == 0) {
                    timeTo = System.currentTimeMillis();
                } else {
                    timeTo = (1420070400L + timeTo) * 1000;
                }
                log("responseCommandGPSData ID: " + id + " --> "
                        + dateFormat.format(new Date(timeFrom)) + " - " + dateFormat.format(new Date(timeTo)));
                TrackDatabase db = new TrackDatabase(service);
                // GPS points are looked up by time window in seconds, independent of the requested
                // id.
                ArrayList<Location> list = db.loadGpsTrack((int) (timeFrom / 1000), (int) (timeTo / 1000));
                db.close();
                data = buffer;
                int x = 0;
                Integer i = writeHeader(data, sessionId, loggerInfo);
                // x writes 'A' and the reply code into bytes 0 and 1 and is then reused as the
                // loop counter: (byte) -119 is 0x89, that is 137.
                data[x++] = 'A';
                data[x++] = (byte) -119;
                // The count byte caps at 255 while at most 65 twelve-byte points follow, 780
                // bytes: time in offset seconds, then latitude and longitude as raw float bits.
                int valid = (list.size() > 255) ? 255 : list.size();
                i = writeByte(data, i, valid);
                for (x = 0; x < ((list.size() > 65) ? 65 : list.size()); x++) {
                    Location p = list.get(x);
                    i = writeInt(data, i, (p.getTime() / 1000) - 1420070400);
                    i = writeInt(data, i, Float.floatToRawIntBits((float) p.getLatitude()));
                    i = writeInt(data, i, Float.floatToRawIntBits((float) p.getLongitude()));
                }
                writeLength(data, i + 1);
                data[i] = computeChecksum(data, i + 1);
                byte[] bytes = Arrays.copyOf(data, i + 1);
                if (!isChecksumValid(bytes)) {
                    log("createReportGPSFrame SUM TEST FAILED");
                }
                sendData(bytes);
            } else if (code == 138) {
                log("responseCommandConfig");
                ArrayList<LBDevice> devices = new ArrayList<>();
                if (currentTrack != null) {
                    TrackDatabase db = new TrackDatabase(service);
                    devices = db.loadDevices(currentTrack);
                    db.close();
                }
                log("createFrameConfig devices count = " + devices.size());
                Integer i = writeHeader(buffer, sessionId, loggerInfo);
                buffer[0] = 'A';
                buffer[1] = (byte) -118;

                // Reads currentTrack.inputsConfig even when no device list was loaded, so this
                // command also needs a current track.
                i = writeDeviceConfig(devices, buffer, i, currentTrack.inputsConfig);
                writeLength(buffer, i + 1);
                buffer[i] = computeChecksum(buffer, i + 1);
                byte[] bytes = Arrays.copyOf(buffer, i + 1);
                if (!isChecksumValid(bytes)) {
                    log("createFrameConfig SUM TEST FAILED");
                }
                sendData(bytes);
            } else {
                handleError();
            }
            return true;
        }

        /**
         * Aborts an exchange: every stored reading's sent flag is cleared so the next data frame
         * reports it again, busy is released and the socket dropped so the next frame uses a fresh
         * port.
         */
        public final void handleError() {
            int len = dataDevices.size();
            for (int i = 0; i < len; i++) {
                dataDevices.values().toArray(new LBData[0])[i].sent = false;
            }
            log("ERROR");
            busy = false;
            closeSocket();
        }

        /**
         * Closes an exchange normally: readings that were sent become ended and lose their sent
         * flag, and the optional 100 ms pause comes before busy is released. A pending track
         * switch then replaces track and list and zeroes lastRequestTime so the new session sends
         * at once, and parked readings are merged, overwriting older entries with the same device
         * id.
         */
        public final void resetState(boolean withDelay) {
            int len = dataDevices.size();
            for (int i = 0; i < len; i++) {
                LBData lbData = dataDevices.values().toArray(new LBData[0])[i];
                if (lbData.sent) {
                    lbData.ended = true;
                }
                lbData.sent = false;
            }
            closeSocket();
            if (withDelay) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
            busy = false;
            if (switchPending) {
                switchPending = false;
                service.incrementChangeCount();
                currentTrack = pendingTrack;
                tracks = pendingTracks;
                sessionActive = true;
                lastRequestTime = 0;
            }
            if (pendingDevices.size() > 0) {
                dataDevices.putAll(pendingDevices);
                metaDevices.putAll(pendingDevices);
                pendingDevices.clear();
            }
        }

        /**
         * Builds sendPacket once with the current address and port and afterwards only swaps its
         * data, which also resets its length to the new array; receiveData resends this same
         * packet on timeouts. Send failures are only printed.
         */
        public final void sendData(byte[] data) {
            log("sendData");
            openSocket();
            if (sendPacket == null) {
                try {
                    sendPacket = new DatagramPacket(data, data.length,
                            UdpLbxServer.this.serverAddress, UdpLbxServer.this.port);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                sendPacket.setData(data);
            }
            try {
                socket.send(sendPacket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A frame is valid when the low 8 bits of the sum of all its bytes, checksum included, are
     * zero.
     */
    public static boolean isChecksumValid(byte[] data) {
        int sum = 0;
        for (byte aData : data) {
            sum += aData;
        }
        return (sum & 0xFF) == 0;
    }

    /**
     * Big-endian writers that store at index i and return the index after the last byte written.
     */
    public final int writeByte(byte[] buffer, int i, int value) {
        buffer[i++] = (byte) (value & 0xff);
        return i;
    }

    public final int writeShort(byte[] buffer, int i, int value) {
        buffer[i++] = (byte) ((value >> 8) & 0xff);
        buffer[i++] = (byte) (value & 0xff);
        return i;
    }

    /**
     * Value 0x01020304 at i = 10 fills bytes 10-13 with 01 02 03 04 and returns 14; only the low
     * 32 bits of the long are kept.
     */
    public final int writeInt(byte[] buffer, int i, long value) {
        buffer[i++] = (byte) ((value >> 24) & 0xff);
        buffer[i++] = (byte) ((value >> 16) & 0xff);
        buffer[i++] = (byte) ((value >> 8) & 0xff);
        buffer[i++] = (byte) (value & 0xff);
        return i;
    }

    /**
     * Stores the total frame length, checksum byte included, big-endian in bytes 2 and 3.
     */
    public final void writeLength(byte[] buffer, int value) {
        buffer[2] = (byte) ((value >> 8) & 0xff);
        buffer[3] = (byte) (value & 0xff);
    }

    /**
     * Encodes the string in code page cp1250, drops zero bytes and appends a NUL terminator: "Ab"
     * becomes 41 62 00 and the index advances by 3. A null string throws NullPointerException.
     */
    public final int writeString(byte[] data, int i, String szValue) {
        try {
            for (byte temp : szValue.getBytes("cp1250"))
                if (temp != 0) {
                    data[i++] = (byte) (temp & 0xff);
                }
            data[i++] = 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Returns the negated byte sum of the first length bytes, so adding it makes the total zero
     * modulo 256; a checksum slot included in length must hold zero when this runs.
     */
    public final byte computeChecksum(byte[] buffer, int length) {
        byte sum = 0;
        for (int i = 0; i < length; i++) {
            sum += buffer[i];
        }
        return (byte) (0 - sum);
    }

    /**
     * Writes the common header from index 0 and returns the index after it; callers then overwrite
     * bytes 0 and 1 with 'A' and their code and fill bytes 2-3 through writeLength. Groups follow
     * in fixed order: client name, version, a date, device id, session id, optional logger info, a
     * fixed 0C 02 00 01 block, optional credentials and a closing zero byte.
     */
    public final int writeHeader(byte[] buffer, byte[] sessionId, byte[] loggerInfo) {
        int i = 0;

        buffer[i++] = (byte) 0x81;
        buffer[i++] = 0x07;
        buffer[i++] = 0x0; // length
        buffer[i++] = 0x0; // length
        buffer[i++] = 0x0F;
        buffer[i++] = 0x0C;
        buffer[i++] = (byte) 0x05;
        String name = "LBX-ANDROID";
        // Copies the 11 characters of the name as single bytes.
        for (int x = 0; x < 11; x++) {
            buffer[i++] = (byte) (name.charAt(x) & 0xFF);
        }
        buffer[i++] = (byte) 0x0F;
        buffer[i++] = (byte) 0x09;
        buffer[i++] = (byte) 0x10;
        // The version bytes are the first three elements of appVersion.
        buffer[i++] = (byte) LBXApplication.appVersion[0]; // major
        buffer[i++] = (byte) LBXApplication.appVersion[1]; // minor
        buffer[i++] = (byte) LBXApplication.appVersion[2]; // revision
        buffer[i++] = (byte) 0x0;

        // Year, month and day come from a fixed constant instant rather than the clock, read in
        // the device's default time zone; the year goes out as two big-endian bytes.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(1617871747859L);

        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH) + 1;
        int d = c.get(Calendar.DAY_OF_MONTH);

        buffer[i++] = (byte) ((y >> 8) & 0xFF);
        buffer[i++] = (byte) (y & 0xFF);
        buffer[i++] = (byte) (m & 0xFF);
        buffer[i++] = (byte) (d & 0xFF);

        buffer[i++] = 0x0F;
        buffer[i++] = 0x05;
        buffer[i++] = (byte) 0x08;
        i = writeInt(buffer, i, deviceId);
        // Reads the id back and only logs on a mismatch.
        if (LBData.readInt32(buffer, i - 4) != deviceId) {
            MMLogManager.writeLog("DEVICE ID ERROR");
        }

        buffer[i++] = (byte) 0x0F;
        buffer[i++] = (byte) 0x03;
        buffer[i++] = (byte) 0x14;
        buffer[i++] = (byte) 0x00;
        buffer[i++] = (byte) 0x05; // session id - sub protocol
        buffer[i++] = (byte) 0x06; // session id - type

        // A non-empty session id from a request is echoed so replies keep the key; otherwise four
        // fresh random bytes, each 0 to 254 from nextInt(255), are written and stored in
        // sessionKey, which the next received frame must match.
        if (sessionId != null && sessionId.length != 0) {
            buffer[i++] = (byte) (sessionId.length & 0xFF); // session id - length
            for (byte idByte : sessionId) {
                buffer[i++] = idByte;
            }
        } else {
            SecureRandom random = new SecureRandom();
            int rand1 = random.nextInt(255);
            int rand2 = random.nextInt(255);
            int rand3 = random.nextInt(255);
            int rand4 = random.nextInt(255);
            buffer[i++] = 0x04; // session id - length

            buffer[i++] = (byte) (rand1 & 0xFF);
            buffer[i++] = (byte) (rand2 & 0xFF);
            buffer[i++] = (byte) (rand3 & 0xFF);
            buffer[i++] = (byte) (rand4 & 0xFF);
            sessionKey[0] = (byte) rand1;
            sessionKey[1] = (byte) rand2;
            sessionKey[2] = (byte) rand3;
            sessionKey[3] = (byte) rand4;
        }

        // The logger block is 0x0D, a length byte and the bytes received, and is left out when
        // none were received.
        if (loggerInfo != null && loggerInfo.length > 0) {
            buffer[i++] = (byte) 0x0D; // logger info - sub protocol
            buffer[i++] = (byte) (loggerInfo.length & 0xFF); // logger info - length
            for (int x = 0; x < loggerInfo.length; x++) {
                buffer[i++] = loggerInfo[x];
            }
        }

        buffer[i++] = (byte) 0x0C;
        buffer[i++] = (byte) 0x02;
        buffer[i++] = (byte) 0x00;
        buffer[i++] = (byte) 0x01;

        // Credentials go out as "username:password", one byte per char (low 8 bits), after a
        // length byte of chars plus 2 for the two 0x02 bytes: "ab" and "cd" give "ab:cd" and
        // length 7.
        if (this.hasCredentials) {
            String auth = username + ":" + password;
            buffer[i++] = (byte) 0x0A;
            buffer[i++] = (byte) ((auth.length() + 2) & 0xFF); // AUTH length
            buffer[i++] = (byte) 0x02;
            buffer[i++] = (byte) 0x02;
            for (int x = 0; x < auth.length(); x++) {
                buffer[i++] = (byte) (auth.charAt(x) & 0xFF);
            }
        }

        buffer[i++] = (byte) 0x00;
        return i;
    }

    /**
     * Writes a configuration block for up to four devices at position and returns the next index:
     * four type bytes, four 4-byte ids, two or more 16-bit flag words, alarm limits and an inputs
     * byte. Types 4 and 5 switch on the meta layout, which changes the alarm section and the final
     * byte.
     */
    public final int writeDeviceConfig(ArrayList<LBDevice> devices, byte[] buffer, Integer position, int inputsConfig) {
        int count = devices.size();
        if (count > 4) {
            count = 4;
        }
        int meta = 0;
        int version = 1;
        // Type byte per slot: 2 for types 0 and 1, 3 for type 2, 4 for types 4 and 5; empty slots
        // get 0.
        for (int i = 0; i < 4; i++) {
            if (i < count) {
                LBDevice d = devices.get(i);
                if (d.deviceType == 0 || d.deviceType == 1) {
                    position = writeByte(buffer, position, version + 1);
                }
                if (d.deviceType == 2) {
                    position = writeByte(buffer, position, version + 2);
                }
                if (d.deviceType == 4 || d.deviceType == 5) {
                    position = writeByte(buffer, position, version + 3);
                    meta = 1;
                }
            } else {
                position = writeByte(buffer, position, 0);
            }
        }

        // Id per slot; types 4 and 5 report the id of the first device in the list.
        for (int i = 0; i < 4; i++) {
            if (i < count) {
                LBDevice d = devices.get(i);
                if (d.deviceType == 4 || d.deviceType == 5) {
                    LBDevice device = devices.get(0);
                    position = writeInt(buffer, position, device.deviceId);
                } else {
                    position = writeInt(buffer, position, d.deviceId);
                }
            } else {
                position = writeInt(buffer, position, 0);
            }
        }
        int flags = 0;
        int index = 0;
        int written = 0;

        // Packs one flag byte per device, two devices per 16-bit word: 1 for types 0 and 1, 161
        // for type 2, 0 for others. Types 4 and 5 put 1 or 10 in the low nibble, and a directly
        // following type 4 or 5 device shares that byte in the high nibble. Types 4 then 5 give 1
        // + 10*16 = 161 in one byte; types 0 then 2 give the word 0xA101.
        for (int idx = 0, size = devices.size(); idx < size; idx++) {
            LBDevice device = devices.get(idx);
            if (index == 0) {
                flags = 0;
            }
            if (device.deviceType == 0 || device.deviceType == 1) {
                flags |= 1 << (index * 8);
            } else if (device.deviceType == 4 || device.deviceType == 5) {
                int typeFlag = (device.deviceType == 4) ? 1 : 10;
                flags |= typeFlag << (index * 8);
                int nextIndex = idx + 1;
                if (nextIndex < size) {
                    LBDevice nextDevice = devices.get(nextIndex);
                    if (nextDevice.deviceType == 4 || nextDevice.deviceType == 5) {
                        int nextTypeFlag = (nextDevice.deviceType == 4) ? 1 : 10;
                        flags |= (nextTypeFlag * 16) << (index * 8);
                        idx = nextIndex;
                        index++;
                        if (index == 2) {
                            position = writeShort(buffer, position, flags);
                            written++;
                            index = 0;
                        }
                        continue;
                    }
                }
            } else if (device.deviceType == 2) {
                flags |= 161 << (index * 8);
            } else {
                flags |= 0 << (index * 8);
            }
            index++;
            if (index == 2) {
                position = writeShort(buffer, position, flags);
                written++;
                index = 0;
            }
        }
        // A half-filled word is flushed, and zero words are added until two have been written.
        if (index != 0) {
            position = writeShort(buffer, position, flags);
            written++;
        }
        for (; written < 2; written++) {
            position = writeShort(buffer, position, 0x00);
        }

        // Meta layout: eight 4-byte slots, type 4 sending low and high limits in tenths and other
        // devices the door alarm and a zero. Otherwise four 8-byte slots: low and high in tenths,
        // the door alarm for type 2, then a zero word. A low limit of -5 is sent as -50, bytes FF
        // CE.
        if (meta != 0) {
            for (int i = 0; i < 8; i++) {
                if (i < devices.size()) {
                    LBDevice d = devices.get(i);
                    if (d.deviceType == 4) {
                        position = writeShort(buffer, position, d.alarm.low * 10);
                        position = writeShort(buffer, position, d.alarm.high * 10);
                    } else {
                        position = writeShort(buffer, position, d.alarm.door);
                        position = writeShort(buffer, position, 0);
                    }
                } else {
                    position = writeShort(buffer, position, 0);
                    position = writeShort(buffer, position, 0);
                }
            }
        } else {
            for (int i = 0; i < 4; i++) {
                if (i < count) {
                    LBDevice d = devices.get(i);
                    position = writeShort(buffer, position, d.alarm.low * 10);
                    position = writeShort(buffer, position, d.alarm.high * 10);
                    if (d.deviceType == 2) {
                        position = writeShort(buffer, position, d.alarm.door);
                    } else {
                        position = writeShort(buffer, position, 0);
                    }
                    position = writeShort(buffer, position, 0);
                } else {
                    position = writeShort(buffer, position, 0);
                    position = writeShort(buffer, position, 0);
                    position = writeShort(buffer, position, 0);
                    position = writeShort(buffer, position, 0);
                }
            }
        }
        // The final byte is the track's inputs configuration in the meta layout and 255 otherwise.
        if (meta != 0) {
            position = writeByte(buffer, position, inputsConfig);
        } else {
            position = writeByte(buffer, position, 255);
        }
        return position;
    }

    /**
     * Builds the current-data frame: header, then 16-bit words addressed by index from the header
     * end and written little-endian, then readings and GPS records, then the checksum. Words 0-1
     * hold alarm and error flags, 2-9 values, 10 the constant 60, 11-12 current time, 13-14 track
     * number, 15-17 the change counters, 18-21 position, 22-23 distance, 24 the record count, and
     * records start at word 25.
     */
    public static byte[] createDataFrame(UdpLbxServer server, byte[] buffer, LBTrack selectedTrack,
                                         ArrayList selectedDevices, byte[] sessionId, byte[] loggerInfo) {
        server.log("createFrameActualData " + (selectedTrack != null && selectedTrack.startTime == selectedTrack.stopTime ? "in progress" : "ended") + " devices " + selectedDevices.size()
                + " --> LOG_VERSION " + DataService.changeCount + " CONFIG_ID " + DataService.configChangeCount
                + " REPORT_ID " + DataService.errorChangeCount + " ----> " + (selectedTrack != null ? selectedTrack.trackNumber : -1));

        int length = server.writeHeader(buffer, sessionId, loggerInfo);
        // Zeroing everything after the header leaves unset words at zero and keeps the checksum
        // slot zero before the sum is taken.
        for (int i = length; i < buffer.length; i++) {
            buffer[i] = 0x0;
        }
        int count = selectedDevices.size();

        int c = 0;
        int status = 0;
        int index = 0;
        if (selectedTrack != null) {
            for (int j = 0; j < count; j++) {
                LBDevice d = (LBDevice) selectedDevices.get(j);
                LBData mData = server.dataDevices.get(d.deviceId);
                if (mData != null) {
                    // A device with a type above 3 fills word 0 alone, with below and above bits
                    // for four channels in bits 0-7 and door alarms in bits 8 and 10, and ends the
                    // scan.
                    if (d.deviceType > 3) {
                        // DOOR
                        for (int f = 0; f < 4; f++) {
                            int below = mData.belowLimit[f] ? 1 : 0;
                            int above = mData.aboveLimit[f] ? 1 : 0;
                            status |= below << (c++);
                            status |= above << (c++);
                        }
                        for (int z = 0; z < 2; z++) {
                            int doorAlarm = mData.doorAlarms[z] ? 1 : 0;
                            status |= doorAlarm << (c++);
                            c++;
                        }
                        server.writeShortAt(buffer, length, 0, status);
                        index = 0;
                        break;
                    }
                    // Other devices get four bits each by position among devices with readings:
                    // bit 0 below, bit 1 above, bit 2 door for type 2; an above alarm on the
                    // second such device sets bit 5.
                    int below = mData.belowLimit[0] ? 1 : 0;
                    int above = mData.aboveLimit[0] ? 1 : 0;
                    int doorAlarm = mData.doorAlarms[0] ? 1 : 0;

                    status |= below << (index * 4);
                    status |= above << ((index * 4) + 1);
                    if (mData.deviceType == 2) {
                        status |= doorAlarm << ((index * 4) + 2);
                    }
                    index++;
                    if (index == 4) {
                        server.writeShortAt(buffer, length, 0, status);
                        index = 0;
                    }
                }
            }
            if (index != 0) {
                server.writeShortAt(buffer, length, 0, status);
            }
            // Error bit j comes from entry j of the first listed device's sensorErrors.
            int errors = 0;
            for (int j = 0; j < count; j++) {
                LBDevice d = (LBDevice) selectedDevices.get(0);
                LBData mData = server.dataDevices.get(d.deviceId);
                if (mData != null && mData.sensorErrors[j]) {
                    errors |= (1 << j);
                }
            }
            index = 0;
            int signalFlags = 0;
            // For a device with a type above 3, word 1 holds the error bits plus 0x100 on a
            // battery voltage of 3 or less, or 255 without a reading. Otherwise a missing reading
            // sets two adjacent bits at a running index that advances by one, a low battery sets
            // bit j+8, and a non-zero result then overwrites word 1.
            for (int j = 0; j < count; j++) {
                LBDevice d = (LBDevice) selectedDevices.get(j);
                LBData mData = server.dataDevices.get(d.deviceId);
                if (mData == null || d.deviceType > 3) {
                    if (d.deviceType > 3) {
                        if (mData != null) {
                            server.writeShortAt(buffer, length, 1,
                                    mData.batteryVoltage <= 3 ? errors | 0x100 : errors);
                            break;
                        }
                        server.writeShortAt(buffer, length, 1, 255);
                        break;
                    }
                    signalFlags |= 1 << index;
                    index++;
                    signalFlags |= 1 << index;
                    if (index == 4) {
                        index = 0;
                    }
                }
                if (mData != null && mData.batteryVoltage <= 3) {
                    signalFlags |= 1 << (j + 8);
                }
                if (d.deviceType > 3) {
                    break;
                }
            }
            if (signalFlags != 0) {
                server.writeShortAt(buffer, length, 1, signalFlags);
            }
            // Values come from metaDevices in tenths: a type above 3 device fills words 2-5 with
            // four temperatures and 6-7 with two door states; otherwise device j puts its
            // temperature in word 2+2j and, for type 2, its door state in word 3+2j, so 21.5 on
            // device 1 lands in word 4 as 215.
            for (int j = 0; j < count; j++) {
                LBDevice d = (LBDevice) selectedDevices.get(j);
                LBData mData = server.metaDevices.get(d.deviceId);
                if (mData != null) {
                    if (d.deviceType > 3) {
                        c = 0;
                        for (int f = 0; f < 4; f++) {
                            server.writeShortAt(buffer, length,
                                    c++ + 2, (int) (10 * mData.temps[f]));
                        }
                        for (int z = 0; z < 2; z++) {
                            server.writeShortAt(buffer, length,
                                    c++ + 2, mData.doorStates[z]);
                        }
                        break;
                    } else {
                        server.writeShortAt(buffer, length, (2 * j) + 2,
                                (int) (10 * mData.temps[0]));
                        if (mData.deviceType == 2) {
                            server.writeShortAt(buffer, length,
                                    1 + (2 * j) + 2, mData.doorStates[0]);
                        }
                    }
                }
            }
        }
        server.writeShortAt(buffer, length, 10, 60);

        // Current time in seconds from the same 1420070400 offset, low 32 bits spread over words
        // 11 and 12.
        long currentTime = System.currentTimeMillis() / 1000;
        server.writeLongAt(buffer, length, 11, currentTime - 1420070400);

        if (selectedTrack != null) {
            server.writeLongAt(buffer, length, 13, selectedTrack.trackNumber); // LOG_ID
        }
        server.writeShortAt(buffer, length, 15, DataService.changeCount); // LOG_VERSION
        server.writeShortAt(buffer, length, 16, DataService.configChangeCount); // CONFIG_ID
        server.writeShortAt(buffer, length, 17, DataService.errorChangeCount); // REPORT_ID

        if (server.lastLocation != null) {
            server.writeLongAt(buffer, length, 18,
                    Float.floatToRawIntBits((float) server.lastLocation.getLatitude())); // LATITUDE
            server.writeLongAt(buffer, length, 20,
                    Float.floatToRawIntBits((float) server.lastLocation.getLongitude())); // LONGITUDE
        }
        if (selectedTrack != null) {
            server.writeLongAt(buffer, length, 22, selectedTrack.gpsDistance);
        }

        // size is the next word index for records and len the byte count after the header: 25
        // fixed words are 50 bytes.
        int size = 25;
        int ops = 0;
        int len = 50; // header length

        for (int j = 0; j < count; j++) {
            LBDevice d = (LBDevice) selectedDevices.get(j);
            LBData mData = server.dataDevices.get(d.deviceId);
            if (mData != null) {
                // Marking readings as sent lets resetState flag them as ended once the exchange
                // closes.
                mData.sent = true;
            }

            int used = 0;
            // used counts the set bits among the low six of inputsConfig and divides the row
            // budget: with 0b000011 and a budget of 40 the query fetches 20 rows.
            for (int bin = 0; bin < 6; bin++) {
                int bit = (((selectedTrack.inputsConfig & (1 << bin)) >> bin) & 0x01);
                if (bit == 1) {
                    used++;
                }
            }

            TrackDatabase db = new TrackDatabase(server.service);
            // Row budget 20, or 40 for types 3 and above, cut to 1 while the device's archive
            // transfer has not ended.
            int total = 20;
            if (d.deviceType >= 3) {
                total = 40;
            }

            int deviceNumber = LBDevice.getDeviceId(d.deviceId);
            UDPServer udpServer = server.service.udpServer;
            if (udpServer == null || !udpServer.isArchiveDataEnded(deviceNumber)) {
                total = 1;
            }

            ArrayList<LBSimpleData> list = new ArrayList<>();
            if (selectedTrack != null) {
                int limit = total / used;
                Cursor cursor = db.getReadableDatabase()
                        .rawQuery("SELECT trackId, deviceId, timestamp, temperature, door, alarmL, alarmH, alarmDoor, deviceId, name, deviceType, step FROM data WHERE trackId = ? AND deviceId = ? ORDER BY timestamp DESC LIMIT ?",
                                new String[]{"" + selectedTrack.trackNumber, "" + d.deviceId, "" + limit});
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    list.add(db.readDataPoint(cursor));
                    cursor.moveToNext();
                }
                cursor.close();
            }
            db.close();

            // Records are three words: age in seconds, input index, value. For a device with a
            // type above 3, a record is written only when bit j of inputsConfig is set, with input
            // index j and a temperature in tenths for type 4 or a door state otherwise.
            if (d.deviceType > 3 && selectedTrack != null) {
                for (int k = 0; k < list.size(); k++) {
                    LBSimpleData p = list.get(k);
                    if ((((selectedTrack.inputsConfig & (1 << j)) >> j) & 0x01) != 0) {
                        server.writeShortAt(buffer, length, size, (int) (currentTime - (p.timestamp / 1000)));
                        server.writeShortAt(buffer, length, size + 1, j);
                        if (d.deviceType == 4) {
                            server.writeShortAt(buffer, length, size + 2, (int) (10 * p.temperature));
                        } else {
                            server.writeShortAt(buffer, length, size + 2, (int) (p.door));
                        }
                        size += 3;
                        len += 6;
                        ops++;
                    }
                }
            } else {
                // Other devices send their temperature under input 2j and, for type 2 rows, a
                // second record with the door state under input 2j+1; each record adds 6 bytes.
                for (int k = 0; k < list.size(); k++) {
                    LBSimpleData p = list.get(k);
                    server.writeShortAt(buffer, length, size, (int) (currentTime - (p.timestamp / 1000)));
                    server.writeShortAt(buffer, length, size + 1, (j * 2) + 0);
                    server.writeShortAt(buffer, length, size + 2, (int) (10 * p.temperature));

                    size += 3;
                    len += 6;
                    if (p.deviceType == 2) {
                        server.writeShortAt(buffer, length, size, (int) (currentTime - (p.timestamp / 1000)));
                        server.writeShortAt(buffer, length, size + 1, (j * 2) + 1);
                        server.writeShortAt(buffer, length, size + 2, (int) p.door);
                        ops++;
                        size += 3;
                        len += 6;
                    }
                    ops++;
                }
            }
        }

        // Up to five newest GPS points since the track start, with latitude, longitude and time in
        // seconds taken from columns 1, 2 and 3.
        ArrayList<Location> gps = new ArrayList<>();
        TrackDatabase db = new TrackDatabase(server.service);
        if (selectedTrack != null) {
            int from = (int) (selectedTrack.startTime / 1000);
            Cursor cursor = db.getReadableDatabase()
                    .rawQuery("SELECT * FROM gpsTrack WHERE timestamp >= ? ORDER BY timestamp DESC LIMIT ?",
                            new String[]{"" + from, "5"});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Location location = new Location("GPS");
                location.setLatitude(cursor.getDouble(1));
                location.setLongitude(cursor.getDouble(2));
                location.setTime(cursor.getInt(3) * 1000L);
                if (gps.size() < 5) {
                    gps.add(location);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        db.close();
        for (int i = 0; i < gps.size(); i++) {
            Location p = gps.get(i);
            server.writeShortAt(buffer, length, size, (int) (currentTime - (p.getTime() / 1000)));
            // 0xFFFF in the input slot marks a six-word GPS record: age, marker, then latitude and
            // longitude as float bits.
            server.writeShortAt(buffer, length, size + 1, 0xFFFF);
            server.writeLongAt(buffer, length, size + 2, Float.floatToRawIntBits((float) p.getLatitude()));
            server.writeLongAt(buffer, length, size + 4, Float.floatToRawIntBits((float) p.getLongitude()));
            size += 6;
            ops++;
            len += 12;
        }
        // Word 24 holds the number of reading and GPS records written.
        server.writeShortAt(buffer, length, 24, ops);
        // One more byte for the checksum: with no records len is 51, the frame is header plus 51
        // bytes and the checksum sits at header plus 50.
        len += 1;
        server.writeLength(buffer, length + len);
        buffer[length + (len - 1)] = server.computeChecksum(buffer, length + len);
        byte[] bytes = Arrays.copyOf(buffer, length + len);
        if (!isChecksumValid(bytes)) {
            server.log("createFrameActualData SUM TEST FAILED");
        }
        return bytes;
    }

    /**
     * Builds a reply with one NUL-terminated string after the header and the request's code, low 8
     * bits, in byte 1.
     */
    public static byte[] createTextFrame(UdpLbxServer server, int code, byte[] buffer,
                                         byte[] sessionId, byte[] loggerInfo, String szValue) {
        server.log("createTextFrame " + Integer.toHexString(code) + " --> " + szValue);

        int i = server.writeHeader(buffer, sessionId, loggerInfo);
        buffer[0] = 'A';
        buffer[1] = (byte) (code & 0xFF);

        i = server.writeString(buffer, i, szValue);
        server.writeLength(buffer, i + 1);
        buffer[i] = server.computeChecksum(buffer, i + 1);
        byte[] bytes = Arrays.copyOf(buffer, i + 1);
        if (!isChecksumValid(bytes)) {
            server.log("createFrameConfig SUM TEST FAILED");
        }
        return bytes;
    }

    /**
     * Writes the low 32 bits little-endian at byte offset + 2 * pos, so pos counts 16-bit words:
     * offset 60 and pos 11 fill bytes 82-85.
     */
    public final void writeLongAt(byte[] buffer, int offset, int pos, long value) {
        pos = offset + (2 * pos);
        buffer[pos++] = (byte) ((value) & 0xff);
        buffer[pos++] = (byte) ((value >> 8) & 0xff);
        buffer[pos++] = (byte) ((value >> 16) & 0xff);
        buffer[pos++] = (byte) ((value >> 24) & 0xff);
    }

    /**
     * Little-endian, unlike writeShort, and only the low 16 bits are kept: 0x12345 at offset 60,
     * pos 2 writes 45 23 into bytes 64-65.
     */
    public final void writeShortAt(byte[] buffer, int offset, int pos, int value) {
        pos = offset + (2 * pos);
        buffer[pos++] = (byte) ((value) & 0xff);
        buffer[pos++] = (byte) ((value >> 8) & 0xff);
    }

    /**
     * Clearing running ends the loop at its next check, and closing the socket makes a receive in
     * progress fail with an exception.
     */
    public void stopThread() {
        if (thread != null) {
            thread.running = false;
            thread.closeSocket();
        }
    }
}
