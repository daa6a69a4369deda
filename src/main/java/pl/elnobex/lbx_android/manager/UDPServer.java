/*
 * Runs a UDP listener on its own thread that decodes frames from data loggers into LBData and
 * answers each device with command frames sent back to the sender's address and port. For a status
 * frame without records, the loop first corrects the device clock if it drifts by more than 10 s.
 * It then sets the Wi-Fi wakeup and pushes alarm and interval settings, and only when no settings
 * changed does it decide between requesting archive pages and putting the device to sleep. Frames
 * that carry records remove their page from a per-device set of pending pages and trigger a
 * request for the next pending page until the set is empty. Listener callbacks are posted to the
 * main looper, while the archive maps and the static timestamp table are read and written from the
 * receive thread and from public methods.
 */
package pl.elnobex.lbx_android.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import pl.elnobex.lbx_android.common.MMLogManager;
import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.model.Alarm;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBDevice;
import pl.elnobex.lbx_android.model.LBTrack;
import unnamed.TrackDatabase;

public class UDPServer {

    /**
     * Receive timeout in milliseconds; each expiry lets the loop recheck isActive and resend the
     * last archive request.
     */
    private final static int TIMEOUT = 5000;

    private Context context;
    private final SharedPreferences preferencesSettings;

    private int deviceType;
    private int maxDevices;

    private ArrayList<LBTrack> tracksWithError;
    private boolean isBackStart;

    private long timeConnection;

    private boolean firstCorrectData = false;

    private final int devicesCount;
    private final int alarmsConfig;

    /**
     * Desired wakeup minutes, measurement interval and sample step, compared against the values a
     * device reports and written into setting frames.
     */
    private int wakeup, step, samp;

    /**
     * Static, so it is shared by every server instance and survives reset(); only close() clears
     * it. Keyed by device id, holding the newest known record time in the same units as
     * recordTimes.
     */
    private static SparseArray<Long> lastTimestamps = new SparseArray<>();

    /**
     * Every method here is invoked through the main-looper handler, never directly from the
     * receive thread.
     */
    public interface ServerListener {
        void dataReceive(LBData data);
        void getDataArchiveBegin(LBData dataArchive);
        void dataArchiveReceiveEnded(LBData dataArchive);
        void onServerStopped();
    }
    public ServerListener callback;

    /**
     * Ids of devices accepted so far; new ids are refused once maxDevices is reached, and nothing
     * in this class removes an entry.
     */
    private SparseArray<Integer> devices = new SparseArray<>();
    /**
     * A device id is present once its archive download has ended; it is removed again when a new
     * download starts.
     */
    private SparseArray<Integer> devicesArchive;
    private SparseArray<Integer> devicesArchiveOldReport;
    /**
     * Per device, the archive pages still expected, with each page number stored as both key and
     * value.
     */
    private HashMap<Integer, SparseIntArray> devicesArchivePagesError = new HashMap<>();

    private DatagramSocket serverSocket = null;
    private boolean isActive;
    private int serverPort;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set to 1 by isTrackDataError on a first or break record, which makes
     * getArchiveDataFromDevice request only the estimated recent pages.
     */
    Integer breakDataValue = 0;
    /**
     * Seconds between the newest reported record and the stored baseline, used to estimate how
     * many pages to fetch.
     */
    int dataDiff = 0;

    // last archive request, resent on receive timeout
    private DatagramPacket lastPacket = null;
    /**
     * Remaining resends of lastPacket after receive timeouts; each new page request resets it to
     * 3.
     */
    private int archiveTrials = 3;

    /**
     * The socket is opened on the started thread, not here, so serverSocket may still be null when
     * the constructor returns. alarmsConfig and devicesCount are read from settings once and are
     * not reloaded.
     */
    public UDPServer(Context context, int deviceType, int serverPort, int wakeup, int step, int samp, int maxDevices, ArrayList<LBTrack> tracksWithErrorData, boolean isBackStart) {

        this.context = context;
        this.deviceType = deviceType;
        this.maxDevices = maxDevices;
        this.tracksWithError = tracksWithErrorData;
        this.isBackStart = isBackStart;

        devicesArchive = new SparseArray<>();
        devicesArchiveOldReport = new SparseArray<>();

        this.wakeup = wakeup;
        this.step = step;
        this.samp = samp;

        this.serverPort = serverPort;
        isActive = true;

        preferencesSettings = DeviceUtils.getSharedSettings(context);
        alarmsConfig = preferencesSettings.getInt("alarmsConfig", 1);
        devicesCount = preferencesSettings.getInt("devicesCount", 1);

        UDPServerThread udpServerThread = new UDPServerThread();
        udpServerThread.setPriority(Thread.MAX_PRIORITY);
        udpServerThread.setName("UDPServerThread");
        udpServerThread.start();
    }

