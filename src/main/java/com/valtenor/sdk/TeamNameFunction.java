/*
 * Guava Function that maps each BCTeam to its name, for transforms over teams.
 */
package com.valtenor.sdk;

import com.google.common.base.Function;

final class TeamNameFunction implements Function {
    @Override
    public final Object apply(Object obj) {
        BCTeam team = (BCTeam) obj;
        return team.getName();
    }
}
