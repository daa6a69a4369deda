/*
 * Passes each location fix from LocationManager to DataService's static handler for the given
 * service.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import pl.elnobex.lbx_android.manager.DataService;

/**
 * LocationManager updates, used when Play services are not available.
 */
public final class GpsLocationListener implements LocationListener {
    public final DataService service;

    public GpsLocationListener(DataService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        DataService.onLocationChanged(service, location);
    }

    /**
     * Status and provider changes are ignored; only fixes are forwarded.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
