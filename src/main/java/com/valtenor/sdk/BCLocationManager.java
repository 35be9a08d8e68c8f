package com.valtenor.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

final class BCLocationManager {
    /**
     * Static, so every instance shares the last LocationManager fetched.
     */
    static LocationManager locationManager;
    LocationUpdateListener locationCallback;
    LocationListener locationListener =
            new LocationListener() {
                @Override
                public final void onLocationChanged(Location location) {
                    // Throws if locationCallback was never set before a location update arrives.
                    locationCallback.onLocationChanged(location);
                }

                @Override
                public final void onStatusChanged(String provider, int status, Bundle extras) {}

                @Override
                public final void onProviderEnabled(String provider) {}

                @Override
                public final void onProviderDisabled(String provider) {}
            };

    /**
     * Authorization to use the device's location.
     */
    public enum BCAuthorizationStatus {

        /** If the user has authorized your application to use location services. */
        AUTHORIZED,

        /** If the user has not yet chosen whether your application can use location services. */
        NOT_DETERMINED
    }

    public BCLocationManager() {
        // When no service context exists yet, the shared locationManager is left as it was,
        // possibly null.
        if (ValteNorSDKService.getServiceContext() != null)
            BCLocationManager.locationManager = (LocationManager) ValteNorSDKService.getServiceContext().getSystemService(
                    Context.LOCATION_SERVICE);
    }
}
