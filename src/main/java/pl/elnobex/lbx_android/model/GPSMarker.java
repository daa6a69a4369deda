/*
 * Plain holder for a timestamp, a position and a list of LBSimpleData samples.
 */
package pl.elnobex.lbx_android.model;

import java.util.ArrayList;

public class GPSMarker {
    public long timestamp;
    public int position;
    public ArrayList<LBSimpleData> simpleDataArrayList;
}
