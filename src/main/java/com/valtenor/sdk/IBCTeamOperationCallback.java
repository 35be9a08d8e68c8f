/*
 * Callbacks for operations within a team: creating or deleting apps, categories and sites, and
 * loading apps, beacon regions, beacons, categories, sites, invites and teammates. Failures arrive
 * through onDidFailWithError with a BCError.
 */
package com.valtenor.sdk;

import java.util.List;

public interface IBCTeamOperationCallback {
    void onDidCreateApp(BCApp app);

    void onDidCreateCategories(BCCategory category);

    void onDidCreateCategory(BCCategory category);

    void onDidCreateSite(BCSite site);

    void onDidDeleteApp();

    void onDidDeleteCategory();

    void onDidDeleteSite();

    void onDidFailWithError(BCError error);

    void onDidLoadApps(List<BCApp> apps);

    void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions);

    void onDidLoadBeacons(List<BCBeacon> beacons);

    void onDidLoadCategories(List<BCCategory> categories);

    void onDidLoadSites(List<BCSite> sites);

    void onDidLoadTeamInvites(List<BCTeamInvite> invites);

    void onDidLoadTeammates(List<BCPerson> teammates);
}
