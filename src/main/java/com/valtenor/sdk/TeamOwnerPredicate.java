/*
 * Guava predicate that keeps teams whose owner's user name equals the given name. A team with no
 * owner is rejected.
 */
package com.valtenor.sdk;

import com.google.common.base.Predicate;

final class TeamOwnerPredicate implements Predicate {
    private final String ownerName;

    TeamOwnerPredicate(String ownerName) {
        this.ownerName = ownerName;
    }

    @Override
    public final boolean apply(Object obj) {
        BCTeam team = (BCTeam) obj;
        if (team.getOwner() == null) {
            return false;
        }
        return team.getOwner().getUserName().equals(this.ownerName);
    }
}
