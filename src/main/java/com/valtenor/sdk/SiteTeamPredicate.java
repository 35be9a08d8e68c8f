/*
 * Guava predicate that keeps sites whose team id equals the given one. A site with no team id
 * never matches.
 */
package com.valtenor.sdk;

import com.google.common.base.Predicate;

final class SiteTeamPredicate implements Predicate {
    private final String teamId;

    SiteTeamPredicate(String teamId) {
        this.teamId = teamId;
    }

    @Override
    public final boolean apply(Object obj) {
        BCSite site = (BCSite) obj;
        if (site.getTeamID() == null) {
            return false;
        }
        return site.getTeamID().equals(this.teamId);
    }
}
