package unnamed;

/**
 * Holds the open port of the HDX built-in printer, shared by its writers.
 */
public class UsbDeviceManager {
    public static final UsbDeviceManager instance = new UsbDeviceManager();

    public final SerialPortConnection session = new SerialPortConnection();
}
