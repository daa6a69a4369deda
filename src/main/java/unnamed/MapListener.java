/*
 * Finds the route point nearest a map tap and shows that point's readings. It compares the tap
 * with each track point's location by straight distance. For the nearest point it asks the
 * activity for the closest sample of each cached series. The dialog then shows the point's time,
 * its coordinates and those samples.
 */
package unnamed;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;

import pl.elnobex.lbx_android.R;
import pl.elnobex.lbx_android.activity.MapsActivity;
import pl.elnobex.lbx_android.dialog.GPSReportDialog;
import pl.elnobex.lbx_android.model.GPSMarker;
import pl.elnobex.lbx_android.model.LBSimpleData;

/**
 * A tap on the map shows the readings of the route point nearest the tap.
 */
public final class MapListener implements GoogleMap.OnMapClickListener {
    public final MapsActivity activity;

    public MapListener(MapsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMapClick(LatLng latLng) {
        GPSMarker nearest = null;
        // Starts at Float.MAX_VALUE so that the first point always becomes the nearest; ties keep
        // the earlier point.
        float nearestDistance = Float.MAX_VALUE;
        // distanceBetween writes the metre distance into slot 0, so one array is reused for every
        // point.
        float[] distance = new float[1];
        for (GPSMarker trackPoint : activity.trackPoints) {
            Location l = activity.locations.get(trackPoint.position);
            Location.distanceBetween(latLng.latitude, latLng.longitude, l.getLatitude(), l.getLongitude(), distance);
            if (distance[0] < nearestDistance) {
                nearestDistance = distance[0];
                nearest = trackPoint;
            }
        }
        // With no track points there is nothing to show and no dialog opens.
        if (nearest == null) {
            return;
        }

        ArrayList<LBSimpleData> samples = new ArrayList<>();
        for (int i = 0; i < activity.sampleCache.size(); i++) {
            // Series with no matching sample return null and are left out, so the list can be
            // shorter than the cache.
            LBSimpleData sample = activity.findNearestSample(activity.sampleCache.valueAt(i), nearest.position, nearest.timestamp);
            if (sample != null) {
                samples.add(sample);
            }
        }

        Location l = activity.locations.get(nearest.position);
        String message = activity.getString(R.string.gps_position, l.getLatitude(), l.getLongitude());
        new GPSReportDialog(null, activity.dateFormat.format(new Date(nearest.timestamp)), message, samples, "OK").show(activity.getFragmentManager(), "GPSReportDialog");
    }
}