    private void logE(String msg) {
        MMLogManager.writeLog("[UDPServer] " + msg);
    }

    /**
     * The stored value is always 1, so -1 works as the absent marker.
     */
    public boolean isArchiveDataEnded(int deviceNumber) {
        return devicesArchive.get(deviceNumber, -1) != -1;
    }

    public boolean isArchiveOldDataEnded(int deviceNumber) {
        return devicesArchiveOldReport.get(deviceNumber, -1) != -1;
    }

    /**
     * Nulling the field matters: while isActive is still true, the receive loop reopens the port
     * on its next pass.
     */
    public synchronized void closeSocket() {
        if(serverSocket != null) {
            logE("closeSocket");

            serverSocket.disconnect();
            serverSocket.close();
        }
        serverSocket = null;
    }

    /**
     * Unlike close(), lastTimestamps is kept, so later record checks still compare against the
     * stored baselines.
     */
    public void reset() {
        logE("reset");
        isActive = false;
        closeSocket();
    }

    public void close() {
        logE("close");

        isActive = false;
        lastTimestamps.clear();

        closeSocket();
    }

    public void refreshLastTimestamp(int deviceNumber, long timestamp) {
        lastTimestamps.put(deviceNumber, timestamp);
    }

    /**
     * Decides whether an archive download is needed: a first record after track start, a break
     * with newer data after a finished archive, leftover pending pages, or an earlier track that
     * flagged this device. It also sets breakDataValue and dataDiff and updates
     * devicesArchiveOldReport as side effects that the caller relies on.
     */
    public boolean isTrackDataError(LBData lbData) {
        long lastTimeStamp = lastTimestamps.get(lbData.deviceId, 0L);

        boolean isFirstRecord = false;
        boolean isBreakRecord = false;
        boolean lastErrorArchiveData;

        // Defaults to 1 so that a frame with no records counts as newer data.
        long diff = 1;
        if(lastTimeStamp == 0) {
            // Without a stored baseline, the track start is truncated to the whole minute, e.g. a
            // startTime of 125000 ms gives 120000.
            lastTimeStamp = DataService.currentTrack.startTime / 1000 / 60 * 1000 * 60;
            isFirstRecord = true;
        }

        if(lbData.recordCount != 0) {
            // diff is in the units of recordTimes; dataDiff divides it by 1000, so a 7200000
            // difference gives 7200.
            diff = lbData.recordTimes[lbData.recordCount - 1] - lastTimeStamp;
            dataDiff = (int) (diff/1000);
        }

        if(diff > 0 && isFirstRecord) {
            isFirstRecord = true;
        } else {
            isFirstRecord = false;
        }

        // A break means this device already finished its archive in this session but now reports
        // records newer than the baseline.
        if(diff > 0 && devicesArchive.get(lbData.deviceId, -1) != -1) {
            isBreakRecord = true;
        } else {
            isBreakRecord = false;
        }

        lastErrorArchiveData = hasDeviceErrorPages(lbData.deviceId);

        boolean activeTrackWarningError = false;
        // Any earlier track whose errorDevices contains this id forces a download.
        if(tracksWithError != null && tracksWithError.size() > 0) {
            for(LBTrack track : tracksWithError) {
                if(track.errorDevices.get(lbData.deviceId, -1) != -1) {
                    activeTrackWarningError = true;
                    break;
                }
            }
        }

        if(isBreakRecord || isFirstRecord) {
            breakDataValue = 1;
        } else {
            breakDataValue = 0;
        }

        // The old-report marker is cleared only when an earlier track still flags this device and
        // the run is not a back start.
        if(!activeTrackWarningError || isBackStart) {
            devicesArchiveOldReport.append(lbData.deviceId, 1);
        } else {
            devicesArchiveOldReport.remove(lbData.deviceId);
        }

        logE("[TRACK_STATUS] " + lbData.deviceId + " CONDITIONS First = " + isFirstRecord + " / Break record = " + isBreakRecord + "(diff = " + diff + ") / Last error = " + lastErrorArchiveData + " / Tracks error = " + activeTrackWarningError);

        return isFirstRecord || isBreakRecord || lastErrorArchiveData || activeTrackWarningError;
    }

