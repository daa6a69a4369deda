/*
 * Exercises DataService and its helpers in-process. Frames from WifiLoggerStandIn are decoded by
 * LBData and saved through TrackDatabase. The service is started with command intents and checked
 * through its static currentTrack, its fields and SQL counts on the track, data and gpsTrack
 * tables. Loggers and an LBX server reach it on loopback at ports taken from freePort, and waitFor
 * polls while idling the main looper because the work runs on other threads. tearDown stops
 * registration and closes whatever logger and server a test opened; the two shadows of DeviceUtils
 * force a hotspot on or make every ping fail.
 */
package pl.elnobex.lbx_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import unnamed.DeviceUtils;
import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.manager.WifiGSMSwitcher;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBTrack;
import pl.elnobex.lbx_android.model.WiFiCheckerTask;
import stubs.LbxServerStandIn;
import stubs.WifiLoggerStandIn;
import unnamed.TrackDatabase;

/**
 * Device frames (LB-523 stand-in), the track database and the service's start / stop / LBX jobs,
 * archive pages, GPS, the Wi-Fi watchdog and the Wi-Fi/GSM switcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by tests that start the service; tearDown stops its registration only while
     * registrationActive is still true.
     */
    private DataService service;
    private WifiLoggerStandIn logger;
    private LbxServerStandIn lbx;

    @After
    public void tearDown() {
        if (service != null && service.registrationActive) service.stopRegistration();
        if (logger != null) logger.close();
        if (lbx != null) lbx.close();
    }

    @Test
    public void loggerFrameIsDecodedAndStored() throws Exception {
        logger = new WifiLoggerStandIn(false, 4321, 1);
        // Decoding mode 0 takes this LB-523 frame, while mode 1 expects an LB-533 (see
        // malformedFramesAreDropped). The frame sent with three temperatures decodes to device
        // 4321, a first temperature of 21.5, two records and a 300,000 ms (5 min) interval.
        LBData data = LBData.decodeData(0, logger.liveFrame(21.5f, 21.5f, 21.0f));

        assertEquals(4321, data.deviceId);
        assertEquals(21.5f, data.temps[0], 0.01f);
        assertEquals(2, data.recordCount);
        assertEquals(300000, data.intervalMs);
        assertEquals(0x22, data.session[1]);

        LBTrack track = new LBTrack();
        track.trackNumber = 7;
        // Start and stop both take the second record's time, and saveData writes one data row per
        // record, so two rows appear under track 7 and device 4321.
        track.startTime = data.recordTimes[1];
        track.stopTime = track.startTime;
        TrackDatabase db = new TrackDatabase(context);
        db.saveData(track, data);
        assertEquals(2, DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT count(*) FROM data WHERE trackId = 7 AND deviceId = 4321", null));
        db.close();
    }

    @Test
    public void malformedFramesAreDropped() throws Exception {
        logger = new WifiLoggerStandIn(false, 4321, 1);
        byte[] frame = logger.liveFrame(21.5f);
        // Raising the frame's last byte by one is enough for decoding to return null.
        frame[frame.length - 1]++;
        assertNull(LBData.decodeData(0, frame));
        // an LB-523 frame where the settings expect an LB-533
        assertNull(LBData.decodeData(1, logger.liveFrame(21.5f)));
    }

    @Test
    public void historyPagesKeepEverySample() throws Exception {
        // 64 samples of -0.1 °C: the page's byte sum, and so its checksum, passes 0x7FFF
        logger = new WifiLoggerStandIn(false, 4321, 1);
        float[] cold = new float[64];
        Arrays.fill(cold, -0.1f);
        // The archive page carries the 64 cold samples, and all of them must come back, the last
        // still at -0.1.
        LBData page = LBData.decodeData(0, logger.archiveFrame(100, true, cold));
        assertEquals(64, page.recordCount);
        assertEquals(-0.1f, page.recordValues[63], 0.01f);

        // an LB-533 page of 100 samples from its first channel
        WifiLoggerStandIn lb533 = new WifiLoggerStandIn(true, 4322, 1);
        // The body is written field by field as little-endian 16-bit values and single bytes,
        // followed by 100 samples of raw 215; the first channel decodes 215 as 21.5, which
        // channel0[99] is checked against.
        WifiLoggerStandIn.Bytes body = new WifiLoggerStandIn.Bytes().le16(100).u8(0x01).u8(5).le16(0).u8(0).u8(100).le16(1 + 5 + 100 + 100 * 215);
        for (int i = 0; i < 100; i++) body.le16(215);
        page = LBData.decodeData(1, lb533.frame(0x89, 1, body.toArray()));
        lb533.close();
        assertNotNull(page);
        assertEquals(100, page.recordCount);
        assertEquals(21.5f, page.channel0[99], 0.01f);
    }

    @Test
    public void serverStopDeletesTheRecordedTrack() throws Exception {
        // onServerStopped removes the current track row, so counting that id afterwards gives 0.
        service = startService(freePort(), null, 4);
        LBTrack track = DataService.currentTrack;
        service.onServerStopped();
        assertEquals(0, count("SELECT count(*) FROM track WHERE id = " + track.trackNumber));
    }

    /**
     * While this shadow is configured, every DeviceUtils.isWiFiTetheringEnabled call returns true.
     */
    @Implements(DeviceUtils.class)
    public static class HotspotOn {
        @Implementation
        public static boolean isWiFiTetheringEnabled(WifiManager wifiManager) {
            return true;
        }
    }

    @Test
    @Config(shadows = HotspotOn.class)
    public void secondStartReleasesTheFirstLocks() throws Exception {
        service = Robolectric.buildService(DataService.class).create().get();
        // Hotspot mode 0 on a free port; the same intent is sent twice, with start ids 1 and 2.
        Intent start = new Intent().putExtra("command", "start").putExtra("mode", 0).putExtra("port", "" + freePort());
        service.onStartCommand(start, 0, 1);
        // The first locks are captured before the second start replaces the fields; afterwards
        // they must be released while the new wake lock is held.
        PowerManager.WakeLock wakeLock = service.wakeLock;
        WifiManager.MulticastLock multicastLock = service.multicastLock;
        service.onStartCommand(start, 0, 2);
        assertFalse(wakeLock.isHeld());
        assertFalse(multicastLock.isHeld());
        assertTrue(service.wakeLock.isHeld());
    }

    @Test
    public void startListensStoresAndStopClosesTrack() throws Exception {
        int port = freePort();
        service = startService(port, null, 4);
        // start() points the logger at the service's port; sendLive sends one live frame with
        // three temperatures.
        logger = new WifiLoggerStandIn(false, 4321, port).start();

        logger.sendLive(21.5f, 21.5f, 21.0f);
        // The track is captured before stop, because stopping sets currentTrack to null.
        LBTrack track = DataService.currentTrack;
        waitFor(() -> count("SELECT count(*) FROM data WHERE trackId = " + track.trackNumber) > 0);
        waitFor(() -> logger.sleeping);

        service.onStartCommand(new Intent().putExtra("command", "stop"), 0, 2);
        assertNull(DataService.currentTrack);
        // After stop the row is kept (exactly one row), but its end time no longer equals its
        // start time.
        assertEquals(0, count("SELECT count(*) FROM track WHERE id = " + track.trackNumber + " AND timestampEnd == timestampStart"));
        assertEquals(1, count("SELECT count(*) FROM track WHERE id = " + track.trackNumber));
    }

    @Test
    public void runningRideIsSentToLbxServer() throws Exception {
        // The LBX server listens on one free port and the service's device server on another; the
        // service gets loopback plus the server's port.
        lbx = new LbxServerStandIn(freePort());
        service = startService(freePort(), "" + lbx.port(), 4);
        int trackId = DataService.currentTrack.trackNumber;

        waitFor(() -> !lbx.replies.isEmpty());
        // The first entry in replies has 0x81 at byte 1 and the running track number as a 32-bit
        // value read from byte 52; data frames must also have arrived.
        byte[] meta = lbx.replies.get(0);
        assertEquals((byte) 0x81, meta[1]);
        assertEquals(trackId, LBData.readInt32(meta, 52));
        assertTrue(!lbx.dataFrames.isEmpty());
    }

    @Test
    public void loggedPagesAreFetchedAndStored() throws Exception {
        int port = freePort();
        // The ride began 30 minutes ago, and pageSamples gives the logger's pages the value 18.5,
        // which tells stored page rows apart from the live 21.5 and 21.0 readings.
        service = startService(port, null, 30);
        int trackId = DataService.currentTrack.trackNumber;
        logger = new WifiLoggerStandIn(false, 4321, port).start();
        logger.pageSamples = new float[]{18.5f};

        // the ride began before the logger's newest samples: the pages since then are asked for
        logger.sendLive(21.5f, 21.5f, 21.0f);
        // Waits until the service lists 4321 in archivedEndedIds; by then the logger must have
        // received a frame whose type byte is 0x89, and at least four rows at 18.5 must be stored
        // for the track.
        waitFor(() -> service.archivedEndedIds.contains(4321));
        assertTrue(logger.received.stream().anyMatch(f -> (f[1] & 0xff) == 0x89));
        waitFor(() -> count("SELECT count(*) FROM data WHERE trackId = " + trackId + " AND temperature = 18.5") >= 4);
    }

    @Test
    public void gpsFixesAddUpDistanceAndTrack() throws Exception {
        // Fine location permission is granted before startService, so the start runs with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = startService(freePort(), null, 4);
        LBTrack track = DataService.currentTrack;
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.0 + i * 0.0018); // steps of about 200 m, 2 min apart
            fix.setLongitude(21.0);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis() + i * 120000L);
            fix.setElapsedRealtimeNanos(i * 120000L * 1000000L);
            shadowOf(service.locationManager).simulateLocation(fix);
            // Idling after each position delivers it to the service on the main looper before the
            // next one is simulated.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each step is 0.0018° of latitude, about 200 m at roughly 111 km per degree, so three
        // positions give two steps and about 400 m, within 2 m. The same distance must be stored
        // in the track row, and each position must be stored as a gpsTrack row.
        assertEquals(400, track.gpsDistance, 2);
        assertEquals(track.gpsDistance, count("SELECT gpsDistance FROM track WHERE id = " + track.trackNumber));
        assertEquals(3, count("SELECT count(*) FROM gpsTrack WHERE trackId = " + track.trackNumber));
    }

    @Test
    public void watchdogSwitchesLostWifiBackOn() throws Exception {
        service = Robolectric.buildService(DataService.class).create().get();
        // Mode 1 joins the "logger" network with its password instead of running a hotspot.
        service.onStartCommand(new Intent().putExtra("command", "start").putExtra("mode", 1).putExtra("port", "" + freePort())
                .putExtra("ssid", "logger").putExtra("password", "secret"), 0, 1);
        service.startRegistration(); // as when the logger's network is joined
        WifiManager wifi = service.wifiManager;

        // With Wi-Fi switched off, a single checker run must switch it back on.
        wifi.setWifiEnabled(false);
        new WiFiCheckerTask(service).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifi.isWifiEnabled());

        // Wi-Fi on, but the network lost five times: it is joined anew
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) wifi.removeNetwork(c.networkId);
        // With no network configured and five failures counted, the checker joins anew: the
        // counter goes back to 0, and the network is added again with its SSID in double quotes,
        // the form WifiConfiguration uses.
        service.connectionFailures = 5;
        new WiFiCheckerTask(service).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.connectionFailures);
        assertEquals("\"logger\"", wifi.getConfiguredNetworks().get(0).SSID);
    }

    /**
     * Under this shadow DeviceUtils.pingHost reports failure for every host.
     */
    @Implements(DeviceUtils.class)
    public static class NoInternet {
        @Implementation
        public static boolean pingHost(String host) {
            return false;
        }
    }

    @Test
    @Config(shadows = NoInternet.class)
    public void switcherSendsLbxOverMobileDataWhenPingsFail() throws Exception {
        lbx = new LbxServerStandIn(freePort());
        service = startService(freePort(), "" + lbx.port(), 4);
        WifiGSMSwitcher switcher = new WifiGSMSwitcher(service, service);
        switcher.offlineCount = 3; // three rounds without an answer already (its first round may run before: one more)

        // Polls for up to 15 s (30 × 500 ms) until LBX sending is held, then up to 15 s more until
        // Wi-Fi is blocked; the switcher is closed before the final checks so no further round
        // runs.
        for (int i = 0; i < 30 && !service.lbxClient.stopped; i++) Thread.sleep(500);
        assertTrue(service.lbxClient.stopped); // offline: LBX sending held
        for (int i = 0; i < 30 && !service.wifiBlocked; i++) Thread.sleep(500);
        switcher.close();
        assertTrue(service.wifiBlocked); // Wi-Fi blocked: switched off, LBX goes over mobile data
        // Once Wi-Fi is blocked, it is off and the LBX client runs again.
        assertTrue(!((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertTrue(!service.lbxClient.stopped);
    }

    @Test
    @Config(shadows = NoInternet.class)
    public void unblockedSwitcherWaitsAgainBeforeSwitching() throws Exception {
        // Rounds come every 10 s: pings at 0 s, offline rounds from 10 s on; blocked from 12 s to 38 s.
        int wakeup = WifiGSMSwitcher.WAKEUP_TIME;
        // WAKEUP_TIME is static, so it is shortened for this test and restored in the finally
        // block even when an assertion fails.
        WifiGSMSwitcher.WAKEUP_TIME = 15000;
        StringBuilder calls = new StringBuilder();
        // The listener appends every blockWiFi argument to calls, so an empty string at the end
        // means blockWiFi was never called.
        WifiGSMSwitcher switcher = new WifiGSMSwitcher(context, new WifiGSMSwitcher.WifiGSMSwitcherListener() {
            @Override public void offlineMode() { }
            @Override public void blockWiFi(boolean blocked) { calls.append(blocked); }
        });
        long start = System.currentTimeMillis();
        try {
            while (switcher.offlineCount == 0) Thread.sleep(10);
            // Once the first offline round has counted, the count is raised to 4.
            switcher.offlineCount = 4;
            // Each sleep aims at an absolute time measured from start, so blocking covers 12–38 s
            // and the check falls at 43 s however long the earlier steps took.
            Thread.sleep(start + 12000 - System.currentTimeMillis());
            switcher.setSwitcherBlocked(true);
            Thread.sleep(start + 38000 - System.currentTimeMillis());
            switcher.setSwitcherBlocked(false);
            Thread.sleep(start + 43000 - System.currentTimeMillis());
            assertEquals("", calls.toString()); // no switch to GSM in the first round after unblocking
        } finally {
            switcher.close();
            WifiGSMSwitcher.WAKEUP_TIME = wakeup;
        }
    }

    /** A started service (hotspot mode, a ride begun minutesAgo) with its device server on port. */
    static DataService startService(int port, String lbxPort, int minutesAgo) {
        // Sends a start command with car, ride, hotspot SSID, device name and id, with the ride
        // start set minutesAgo before now (4 gives 240,000 ms earlier). An LBX address on loopback
        // is added only when lbxPort is given. Before returning, it asserts that a track and a
        // device server exist.
        DataService service = Robolectric.buildService(DataService.class).create().get();
        Intent start = new Intent().putExtra("command", "start").putExtra("mode", 0).putExtra("port", "" + port)
                .putExtra("startTimestamp", System.currentTimeMillis() - minutesAgo * 60000L)
                .putExtra("userCarId", "car").putExtra("userTrackId", "ride").putExtra("ssid", "lbx")
                .putExtra("deviceName", "phone").putExtra("deviceId", 1234);
        if (lbxPort != null) start.putExtra("lbxIp", "127.0.0.1").putExtra("lbxPort", lbxPort);
        service.onStartCommand(start, 0, 1);
        // the hotspot reports enabled
        service.wifiStateReceiver.onReceive(service, new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        assertNotNull(DataService.currentTrack);
        assertNotNull(service.udpServer);
        return service;
    }

    /**
     * Runs a single-value query on a new TrackDatabase and closes it even when the query throws;
     * used for counts and for reading gpsDistance.
     */
    static long count(String sql) {
        TrackDatabase db = new TrackDatabase(RuntimeEnvironment.getApplication());
        try {
            return DatabaseUtils.longForQuery(db.getReadableDatabase(), sql, null);
        } finally {
            db.close();
        }
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, idling the main looper before each sleep so
     * posted work can make the condition true; a last idle and check follow, and the test fails if
     * it is still false.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick an unused UDP port; the socket is closed on return
        // so the service or a logger can bind that number.
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }
}
