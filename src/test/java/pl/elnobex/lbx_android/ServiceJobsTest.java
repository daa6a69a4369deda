package pl.elnobex.lbx_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.util.function.BooleanSupplier;

import pl.elnobex.lbx_android.manager.DataService;
import pl.elnobex.lbx_android.model.LBData;
import pl.elnobex.lbx_android.model.LBTrack;
import stubs.LbxServerStandIn;
import stubs.WifiLoggerStandIn;
import unnamed.TrackDatabase;

/**
 * Device frames (LB-523 stand-in), the track database and the service's start / stop / LBX jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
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
        LBData data = LBData.decodeData(0, logger.liveFrame(21.5f, 21.5f, 21.0f));

        assertEquals(4321, data.deviceId);
        assertEquals(21.5f, data.temps[0], 0.01f);
        assertEquals(2, data.recordCount);
        assertEquals(300000, data.intervalMs);
        assertEquals(0x22, data.session[1]);

        LBTrack track = new LBTrack();
        track.trackNumber = 7;
        track.startTime = data.recordTimes[1];
        track.lengthMillis = track.startTime;
        TrackDatabase db = new TrackDatabase(context);
        db.saveData(track, data);
        assertEquals(2, DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT count(*) FROM data WHERE trackId = 7 AND deviceId = 4321", null));
        db.close();
    }

    @Test
    public void malformedFramesAreDropped() throws Exception {
        logger = new WifiLoggerStandIn(false, 4321, 1);
        byte[] frame = logger.liveFrame(21.5f);
        frame[frame.length - 1]++;
        assertNull(LBData.decodeData(0, frame));
        // an LB-523 frame where the settings expect an LB-533
        assertNull(LBData.decodeData(1, logger.liveFrame(21.5f)));
    }

    @Test
    public void startListensStoresAndStopClosesTrack() throws Exception {
        int port = freePort();
        startService(port, null);
        logger = new WifiLoggerStandIn(false, 4321, port).start();

        logger.sendLive(21.5f, 21.5f, 21.0f);
        LBTrack track = DataService.currentTrack;
        waitFor(() -> count("SELECT count(*) FROM data WHERE trackId = " + track.trackNumber) > 0);
        waitFor(() -> logger.sleeping);

        service.onStartCommand(new Intent().putExtra("command", "stop"), 0, 2);
        assertNull(DataService.currentTrack);
        assertEquals(0, count("SELECT count(*) FROM track WHERE id = " + track.trackNumber + " AND timestampEnd == timestampStart"));
        assertEquals(1, count("SELECT count(*) FROM track WHERE id = " + track.trackNumber));
    }

    @Test
    public void runningRideIsSentToLbxServer() throws Exception {
        lbx = new LbxServerStandIn(freePort());
        startService(freePort(), "" + lbx.port());
        int trackId = DataService.currentTrack.trackNumber;

        waitFor(() -> !lbx.replies.isEmpty());
        byte[] meta = lbx.replies.get(0);
        assertEquals((byte) 0x81, meta[1]);
        assertEquals(trackId, LBData.readInt32(meta, 52));
        assertTrue(!lbx.dataFrames.isEmpty());
    }

    private void startService(int port, String lbxPort) {
        service = Robolectric.buildService(DataService.class).create().get();
        Intent start = new Intent().putExtra("command", "start").putExtra("mode", 0).putExtra("port", "" + port)
                .putExtra("startTimestamp", System.currentTimeMillis() - 4 * 60000L)
                .putExtra("userCarId", "car").putExtra("userTrackId", "ride").putExtra("ssid", "lbx")
                .putExtra("deviceName", "phone").putExtra("deviceId", 1234);
        if (lbxPort != null) start.putExtra("lbxIp", "127.0.0.1").putExtra("lbxPort", lbxPort);
        service.onStartCommand(start, 0, 1);
        // the hotspot reports enabled
        service.wifiStateReceiver.onReceive(service, new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        assertNotNull(DataService.currentTrack);
        assertNotNull(service.registration);
    }

    private long count(String sql) {
        TrackDatabase db = new TrackDatabase(context);
        try {
            return DatabaseUtils.longForQuery(db.getReadableDatabase(), sql, null);
        } finally {
            db.close();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }
}