    private void getArchiveDataFromDevice(LBData lbData, DatagramPacket packet) {
        // Cleared first so a value left over from another device cannot select the partial
        // download path.
        breakDataValue = 0;

        if(isTrackDataError(lbData)) {
            // Removing the marker makes isArchiveDataEnded return false while the download runs.
            devicesArchive.remove(lbData.deviceId);

            handler.post(() -> {
                if (callback != null)
                    callback.getDataArchiveBegin(lbData);
            });

            // Reuses an existing pending set, so pages left over from an earlier attempt stay
            // requested alongside the new range.
            SparseIntArray brokenPages = devicesArchivePagesError.get(lbData.deviceId);
            if (brokenPages == null) {
                brokenPages = new SparseIntArray();
                devicesArchivePagesError.put(lbData.deviceId, brokenPages);
            }
            int start = 4;
            int next = 508;

            if(breakDataValue == 1) {
                // Estimate example: dataDiff 7200 and interval 1 give ceil(7200 / 1200) = 6 pages,
                // and the margin below raises this to 9.
                int page = (int) Math.ceil(dataDiff * 1.0f/(60.0f * lbData.interval * 20));

                if(page > 0) {
                    page += 3;
                }

                logE("NEED DOWNLOAD PAGES COUNT = " + page);

                // Zero results when the difference is under one second; then the whole page range
                // for the device type is used.
                if(page == 0) {
                    if (lbData.deviceType >= LBDevice.TERMOMETER_LB533) {
                        page = 254;
                    } else {
                        page = 508;
                    }
                }

                // The partial range is used only if at least 4 pages lie below the device's
                // current page. Example: current page 100 and 9 estimated pages mark pages 91
                // through 101 as pending and request 10 pages starting at 91.
                if(createPages(lbData.page, page)) {
                    start = lbData.page - page;
                    next = page + 2;

                    for (int i = start; i < start + next; i++) {
                        brokenPages.put(i, i);
                    }

                    getArchiveData(packet, lbData, start, page + 1);
                } else {
                    // Not enough room below the current page: LB533 and later types use pages 2
                    // through 255, and others use pages 4 through 511.
                    if (lbData.deviceType >= LBDevice.TERMOMETER_LB533) {
                        start = 2;
                    } else {
                        start = 4;
                    }
                    if (lbData.deviceType >= LBDevice.TERMOMETER_LB533) {
                        next = 254;
                    } else {
                        next = 508;
                    }

                    for (int i = start; i < start + next; i++) {
                        brokenPages.put(i, i);
                    }

                    getArchiveData(packet, lbData, start, next);
                }
            } else {
                // No break or first record, so one of the error conditions caused the download and
                // the full page range is fetched.
                if (lbData.deviceType >= LBDevice.TERMOMETER_LB533) {
                    start = 2;
                } else {
                    start = 4;
                }
                if (lbData.deviceType >= LBDevice.TERMOMETER_LB533) {
                    next = 254;
                } else {
                    next = 508;
                }

                for (int i = start; i < start + next; i++) {
                    brokenPages.put(i, i);
                }

                getArchiveData(packet, lbData, start, next);
            }
        } else {
            // The end of the archive is reported only once per download; later status frames skip
            // the callback but still put the device to sleep.
            if (devicesArchive.get(lbData.deviceId, -1) == -1) {
                devicesArchive.append(lbData.deviceId, 1);
                devicesArchiveOldReport.append(lbData.deviceId, 1);

                handler.post(() -> {
                    if (callback != null) {
                        logE("[TRACK_STATUS] archive ended " + lbData.deviceId);
                        callback.dataArchiveReceiveEnded(lbData);
                    }
                });
            }
            sleepDevice(packet, lbData);
        }
    }

    private boolean hasDeviceErrorPages(int deviceId) {
        return devicesArchivePagesError.containsKey(deviceId) && devicesArchivePagesError.get(deviceId).size() > 0;
    }

