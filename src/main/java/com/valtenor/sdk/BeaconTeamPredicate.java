/*
 * Guava predicate that keeps beacons whose team id equals the given one. A beacon with no team id
 * is rejected, and any argument that is not a BCBeacon throws ClassCastException.
 */
package com.valtenor.sdk;

import com.google.common.base.Predicate;

final class BeaconTeamPredicate implements Predicate {
    private final String teamId;

    BeaconTeamPredicate(String teamId) {
        this.teamId = teamId;
    }

    @Override
    public final boolean apply(Object obj) {
        BCBeacon beacon = (BCBeacon) obj;
        if (beacon.getTeamID() == null) {
            return false;
        }
        return beacon.getTeamID().equals(this.teamId);
    }
}
