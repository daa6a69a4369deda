/*
 * Stand-in for the remote LBX server (outside server). It listens on loopback at the app's lbxPort
 * setting, takes the app's data frames (81 07 ...), asks once for the metadata of the first track
 * (request 81) and ends each exchange with 84 (sleep), as the LBX protocol does. It keeps every
 * frame it received. For tests and tries only.
 */
package stubs;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LbxServerStandIn implements Closeable {
    public final DatagramSocket socket;
    /** Data frames (first byte 0x81) the app pushed. */
    public final List<byte[]> dataFrames = Collections.synchronizedList(new ArrayList<>());
    /** Replies (first byte 0x41) the app sent to this server's requests. */
    public final List<byte[]> replies = Collections.synchronizedList(new ArrayList<>());

    public LbxServerStandIn(int port) throws Exception {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(200);
        Thread thread = new Thread(this::serve, "LbxServerStandIn");
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                byte[] f = Arrays.copyOf(buf, p.getLength());
                if ((f[0] & 0xff) == 0x81) {
                    dataFrames.add(f);
                    byte[] session = session(f);
                    // metadata of the first track with id >= 0, from 0 to now
                    send(request(0x81, session, new WifiLoggerStandIn.Bytes().be32(0).be32(0).be32(0).toArray()), p.getSocketAddress());
                } else if ((f[0] & 0xff) == 0x41) {
                    replies.add(f);
                    send(request(0x84, session(f), new byte[0]), p.getSocketAddress());
                }
            } catch (SocketTimeoutException ignored) {
            } catch (Exception e) {
                return;
            }
        }
    }

    /** The 4 bytes after the first 06 04 pair. */
    public static byte[] session(byte[] f) {
        for (int i = 0; i < f.length - 6; i++) {
            if (f[i] == 0x06 && f[i + 1] == 0x04) return Arrays.copyOfRange(f, i + 2, i + 6);
        }
        return new byte[4];
    }

    /** [41][code][length BE][06 04 session][parameters][checksum] */
    public static byte[] request(int code, byte[] session, byte[] params) {
        byte[] f = new WifiLoggerStandIn.Bytes().u8(0x41).u8(code).be16(0).u8(0x06).u8(0x04).raw(session).raw(params).u8(0).toArray();
        f[2] = (byte) (f.length >> 8);
        f[3] = (byte) f.length;
        f[f.length - 1] = WifiLoggerStandIn.checksum(f);
        return f;
    }

    private void send(byte[] f, SocketAddress to) throws Exception {
        socket.send(new DatagramPacket(f, f.length, to));
    }

    @Override
    public void close() {
        socket.close();
    }
}
