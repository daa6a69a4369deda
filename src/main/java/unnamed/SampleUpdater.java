package unnamed;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import pl.elnobex.lbx_android.activity.MapsActivity;
import pl.elnobex.lbx_android.model.GPSMarker;

/**
 * Adds one location to the route and the bounds on the main thread. A location with a matched
 * sample also gets a marker: red when a value is out of its range, orange on a sample error,
 * green otherwise.
 */
public final class SampleUpdater implements Runnable {
    public final MapsActivity.MapLoadTask task;
    public final boolean hasSample;
    public final boolean failure;
    public final boolean error;
    public final LatLng point;
    public final GPSMarker trackPoint;

    public SampleUpdater(MapsActivity.MapLoadTask task, boolean hasSample, boolean failure, boolean error, LatLng point, GPSMarker trackPoint) {
        this.task = task;
        this.hasSample = hasSample;
        this.failure = failure;
        this.error = error;
        this.point = point;
        this.trackPoint = trackPoint;
    }

    @Override
    public final void run() {
        MapsActivity activity = task.activity;
        task.polyline.add(point);
        task.boundsBuilder.include(point);

        if (hasSample) {
            float hue = failure ? BitmapDescriptorFactory.HUE_RED : (error ? BitmapDescriptorFactory.HUE_ORANGE : BitmapDescriptorFactory.HUE_GREEN);
            MarkerOptions marker = new MarkerOptions().position(point).icon(BitmapDescriptorFactory.defaultMarker(hue));
            activity.markerOptions.add(marker);
            activity.map.addMarker(marker);
        }
        activity.trackPoints.add(trackPoint);
    }
}
