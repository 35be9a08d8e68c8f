/*
 * Guava Predicate matching BCBeacons whose site ID equals the given one; a beacon without a site
 * ID never matches.
 */
package com.valtenor.sdk;

import com.google.common.base.Predicate;

final class SiteIdPredicate implements Predicate {

    private final String siteId;

    SiteIdPredicate(String siteId) {
        this.siteId = siteId;
    }

    @Override
    public final boolean apply(Object obj) {
        BCBeacon beacon = (BCBeacon) obj;
        return beacon.getSiteID() == null ? false : beacon.getSiteID().equals(this.siteId);
    }
}
