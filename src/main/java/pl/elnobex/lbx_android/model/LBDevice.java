/*
 * Public-field holder for a device, with integer type constants and a helper that strips the
 * millions from ids.
 */
package pl.elnobex.lbx_android.model;

public class LBDevice {
    public int deviceId;
    public String name;
    public boolean active = true;
    public int position;
    public int deviceType;
    public Alarm alarm;

    public int trackId;
    public int input;

    public String ipAddress;

    public static int TERMOMETER = 0;
    public static int TERMOHIGROMETER = 1;
    public static int TERMODOORMETER = 2;
    public static int TERMOMETER_LB533 = 3;
    public static int TERMOMETER533 = 4;
    public static int DOORMETER533 = 5;

    @Override
    public String toString(){
        return deviceId + " - " + name;
    }

    public static int getDeviceId(int id) {
        // Keeps only the last six digits of ids above 1000000, e.g. 3000042 gives 42; 1000000
        // itself is returned unchanged.
        if(id > 1000000) return id - (id/1000000)*1000000; else return id;
    }
}
