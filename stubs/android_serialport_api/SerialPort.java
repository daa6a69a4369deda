// Stand-in for android-serialport-api's SerialPort (native libserial_port opens a tty). This one
// opens the device path as a plain file under the directory named by the system property
// "serialport.root" (default: the path as given): reads come from that file and writes are appended
// to it, so a test can feed a scanner code by writing the file.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws IOException {
        File file = new File(System.getProperty("serialport.root", ""), device.getPath());
        mFileOutputStream = new FileOutputStream(file, true);
        mFileInputStream = new FileInputStream(file);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException e) {
        }
    }
}
