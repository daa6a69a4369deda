package unnamed;

/**
 * Receives what a SerialPort2 reads.
 */
public interface ReadCallback {
    void onRead(byte[] bytes, int length);
}