    /**
     * Record frames are ignored until a status frame has been seen. The page in headerB is removed
     * from the pending set, and when headerA is 1 the next step is chosen: request one more page,
     * or finish.
     */
    private void validateArchiveData(LBData lbData, DatagramPacket packet) {
        if(!firstCorrectData) return;

        if(hasDeviceErrorPages(lbData.deviceId)) {
            devicesArchivePagesError.get(lbData.deviceId).delete(lbData.headerB);
        }

        SparseIntArray pagesError;

        if(lbData.headerA == 1) {
            if(hasDeviceErrorPages(lbData.deviceId) || devicesArchive.get(lbData.deviceId, -1) != -1) {
                pagesError = devicesArchivePagesError.get(lbData.deviceId);

                if (pagesError != null && pagesError.size() > 0) {
                    // valueAt(0) is the lowest pending page because SparseIntArray keeps its keys
                    // in ascending order, so pages are fetched one at a time from the bottom.
                    getArchiveData(packet, lbData, pagesError.valueAt(0), 1);
                }
            }else {
                // The pending set is empty and the archive was not marked ended yet: mark it,
                // notify once, and put the device to sleep.
                devicesArchive.append(lbData.deviceId, 1);
                devicesArchiveOldReport.append(lbData.deviceId, 1);

                handler.post(() -> {
                    if (callback != null) {
                        logE("[TRACK_STATUS] archive ended after error " + lbData.deviceId);
                        callback.dataArchiveReceiveEnded(lbData);
                    }
                });

                sleepDevice(packet, lbData);
            }
        }
    }

