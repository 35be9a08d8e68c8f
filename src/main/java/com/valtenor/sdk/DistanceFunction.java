/*
 * Guava Function giving each BCSite's distance in meters, as Location.distanceTo reports it, to a
 * fixed Location; a site without a location maps to -1.
 */
package com.valtenor.sdk;

import android.location.Location;

import com.google.common.base.Function;

final class DistanceFunction implements Function {

    private final Location location;

    DistanceFunction(Location location) {
        this.location = location;
    }

    @Override
    public final Object apply(Object obj) {
        BCSite site = (BCSite) obj;
        return site.getLocation() != null ? Float.valueOf(site.getLocation().distanceTo(this.location)) : Float.valueOf(-1.0F);
    }
}
