/*
 * Guava Predicate that keeps the BCBeacons whose proximity equals, by equals, the proximity passed
 * at construction.
 */
package com.valtenor.sdk;

import com.google.common.base.Predicate;

final class ProximityPredicate implements Predicate {

    private final BCBeacon.BCProximity proximity;

    ProximityPredicate(BCBeacon.BCProximity proximity) {
        this.proximity = proximity;
    }

    @Override
    public final boolean apply(Object obj) {
        BCBeacon beacon = (BCBeacon) obj;
        return beacon.getProximity().equals(this.proximity);
    }
}
