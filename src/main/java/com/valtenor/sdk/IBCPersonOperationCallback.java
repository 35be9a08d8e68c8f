/*
 * Callbacks for team results: a team created, a team deleted, teams loaded, or an error.
 */
package com.valtenor.sdk;

import java.util.List;

public interface IBCPersonOperationCallback {
    void onDidCreateTeam(BCTeam team);

    void onDidDeleteTeam();

    void onDidFailWithError(BCError error);

    void onDidLoadTeams(List<BCTeam> teams);
}
