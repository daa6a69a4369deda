package unnamed;

/**
 * Receives what a SerialPortConnection reads.
 */
public interface ReadCallback {
    void onRead(byte[] bytes, int length);
}
