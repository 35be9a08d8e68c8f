/*
 * Tests BCPerson and BCTeam list loading and caching against the VendorApi from
 * BeaconHost.startSdk. logIn starts the SDK and returns the logged-in person, loadTeams calls
 * getTeams and waits for its callback, and sent counts how often an exact request line reached the
 * server. A second load of each list must come from the cache, leaving its request count at one; a
 * person holding one team with nothing loaded must survive a Parcel round trip.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.VendorApi;

/**
 * A logged-in person's teams, and one team's lists, fetched once and then cached; a
 * person and its team through a parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class BCTeamTest {
    /**
     * One Answers holds the results of every call in a test; await removes each result it returns,
     * so the same callback name can be awaited again after a second call.
     */
    private final Answers answers = new Answers();
    private VendorApi api;

    private List<BCTeam> loadTeams(BCPerson person) throws Exception {
        person.getTeams(true, answers.as(IBCPersonOperationCallback.class));
        return answers.await("onDidLoadTeams");
    }

    private BCPerson logIn() throws Exception {
        // api is set only here, so sent works only in tests that call logIn first.
        api = BeaconHost.startSdk().api;
        ValteNorSDK.setCredentialsWithUserName(BeaconHost.USER, BeaconHost.PASSWORD);
        BCAccountManager.getInstance().verifyCredentials(answers.as(IBCAccountManagerCallback.class));
        return answers.await("onDidLogInPerson");
    }

    private long sent(String request) {
        // Counts exact matches only, so "GET teams?page=1" is not confused with another page or a
        // team subpath.
        return api.requests.stream().filter(request::equals).count();
    }

    @Test
    public void freshPersonFetchesItsTeamsThenUsesTheCache() throws Exception {
        BCPerson person = logIn();

        List<BCTeam> teams = loadTeams(person);
        assertEquals(1, teams.size());
        assertEquals("Hall crew", teams.get(0).getName());
        // Equal lists, together with the single request counted below, show the second call was
        // served from the cache.
        assertEquals(teams, loadTeams(person));
        assertEquals(1, sent("GET teams?page=1"));
    }

    @Test
    public void teamListsComeFromTheTeamsPathsAndAreCached() throws Exception {
        BCTeam team = loadTeams(logIn()).get(0);
        IBCTeamOperationCallback callback = answers.as(IBCTeamOperationCallback.class);

        team.getApps(true, callback);
        assertEquals("Hall guide", answers.<List<BCApp>>await("onDidLoadApps").get(0).getName());
        team.getApps(true, callback);
        assertEquals(1, answers.<List<BCApp>>await("onDidLoadApps").size());
        assertEquals(1, sent("GET teams/T1/apps?page=1"));

        team.getTeammates(true, callback);
        assertEquals("bo", answers.<List<BCPerson>>await("onDidLoadTeammates").get(0).getUserName());
        team.getSites(true, callback);
        assertEquals(2, answers.<List<BCSite>>await("onDidLoadSites").size());
        team.getBeaconRegions(true, callback);
        assertEquals(1, (int) answers.<List<BCBeaconRegion>>await("onDidLoadBeaconRegions").get(0).getMajor());
        team.getCategories(true, callback);
        assertEquals("Silver", answers.<List<BCCategory>>await("onDidLoadCategories").get(1).getName());
        team.getBeacons(true, callback);
        assertEquals("B1", answers.<List<BCBeacon>>await("onDidLoadBeacons").get(0).getBeaconID());
        team.getTeamInvites(true, callback);
        assertEquals(1, answers.<List<BCTeamInvite>>await("onDidLoadTeamInvites").size());

        // Each list is asked for a second time; the counts below must still be one, so these
        // answers come from the cache as well.
        team.getCategories(true, callback);
        answers.await("onDidLoadCategories");
        team.getTeammates(true, callback);
        answers.await("onDidLoadTeammates");
        team.getBeaconRegions(true, callback);
        answers.await("onDidLoadBeaconRegions");
        team.getTeamInvites(true, callback);
        answers.await("onDidLoadTeamInvites");
        assertEquals(1, sent("GET teams/T1/categories?page=1"));
        assertEquals(1, sent("GET teams/T1/teammates?page=1"));
        assertEquals(1, sent("GET teams/T1/beaconregions?page=1"));
        assertEquals(1, sent("GET teams/T1/invites?page=1"));
    }

    @Test
    public void personHoldingATeamWithNothingLoadedSurvivesAParcel() {
        BCTeam team = new BCTeam();
        team.setTeamID("T1");
        team.setName("Hall crew");
        team.setCreatedAt(new Date(5000));
        BCPerson person = new BCPerson();
        person.setPersonID("P1");
        // The team is cached with no apps or other lists loaded, which is the case the parcel must
        // carry.
        person.cacheTeam(team);

        Parcel parcel = Parcel.obtain();
        person.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start of what was just written.
        parcel.setDataPosition(0);
        BCTeam back = BCPerson.CREATOR.createFromParcel(parcel).getCachedTeamWithTeamID("T1");
        assertEquals("Hall crew", back.getName());
        assertEquals(new Date(5000), back.getCreatedAt());
        // Nothing was loaded before parcelling, and the unpacked team still reports its apps cache
        // as expired.
        assertTrue(back.hasAppsCacheExpired());
    }
}
