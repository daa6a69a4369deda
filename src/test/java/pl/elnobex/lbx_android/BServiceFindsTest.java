/*
 * Drives model.DataService directly through onStartCommand, system broadcasts and its own
 * callbacks. The tests check track rows in the database, the wake lock, the foreground state and
 * the LBX client's connection broadcast. The count, freePort and waitFor helpers come from
 * ServiceJobsTest. tearDown stops any service or LBX client a test left, so no socket stays bound
 * into the next test.
 */
package pl.elnobex.lbx_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static pl.elnobex.lbx_android.ServiceJobsTest.count;
import static pl.elnobex.lbx_android.ServiceJobsTest.freePort;
import static pl.elnobex.lbx_android.ServiceJobsTest.waitFor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.shadows.ShadowPowerManager;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.elnobex.lbx_android.manager.DataDBHelper;
import pl.elnobex.lbx_android.manager.UDPLBXServer;
import pl.elnobex.lbx_android.model.DataService;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBTrack;
import stubs.WifiLoggerStandIn;
import unnamed.DeviceUtils;

/**
 * Version B's service (model.DataService), its LBX client (UDPLBXServer) and database helper.
 */
@RunWith(RobolectricTestRunner.class)
public class BServiceFindsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DataService service;
    private UDPLBXServer lbxClient;

    @After
    public void tearDown() {
        // The stop command ends the registration the test started before the next test runs.
        if (service != null) service.onStartCommand(new Intent().putExtra("command", "stop"), 0, 9);
        if (lbxClient != null) lbxClient.stopServer();
    }

    /**
     * Robolectric shadow that makes DeviceUtils.isWiFiTetheringEnabled report true for any
     * WifiManager.
     */
    @Implements(DeviceUtils.class)
    public static class HotspotOn {
        @Implementation
        public static boolean isWiFiTetheringEnabled(android.net.wifi.WifiManager wifiManager) {
            return true;
        }
    }

    @Test
    @Config(shadows = HotspotOn.class)
    public void hotspotAlreadyOnStartsOneRegistration() throws Exception {
        long tracks = count("SELECT count(*) FROM track");
        service = start(freePort()); // the hotspot is on: the registration starts at once
        // Captured right after the start, so the lock checked after the stop is the one this
        // registration took.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        apEnabled(); // then the hotspot's enabled broadcast comes
        assertEquals(tracks + 1, count("SELECT count(*) FROM track"));

        service.onStartCommand(new Intent().putExtra("command", "stop"), 0, 2);
        assertFalse(lock.isHeld());
    }

    @Test
    public void trackOfRegistrationWhoseServerFailsIsDeleted() throws Exception {
        long tracks = count("SELECT count(*) FROM track");
        // Binding port 0 gets any free port. Keeping that socket open makes the service's device
        // server fail on the same port.
        try (DatagramSocket busy = new DatagramSocket(0)) { // the device port is taken
            service = start(busy.getLocalPort());
            apEnabled();
            // Passes once the track count is back where it started, meaning the failed
            // registration's row was removed. The socket stays held until then.
            waitFor(() -> count("SELECT count(*) FROM track") == tracks);
        }
    }

    @Test
    public void lbxResetKeepsTheServiceInForeground() throws Exception {
        // An LBX connection error must not take the service out of the foreground while the
        // registration restarts.
        service = start(freePort());
        apEnabled();
        service.onLBXConnectionError();
        // Thirty seconds of main-looper time let the delayed restart run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the registration starts again
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void workQueuedBeforeTheRegistrationStopsRunsAfterIt() throws Exception {
        service = Robolectric.buildService(DataService.class).create().get();
        DataDBHelper db = new DataDBHelper(context);
        LBTrack track = db.addTrack("car", "ride", "lbx", System.currentTimeMillis(), -20, 20, 1, 0, 255);
        db.close();
        // The track's change count before the write is the baseline for both checks below.
        int changes = track.changes;
        LBData data;
        try (WifiLoggerStandIn logger = new WifiLoggerStandIn(false, 4321, 1)) {
            // A live frame for a 21.5 reading from the logger object, decoded into the LBData the
            // task writes.
            data = LBData.decodeData(0, logger.liveFrame(21.5f));
        }
        // The task keeps its own lbTrack, so it can still write after the static DataService.track
        // is cleared.
        DataService.TaskAddDataToDB task = service.new TaskAddDataToDB();
        task.lbTrack = track;
        DataService.track = null; // the registration stopped while the write was queued
        // get blocks until the task's background work ends, failing the test if this takes more
        // than ten seconds.
        task.execute(data).get(10, TimeUnit.SECONDS);
        // Idling the main looper runs any main-thread work the task posted before the counts are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(changes + 1, track.changes);
        assertEquals(changes + 1, count("SELECT changes FROM track WHERE id = " + track.trackNumber));
        // Must not throw when no registration is running.
        service.dataArchiveReceiveEnded(data); // a logger's archive end, posted before the stop
    }

    @Test
    public void lbxCallsWithoutARunningLbxClientDoNotCrash() throws Exception {
        service = Robolectric.buildService(DataService.class).create().get();
        // Called with no LBX client ever created; the test passes if neither this call nor release
        // throws.
        service.offlineMode(); // the switcher goes offline, no LBX server configured
        // A client with a null address and port 0 is released right away.
        new UDPLBXServer(service, service, null, 0, "lbx", null, null, 1234, "phone").release();
    }

    @Test
    public void firstFrameGoesOutBeforeAnyData() throws Exception {
        service = Robolectric.buildService(DataService.class).create().get();
        AtomicBoolean connected = new AtomicBoolean();
        // The receiver records the first "event-data-trans" broadcast whose lbxConnected extra is
        // true. The extra defaults to false, so other broadcasts with that action are ignored.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getBooleanExtra("lbxConnected", false)) connected.set(true);
            }
        }, new IntentFilter("event-data-trans"), Context.RECEIVER_NOT_EXPORTED);
        // The client binds the LBX port itself, so on loopback its frame comes back to it.
        lbxClient = new UDPLBXServer(service, service, "127.0.0.1", freePort(), "lbx", null, null, 1234, "phone");
        // Passes once the client reports a connection; the loopback echo makes this possible
        // without any LBX server.
        waitFor(connected::get);
    }

    /** Version B's service told to start a registration in hotspot mode, its device server on port. */
    private static DataService start(int port) {
        DataService service = Robolectric.buildService(DataService.class).create().get();
        // The port travels as a String extra, so 40123 is sent as "40123", while deviceId is an
        // int.
        service.onStartCommand(new Intent().putExtra("command", "start").putExtra("mode", 0).putExtra("port", "" + port)
                .putExtra("userCarId", "car").putExtra("userTrackId", "ride").putExtra("ssid", "lbx")
                .putExtra("deviceName", "phone").putExtra("deviceId", 1234), 0, 1);
        return service;
    }

    private void apEnabled() {
        // Sends the hotspot state broadcast the service listens for. Idling the main looper
        // afterwards delivers it to the registered receivers before the caller goes on.
        context.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
