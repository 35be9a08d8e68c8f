/*
 * Guava predicate that keeps sites whose location lies within the radius of the given point. Sites
 * without a location are rejected.
 */
package com.valtenor.sdk;

import android.location.Location;

import com.google.common.base.Predicate;

final class LocationDistancePredicate implements Predicate {
    private final Location location;
    private final double radius;

    LocationDistancePredicate(Location location, double radius) {
        this.location = location;
        this.radius = radius;
    }

    @Override
    public final boolean apply(Object obj) {
        boolean inRange = true;
        BCSite site = (BCSite) obj;
        if (site.getLocation() == null) {
            return false;
        }
        // Location.distanceTo returns metres, so the radius is in metres. A site exactly at the
        // radius is kept.
        if (site.getLocation().distanceTo(this.location) > this.radius) {
            inRange = false;
        }
        return inRange;
    }
}
