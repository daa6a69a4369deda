/*
 * Stand-in for an LB-523 / LB-533 Wi-Fi temperature logger (outside hardware). It binds UDP on
 * loopback, sends live frames to the app's device port built byte by byte as LBData.parse reads
 * them, and answers the app's time-sync (0x82), config (0x85), sleep (0x84) and page (0x89)
 * requests. For tests and tries only.
 */
package stubs;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WifiLoggerStandIn implements Closeable {
    public static final long BASE_2012 = 1325376000L;

    public final DatagramSocket socket;
    public final int appPort;
    public final boolean lb533;
    public final int serial;
    public byte[] session = {0x11, 0x22, 0x33, 0x44};

    // what the device reports in every live frame; 0x85 from the app overwrites it
    public int wakeSeconds = 300, step = 5, samp = 5;
    public int[] low = {-200, -200, -200, -200}, high = {200, 200, 200, 200}; // tenths of a degree
    public int[] door = {1, 1};
    public int inputsMask = 63;
    public int subType = 0; // LB-523: 0 thermometer, 1 thermo-hygrometer, 2 thermometer + door
    public int sensorFlags = 0; // LB-523 sub-type 2: bit 8 door open past its alarm time
    public long clockOffsetMs = 0;
    public int page = 100;
    /** Values each archive page logged (none: logging off, as a device that just started). */
    public float[] pageSamples = {};
    public boolean sleeping;

    /** Every frame the app sent to this logger, in order. */
    public final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    private Thread thread;

    public WifiLoggerStandIn(boolean lb533, int serial, int appPort) throws Exception {
        this.lb533 = lb533;
        this.serial = serial;
        this.appPort = appPort;
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(200);
    }

    /** Answers the app's commands on a background thread until closed. */
    public WifiLoggerStandIn start() {
        thread = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (!socket.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                    byte[] frame = java.util.Arrays.copyOf(buf, p.getLength());
                    received.add(frame);
                    answer(frame);
                } catch (SocketTimeoutException ignored) {
                } catch (Exception e) {
                    return;
                }
            }
        }, "WifiLoggerStandIn");
        thread.start();
        return this;
    }

    private void answer(byte[] f) throws Exception {
        switch (f[1] & 0xff) {
            case 0x82: // time sync: seconds since 2012, LE32
                long dev = (f[26] & 0xffL) | (f[27] & 0xffL) << 8 | (f[28] & 0xffL) << 16 | (f[29] & 0xffL) << 24;
                clockOffsetMs = (dev + BASE_2012) * 1000 - System.currentTimeMillis();
                break;
            case 0x85: // wake interval or configuration block
                if (f[26] == 0x00) {
                    wakeSeconds = le16(f, 28);
                } else if (f[26] == 0x06) {
                    step = f[28] & 0xff;
                    samp = f[29] & 0xff;
                    for (int i = 0; i < 4; i++) {
                        low[i] = (short) le16(f, 30 + 4 * i);
                        high[i] = (short) le16(f, 32 + 4 * i);
                    }
                    door[0] = le16(f, 48);
                    door[1] = le16(f, 52);
                    inputsMask = f[67] & 0xff;
                } else {
                    step = f[29] & 0xff;
                    samp = f[30] & 0xff;
                    low[0] = (short) le16(f, 31);
                    high[0] = (short) le16(f, 33);
                    if (f[26 + 1] == 0x0B) door[0] = le16(f, 37);
                }
                break;
            case 0x84:
                sleeping = true;
                break;
            case 0x89: // pages: one archive frame per page, the last one flagged
                int first = le16(f, 26), count = le16(f, 28);
                for (int i = 0; i < count; i++) {
                    send(archiveFrame(first + i, i == count - 1, pageSamples));
                    if (i % 32 == 31) Thread.sleep(5);
                }
                break;
        }
    }

    /** Sends one live frame with the current value and the given logged samples (newest first). */
    public void sendLive(float temp, float... samples) throws Exception {
        sleeping = false;
        send(liveFrame(temp, samples));
    }

    public void send(byte[] frame) throws Exception {
        socket.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), appPort));
    }

    public byte[] liveFrame(float temp, float... samples) {
        long now = System.currentTimeMillis() + clockOffsetMs;
        int t = Math.round(temp * 10);
        Bytes b = new Bytes();
        if (!lb533) {
            b.le16(subType == 1 ? 1 : subType == 2 ? 0x8000 : 0); // flags
            b.le16(sensorFlags);                // sensor flags
            b.le16(0);                          // unused
            b.le16(t);                          // temperature, tenths
            b.le16(0);                          // second value (sub-type 2)
            b.le16(365);                        // battery, hundredths of V
            b.le16(wakeSeconds);
            b.le16(0);
            b.le16(0);                          // alarm bit word
            b.u8(step).u8(samp);
            b.le16(low[0]).le16(high[0]);
            b.le16(0).le16(door[0]).le16(0).le16(0); // 8-byte block, door alarm time at +2
            b.le32(now / 1000 - BASE_2012);     // device clock
            b.le16(0).le16(0);                  // LCD values
            b.le16(0).le16(0).le16(0);          // LCD limits
            b.u8(0).u8(0);                      // levels
        } else {
            b.le16(0).le16(0).le16(0);          // flags, sensor flags, RH flags
            b.le16(0x1111).le16(0x00CC);        // ID words
            b.le16(0).le16(0);                  // alarm word, unused
            for (int i = 0; i < 4; i++) b.le16(i == 0 ? t : 0);
            b.le16(0).le16(0);                  // door inputs
            b.le16(0).le16(0);                  // unused
            b.le16(365).le16(wakeSeconds).le16(0).le16(0);
            b.u8(step).u8(samp);
            for (int i = 0; i < 4; i++) b.le16(low[i]).le16(high[i]);
            for (int i = 0; i < 4; i++) b.le16(0).le16(i < 2 ? door[i] : 0);
            b.le16(0).le16(0);
            b.u8(0xFF).u8(inputsMask);
            b.le32(now / 1000 - BASE_2012);
            b.le16(0).le16(0).le16(0).le16(0).le16(0).u8(0).u8(0);
        }
        if (samples.length > 0) {
            long minutes = now / 60000 - BASE_2012 / 60;
            b.le16((int) minutes).u8((int) (minutes >> 16)).u8(samples.length);
            int per = lb533 ? Integer.bitCount(inputsMask & 63) : 1;
            for (float s : samples) {
                for (int k = 0; k < per; k++) b.le16(Math.round(s * 10));
                if (!lb533 && subType != 0) b.le16(0);
            }
        }
        return frame(0x80, page, b.toArray());
    }

    /** One page of the logger's archive with the given samples, page p logged from (page + 2 - p) steps ago. */
    public byte[] archiveFrame(int pageNo, boolean last, float... samples) {
        long start = (System.currentTimeMillis() + clockOffsetMs) / 60000 - BASE_2012 / 60 - (long) (page + 2 - pageNo) * step;
        Bytes rec = new Bytes().u8(samples.length > 0 ? 0x80 : 0).u8(step).le16((int) start).u8((int) (start >> 16)).u8(samples.length);
        Bytes values = new Bytes();
        for (float s : samples) values.le16(Math.round(s * 10));
        int sum = 0;
        for (byte x : rec.toArray()) sum += x & 0xff;
        for (byte x : values.toArray()) sum += x & 0xff;
        // headerB: page number; record: flags (bit 7 logging), interval, start minute, count, sum
        Bytes b = new Bytes().le16(pageNo).raw(rec.toArray()).le16(sum).raw(values.toArray());
        return frame(0x89, last ? 1 : 0, b.toArray());
    }

    /** Header items as LBData.parse walks them, then the word before the body, body, checksum. */
    public byte[] frame(int cmd, int wordBeforeBody, byte[] body) {
        byte[] model = (lb533 ? "LB-533" : "LB-523").getBytes(Charset.forName("cp1250"));
        Bytes b = new Bytes();
        b.u8(0x01).u8(cmd).u8(0).u8(0);         // id, command, length (set below)
        b.u8(0x0F).u8(model.length + 1).u8(0x05).raw(model);
        b.u8(0x06).u8(4).raw(session);
        b.u8(0x0D).u8(8).u8(0x01).u8(serial >> 8).u8(serial).u8(0).u8(0).u8(0).u8(0).u8(0);
        b.u8(0x0C).u8(8);                      // data item: 8 bytes kept raw
        for (int i = 0; i < 8; i++) b.u8(0);
        b.u8(0x0E).u8(1).u8(0);                // comment item, one byte
        b.u8(0x10).le16(wordBeforeBody);
        b.raw(body);
        b.u8(0);                               // checksum
        byte[] f = b.toArray();
        f[2] = (byte) (f.length >> 8);
        f[3] = (byte) f.length;
        f[f.length - 1] = checksum(f);
        return f;
    }

    public static byte checksum(byte[] f) {
        byte sum = 0;
        for (int i = 0; i < f.length - 1; i++) sum += f[i];
        return (byte) -sum;
    }

    static int le16(byte[] f, int i) {
        return (f[i] & 0xff) | (f[i + 1] & 0xff) << 8;
    }

    @Override
    public void close() {
        socket.close();
    }

    /** Little byte builder. */
    public static class Bytes {
        private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        public Bytes u8(int v) {
            out.write(v & 0xff);
            return this;
        }

        public Bytes le16(int v) {
            return u8(v).u8(v >> 8);
        }

        public Bytes le32(long v) {
            return le16((int) v).le16((int) (v >> 16));
        }

        public Bytes be16(int v) {
            return u8(v >> 8).u8(v);
        }

        public Bytes be32(long v) {
            return be16((int) (v >> 16)).be16((int) v);
        }

        public Bytes raw(byte[] v) {
            out.write(v, 0, v.length);
            return this;
        }

        public byte[] toArray() {
            return out.toByteArray();
        }
    }
}
