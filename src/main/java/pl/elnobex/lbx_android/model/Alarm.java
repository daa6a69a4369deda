/*
 * Plain holder pairing a device id and a track id with three alarm values.
 */
package pl.elnobex.lbx_android.model;

public class Alarm {
    public int deviceId;
    public int trackId;

    public int high;
    public int low;
    public int door;
}
