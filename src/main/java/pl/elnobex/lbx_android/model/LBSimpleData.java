package pl.elnobex.lbx_android.model;

/**
 * One reading together with the alarm limits stored with it.
 */
public class LBSimpleData {
    public float temperature;
    public float door;

    public String name;

    public int step;
    public int number;

    public int deviceType;

    public float alarmTempLow;
    public float alarmTempHigh;
    public int alarmDoorTime;

    public long timestamp;

    /**
     * Above 0 when the sample was recorded with a device error; no column holds it, so it stays 0.
     */
    public int error;

}