    private boolean synchronizeTime(DatagramPacket packet, LBData lbData) {

        // The reported timestamp is compared with the phone clock in milliseconds. A true result
        // makes the caller skip all further handling of this frame, even if sending failed.
        boolean syncTime = Math.abs(lbData.timestamp - System.currentTimeMillis()) > 10000;

        if(packet.getAddress() != null && syncTime) {
            String address = packet.getAddress().getHostAddress();
            DatagramPacket packetSendTime = null;

            try {
                byte[] frameSendTime = createTimeSyncFrame(lbData);
                packetSendTime = new DatagramPacket(frameSendTime, frameSendTime.length, InetAddress.getByName(address), packet.getPort());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            try {
                serverSocket.send(packetSendTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return syncTime;
    }

    private boolean changeAlarms(DatagramPacket packet, LBData lbData) {
        // Alarm limits for the current track and this device are the base values; the settings
        // below may override them.
        TrackDatabase db = new TrackDatabase(context);
        Alarm alarm = db.loadAlarms(DataService.currentTrack, lbData.deviceId);
        db.close();

        // Device type 0 has one channel; any other type has four temperature channels and two door
        // inputs.
        int[] alarmLow = new int[deviceType == 0 ? 1 : 4];
        int[] alarmHigh = new int[deviceType == 0 ? 1 : 4];
        int[] alarmDoor = new int[deviceType == 0 ? 1 : 2];

        for (int i = 0; i < (deviceType == 0 ? 1 : 4); i++) {
            alarmLow[i] = alarm.low;
            alarmHigh[i] = alarm.high;
        }

        for (int i = 0; i < (deviceType == 0 ? 1 : 2); i++) {
            alarmDoor[i] = alarm.door;
        }

        // With per-device alarms enabled and more than one device, slots 0 to 3 in settings supply
        // overrides. For type 0, the slot whose "sn" value equals this device id is used; for
        // other types, each slot with a nonzero "sn" overrides the channel with the same index.
        if(alarmsConfig == 1 && devicesCount > 1) {
            for (int i = 0; i < 4; i++) {
                int deviceID = preferencesSettings.getInt("sn" + i, 0);

                if (deviceType == 0) {
                    if (deviceID == lbData.deviceId) {
                        alarmLow[0] = preferencesSettings.getInt("al" + i, alarmLow[0]);
                        alarmHigh[0] = preferencesSettings.getInt("ah" + i, alarmHigh[0]);
                        alarmDoor[0] = preferencesSettings.getInt("ad" + i, alarmDoor[0]);
                        break;
                    }
                } else {
                    if (deviceID != 0) {
                        alarmLow[i] = preferencesSettings.getInt("al" + i, alarmLow[i]);
                        alarmHigh[i] = preferencesSettings.getInt("ah" + i, alarmHigh[i]);
                        if (i < 2) {
                            alarmDoor[i] = preferencesSettings.getInt("ad" + i, alarmDoor[i]);
                        }
                    }
                }
            }
        }

        boolean changeAlarms = false;

        byte[] frameSetAlarm = null;
        DatagramPacket packetSendAlarm = null;

        if(deviceType != 0) {
            for (int i = 0; i < 4; i++) {
                // Limits, interval and sample step are compared only for channels the device
                // reports as enabled, and door limits only where auxFlags is set.
                if (lbData.statusFlags[i]) {
                    if (alarmLow[i] != lbData.lowLimits[i] || alarmHigh[i] != lbData.highLimits[i] || lbData.interval != step || lbData.sampleStep != samp) {
                        changeAlarms = true;
                    }
                }
                if(i < 2) {
                    if ((lbData.doorLimits[i] != alarmDoor[i] && lbData.auxFlags[i])) {
                        changeAlarms = true;
                    }
                }

                if (changeAlarms) break;
            }

            // A mismatch in the input mask alone also forces a new settings frame.
            if(DataService.readInputsMask(context) != lbData.statusByte) {
                changeAlarms = true;
            }

            if (changeAlarms) {
                frameSetAlarm = createSetAlarmFrame(lbData, alarmLow, alarmHigh, alarmDoor);
            }
        } else {
            if(alarmLow[0] != lbData.lowLimits[0] || alarmHigh[0] != lbData.highLimits[0] || lbData.interval != step || lbData.sampleStep != samp) {
                changeAlarms = true;
            }

            if(lbData.deviceType == LBDevice.TERMODOORMETER) {
                if (lbData.doorLimits[0] != alarmDoor[0]) {
                    changeAlarms = true;
                }
            }

            if (changeAlarms) {
                // The single-channel frame receives limits scaled by 10 here (a low limit of 2 is
                // sent as 20), while the multi-channel builder scales internally.
                frameSetAlarm = createSetAlarmFrame(lbData, alarmLow[0] * 10, alarmHigh[0] * 10, alarmDoor[0]);
            }
        }

        if(packet.getAddress() != null && changeAlarms) {
            String address = packet.getAddress().getHostAddress();

            try {
                logE("UDPServer setting alarm ( " + Arrays.toString(alarmLow) + " " + Arrays.toString(alarmHigh)+ " " + Arrays.toString(alarmDoor) + " " + step + " " + samp + " ) " + lbData.deviceId);
                packetSendAlarm = new DatagramPacket(frameSetAlarm, frameSetAlarm.length, InetAddress.getByName(address), packet.getPort());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            try {
                serverSocket.send(packetSendAlarm);
            } catch (Exception e) {
            }
        }

        // True makes the caller send sleep instead of starting an archive download during this
        // contact.
        return changeAlarms;
    }

    private boolean setWakeupWifi(DatagramPacket packet, LBData lbData) {
        // wakeup is in minutes and intervalMs in milliseconds, e.g. 5 matches 300000. The caller
        // ignores the result.
        if(lbData.intervalMs == (wakeup * 60 * 1000)) {
            return false;
        }

        DatagramPacket packetSetWakeUp = null;
        if(packet.getAddress() != null) {
            String address = packet.getAddress().getHostAddress();

            try {
                byte[] frameWifiWakeup = createSetWifiWakeup(lbData, wakeup);
                packetSetWakeUp = new DatagramPacket(frameWifiWakeup, frameWifiWakeup.length, InetAddress.getByName(address), packet.getPort());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            try {
                serverSocket.send(packetSetWakeUp);
            } catch (Exception e) {
            }
        }


        return true;
    }

    /**
     * The request is kept in lastPacket so the receive loop can resend it up to three times on
     * timeouts; any received packet clears it.
     */
    private void getArchiveData(DatagramPacket packet, LBData lbData, int startPage, int nextPage) {
        if(packet.getAddress() != null) {
            archiveTrials = 3;
            String address = packet.getAddress().getHostAddress();

            try {
                byte[] framePages = createPagesFrame(lbData, startPage, nextPage);
                lastPacket = new DatagramPacket(framePages, framePages.length, InetAddress.getByName(address), packet.getPort());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            try {
                serverSocket.send(lastPacket);
            } catch (Exception e) {
            }
        } else {
            logE("[TRACK_STATUS] getArchiveData error --> address is NULL");
        }
    }

    private void sleepDevice(DatagramPacket packet, LBData lbData) {
        DatagramPacket packetSleep = null;

        if(packet.getAddress() != null) {
            String address = packet.getAddress().getHostAddress();

            try {
                byte[] frameSleep = createSleepFrame(lbData);
                logE("[SLEEP] " + lbData.deviceId);
                packetSleep = new DatagramPacket(frameSleep, frameSleep.length, InetAddress.getByName(address), packet.getPort());
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            try {
                serverSocket.send(packetSleep);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Writes the shared 26-byte header at indexes 0 to 25 and returns 26. Byte 1 holds the
     * command, byte 3 holds the low 8 bits of the total frame length, and bytes 6 to 9 echo the
     * session bytes from the device. Callers put the payload from index 26 and the checksum in the
     * last byte.
     */
    private int prepareFrame(int controlByte, LBData lbData, byte[] frame, int bytesToSend) {
        int index = 0;

        frame[index++] = 1;
        frame[index++] = (byte) (controlByte & 0xFF);
        frame[index++] = 0;
        frame[index++] = (byte) (bytesToSend & 0xFF);
        frame[index++] = 0x06;
        frame[index++] = 0x04;
        frame[index++] = lbData.session[0];
        frame[index++] = lbData.session[1];
        frame[index++] = lbData.session[2];
        frame[index++] = lbData.session[3];
        frame[index++] = 13;
        frame[index++] = 0x02;
        frame[index++] = 0x0E;
        frame[index++] = 0x29;
        frame[index++] = 12;
        frame[index++] = 0x02;
        frame[index++] = 0;
        frame[index++] = 1;
        frame[index++] = 0x0F;
        frame[index++] = 0x05;
        frame[index++] = 5;
        frame[index++] = 0x6C;
        frame[index++] = 0x62;
        frame[index++] = 0x78;
        frame[index++] = 0x73;
        frame[index++] = 0;

        return index;
    }

    // checksum: negated sum of all bytes except the last one
    public static byte calculateSum(byte[] rawData) {
        // Example: bytes 1, 2, 3 followed by the checksum slot sum to 6, so the checksum is -6
        // (0xFA), and the whole frame sums to 0 modulo 256. Byte addition wraps on overflow.
        byte sum = 0;

        for(int i = 0; i < rawData.length - 1; i++) {
            sum += rawData[i];
        }

        sum = (byte) (0 - sum);

        return sum;
    }

    private byte[] createTimeSyncFrame(LBData lbData) {
        logE("send command 0x82");
        // Layout: header, a four-byte timestamp at 26 to 29, and the checksum at 30.
        byte[] frame = new byte[31];
        prepareFrame(0x82, lbData, frame, frame.length);

        // seconds since 2012-01-01 00:00:00 UTC
        int timestamp = (int) (System.currentTimeMillis()/1000 - 1325376000);


        // The timestamp is written little-endian, least significant byte first.
        frame[26] = (byte) ((timestamp & 0x000000FF));
        frame[27] = (byte) ((timestamp >> 8 & 0x000000FF));
        frame[28] = (byte) ((timestamp >> 16 & 0x000000FF));
        frame[29] = (byte) (timestamp >> 24 & 0x000000FF);

        frame[frame.length - 1] = calculateSum(frame);

        return frame;
    }

    private byte[] createSetAlarmFrame(LBData lbData, int alarmLow, int alarmHigh, int alarmDoor) {
        logE("send command 0x85");

        // The base frame is 36 bytes; TERMODOORMETER adds four bytes at 35 to 38 for the door
        // field, which gives 40.
        int size = 36;

        if(lbData.deviceType == LBDevice.TERMODOORMETER) {
            size += 4;
        }

        byte[] frame = new byte[size];
        prepareFrame(0x85, lbData, frame, frame.length);

        frame[26] = 0x05;
        if(lbData.deviceType == LBDevice.TERMODOORMETER) {
            frame[27] = 0x0B;
        } else {
            frame[27] = 0x07;
        }
        frame[28] = (byte) ((lbData.deviceType == LBDevice.TERMODOORMETER ? (4 + 24) : 20) & 0xFF);
        frame[29] = (byte) (step & 0xFF);
        frame[30] = (byte) (samp & 0xFF);
        // Limits are 16-bit little-endian values.
        frame[31] = (byte) (alarmLow & 0xFF);
        frame[32] = (byte) (alarmLow >> 8 & 0xFF);
        frame[33] = (byte) (alarmHigh & 0xFF);
        frame[34] = (byte) (alarmHigh >> 8 & 0xFF);

        if(lbData.deviceType == LBDevice.TERMODOORMETER) {
            frame[35] = 0;
            frame[36] = 0;
            frame[37] = (byte) (alarmDoor & 0xFF);
            frame[38] = (byte) (alarmDoor >> 8 & 0xFF);
        }

        frame[frame.length - 1] = calculateSum(frame);

        return frame;
    }

    private byte[] createSetAlarmFrame(LBData lbData, int[] alarmLow, int[] alarmHigh, int[] alarmDoor) {
        logE("send command 0x85");

        // 26 header bytes, 4 setting bytes, 16 limit bytes, 16 door-block bytes, 4 zero bytes, the
        // 0xFF byte, the mask byte and the checksum add up to 69, so the checksum lands exactly at
        // index 68.
        int size = 69;

        byte[] frame = new byte[size];
        int index = prepareFrame(0x85, lbData, frame, frame.length);

        frame[index++] = 0x06;
        frame[index++] = (byte) ( (4 + 24 + 12) & 0xFF);
        frame[index++] = (byte) (step & 0xFF);
        frame[index++] = (byte) (samp & 0xFF);

        for(int i = 0; i < 4; i++) {
            // Limits are scaled by 10 and stored in two's complement, e.g. -5 becomes -50, written
            // as 0xCE then 0xFF.
            frame[index++] = (byte) ((alarmLow[i] * 10) & 0xFF);
            frame[index++] = (byte) ((alarmLow[i] * 10) >> 8 & 0xFF);

            frame[index++] = (byte) (alarmHigh[i] * 10 & 0xFF);
            frame[index++] = (byte) (alarmHigh[i] * 10 >> 8 & 0xFF);
        }

        // Four 4-byte slots; only the first two carry door limits, and the rest are zero.
        for(int i = 0; i < 4; i++) {
            frame[index++] = 0;
            frame[index++] = 0;

            if(i < 2) {
                frame[index++] = (byte) (alarmDoor[i] & 0xFF);
                frame[index++] = (byte) (alarmDoor[i] >> 8 & 0xFF);
            } else {
                frame[index++] = 0;
                frame[index++] = 0;
            }
        }

        frame[index++] = 0;
        frame[index++] = 0;

        frame[index++] = 0;
        frame[index++] = 0;

        frame[index++] = (byte) 0xFF;

        // This is the same mask that changeAlarms compares with the reported statusByte.
        frame[index++] = (byte) (DataService.readInputsMask(context) & 0xFF);

        frame[frame.length - 1] = calculateSum(frame);

        return frame;
    }

    private byte[] createSetWifiWakeup(LBData lbData, int wakeup) {
        logE("send command 0x85 createSetWifiWakeup");
        // Minutes are converted to seconds, e.g. 5 becomes 300, written as 0x2C then 0x01.
        int wake = wakeup * 60;

        int size = 31;
        byte[] frame = new byte[size];
        prepareFrame(0x85, lbData, frame, frame.length);

        frame[26] = 0x00;
        frame[27] = 0x02;
        frame[28] = (byte) (wake & 0xFF);
        frame[29] = (byte) (wake >> 8 & 0xFF);

        frame[frame.length - 1] = calculateSum(frame);

        return frame;
    }

    /**
     * The start page and page count go in as 16-bit little-endian values; the log shows the
     * milliseconds since the last received packet.
     */
    private byte[] createPagesFrame(LBData lbData, int startPage, int nextPage) {
        logE("send command 0x89 " + (System.currentTimeMillis() - timeConnection) + "ms");
        int size = 31;
        byte[] frame = new byte[size];
        prepareFrame(0x89, lbData, frame, frame.length);

        frame[26] = (byte) (startPage & 0xFF);
        frame[27] = (byte) (startPage >> 8 & 0xFF);
        frame[28] = (byte) (nextPage & 0xFF);
        frame[29] = (byte) (nextPage >> 8 & 0xFF);

        frame[frame.length - 1] = calculateSum(frame);

        return frame;
    }

    private byte[] createSleepFrame(LBData lbData) {
        logE("send command 0x84");
        // 29 bytes: a two-byte payload at 26 and 27, and the checksum at 28.
        int size = 29;
        byte[] frame = new byte[size];
        prepareFrame(0x84, lbData, frame, frame.length);

        frame[26] = 0x01;
        frame[27] = 0x00;

        frame[frame.length - 1] = calculateSum(frame);

        return frame;
    }

    /**
     * True when at least 4 pages remain below the current page after stepping back optPage pages.
     */
    private boolean createPages(int dataPage, int optPage) {
        return (dataPage - optPage) >= 4;
    }

    private class UDPServerThread extends Thread {

        @Override
        public void run() {
            try {
                // If the port cannot be bound, onServerStopped is posted and the thread ends
                // without entering the loop.
                serverSocket = new DatagramSocket(serverPort);
                serverSocket.setSoTimeout(TIMEOUT);
            } catch (SocketException e) {
                e.printStackTrace();
                handler.post(() -> {
                    if (callback != null)
                        callback.onServerStopped();
                });
            }

            if (serverSocket == null) {
                logE("socket error");
                return;
            }

            // One buffer is reused for every packet and zeroed each pass, so bytes from a longer
            // earlier packet do not reach the decoder.
            byte[] buffer = new byte[1024];

            DatagramPacket packetReceiver = new DatagramPacket(buffer, buffer.length);

            logE("start");

            while (isActive) {
                // Reopens the port after closeSocket() if the server is still meant to run.
                if((serverSocket == null)) {
                    try {
                        serverSocket = new DatagramSocket(serverPort);
                        serverSocket.setSoTimeout(TIMEOUT);
                    } catch (SocketException e) {
                    }
                }

                Arrays.fill(buffer, (byte) 0);
                // setData also restores the packet length to the full buffer; otherwise the next
                // receive would be cut to the previous packet's length.
                packetReceiver.setData(buffer);
                try {
                    if(serverSocket != null)
                        serverSocket.receive(packetReceiver);
                } catch (Exception e) {
                    // Any receive failure, including a timeout, resends the pending archive
                    // request while trials remain, then waits again.
                    if(lastPacket != null && archiveTrials-- > 0) {
                        logE("UDPServer TIMEOUT TRY AGAIN");

                        try {
                            serverSocket.send(lastPacket);
                        } catch (Exception ex) {
                        }
                    }
                    continue;
                }

                lastPacket = null;
                timeConnection = System.currentTimeMillis();

                if(isActive && (serverSocket == null)) {
                    try {
                        serverSocket = new DatagramSocket(serverPort);
                        serverSocket.setSoTimeout(TIMEOUT);
                    } catch (SocketException e) {
                    }
                }

                LBData lbData = LBData.decodeData(deviceType, buffer);

                if (lbData != null && isActive) {
                    lbData.ipAddress = packetReceiver.getAddress().getHostAddress();
                    lbData.port = packetReceiver.getPort();

                    // An unknown id is refused once maxDevices devices are known; LB533 and later
                    // types are refused if any other device is already known.
                    if (devices.size() >= maxDevices && devices.get(lbData.deviceId, -1) == -1) {
                        logE(lbData.deviceId + " MAX DEVICES");
                        continue;
                    }

                    if (lbData.deviceType >= LBDevice.TERMOMETER_LB533 && devices.size() >= 1 && devices.get(lbData.deviceId, -1) == -1) {
                        logE(lbData.deviceId + " MAX DEVICES");
                        continue;
                    }

                    if (devices.size() < maxDevices && devices.get(lbData.deviceId, -1) == -1) {
                        devices.put(lbData.deviceId, 1);
                    }

                    // The order matters: a time sync ends handling of this frame, and changed
                    // settings send the device to sleep before any archive decision.
                    if (!lbData.hasRecords) {
                        firstCorrectData = true;

                        if (synchronizeTime(packetReceiver, lbData))
                            continue;

                        setWakeupWifi(packetReceiver, lbData);

                        if (changeAlarms(packetReceiver, lbData)) {
                            sleepDevice(packetReceiver, lbData);
                            continue;
                        }

                        getArchiveDataFromDevice(lbData, packetReceiver);
                    }

                    if (lbData.hasRecords) {
                        validateArchiveData(lbData, packetReceiver);
                    }

                    // Record frames with zero records are not forwarded to the listener.
                    if(lbData.hasRecords && lbData.recordCount == 0) {
                        continue;
                    }

                    handler.post(() -> {
                        if (callback != null)
                            callback.dataReceive(lbData);
                    });

                }
            }

            // A socket opened again after close() would otherwise keep the port.
            closeSocket();
            logE("stop");
        }
    }
}
