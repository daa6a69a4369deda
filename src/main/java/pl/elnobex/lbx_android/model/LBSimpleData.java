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

}
