package unnamed;

/**
 * Shared state of the serial printer and scanner port.
 */
public final class PrinterBridge {
    /**
     * Bytes written to the scanner's serial port right after it is opened.
     */
    public static byte[] initData = new byte[0];

    public enum PrinterType { none, comPrinter }

    /**
     * The built-in serial printer's port: the serial device, or the USB serial device when
     * DeviceUtils.useUsb(), and its baud rate. These are the
     * shared port the scanner uses and the node useUsb() looks for.
     */
    public static SerialPortConnection serialPort = new SerialPortConnection();
    public static String serialDevice = "/dev/ttyS1";
    public static String usbDevice = "/dev/ttyUSB0";
    public static int baudRate = 9600;
    public static PrinterType printerType = PrinterType.none;

    /**
     * ESC v: asks the printer for its status byte.
     */
    public static byte[] queryCommand = {27, 'v'};
}
