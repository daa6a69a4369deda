/*
 * Receives location updates from Play services and passes the newest fix, together with the owning
 * service, to DataService.onLocationChanged.
 */
package unnamed;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import pl.elnobex.lbx_android.manager.DataService;

public class LocationUpdateCallback extends LocationCallback {
    public final DataService service;

    public LocationUpdateCallback(DataService dataService) {
        this.service = dataService;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // the newest location is the last one in the result
        int size = locationResult.getLocations().size();
        // An empty result passes null rather than indexing position -1.
        DataService.onLocationChanged(this.service, size == 0 ? null : locationResult.getLocations().get(size - 1));
    }
}
