/*
 * Guava Predicate matching BCSiteActivityMonitor entries whose site state is the one given at
 * construction, compared by reference with ==.
 */
package com.valtenor.sdk;

import com.google.common.base.Predicate;

final class SiteStatePredicate implements Predicate<BCSiteActivityMonitor> {

    private final BCSite.BCSiteState siteState;

    SiteStatePredicate(BCSite.BCSiteState siteState) {
        this.siteState = siteState;
    }

    @Override
    public final boolean apply(BCSiteActivityMonitor siteActivity) {
        return siteActivity.getSiteState() == this.siteState;
    }
}
