/*
 * Walks through the SDK as a library caller would use it: start with the app token, set the
 * account, verify it, then read the person's teams and the first team's apps, sites and
 * categories, printing each. Every asynchronous call hands its answer to one Results object, and
 * the next step takes it from Results' queue, so the steps run in order on the test thread.
 * Finally it schedules a local notification for the first site and category and prints what the
 * notification manager holds.
 */
package example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valtenor.sdk.BCAccountManager;
import com.valtenor.sdk.BCApp;
import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCCategory;
import com.valtenor.sdk.BCError;
import com.valtenor.sdk.BCLocalNotification;
import com.valtenor.sdk.BCLocalNotificationManager;
import com.valtenor.sdk.BCPerson;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.BCTeam;
import com.valtenor.sdk.BCTeamInvite;
import com.valtenor.sdk.BeaconHost;
import com.valtenor.sdk.IBCAccountManagerCallback;
import com.valtenor.sdk.IBCPersonOperationCallback;
import com.valtenor.sdk.IBCTeamOperationCallback;
import com.valtenor.sdk.ValteNorSDK;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One short example of the ValteNor SDK used as a library by a caller (the app is its other
 * caller), with Robolectric as its Android host and the vendor-API stand-in serving
 * stubs/vendor-example.json (BeaconHost plays Android and the vendor's servers). Run it with
 * {@code mvn -B test-compile exec:exec@sdk-example}.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        // Serves stubs/vendor-example.json, whose account the token and credentials below match.
        BeaconHost host = new BeaconHost(BeaconHost.exampleData());
        Context context = RuntimeEnvironment.getApplication();
        Results results = new Results();

        // Start the SDK with the app's token (Android runs its service), then give it the account.
        ValteNorSDK.startPurringWithAppToken(context, "example-app-token");
        host.runStartedService();
        // Set after the service runs; the verify call below uses them.
        ValteNorSDK.setCredentialsWithUserName("ann", "gold-key");

        BCAccountManager.getInstance().verifyCredentials(results);
        // Blocks up to 20 seconds for the login answer; an error or no answer throws instead.
        BCPerson person = results.next();
        System.out.println("logged in: " + person.getName() + " (" + person.getUserName() + ")");

        person.getTeams(true, results);
        List<BCTeam> teams = results.next();
        for (BCTeam team : teams) {
            System.out.println("team: " + team.getName() + " (" + team.getTeamID() + ")");
        }

        // The example needs at least one team, site and category; an empty list throws
        // IndexOutOfBoundsException here or below.
        BCTeam team = teams.get(0);
        team.getApps(true, results);
        // The type argument is given explicitly because Java can't infer T from an enhanced for
        // loop.
        for (BCApp app : results.<List<BCApp>>next()) {
            System.out.println("app: " + app.getName() + " (" + app.getPackageName() + ")");
        }
        team.getSites(true, results);
        List<BCSite> sites = results.next();
        for (BCSite site : sites) {
            System.out.println("site: " + site.getName() + " (" + site.getSiteID() + ")");
        }

        // A local notification, shown when a beacon of the team's first category is in range in
        // the first site.
        team.getCategories(true, results);
        List<BCCategory> categories = results.next();
        BCLocalNotification notification = new BCLocalNotification(1);
        notification.setFireInSite(sites.get(0));
        // subList(0, 1) keeps just the first category.
        notification.setFireInCategories(categories.subList(0, 1));
        notification.setAlertContentTitle(categories.get(0).getName() + " is near");
        notification.setContentIntent(new Intent(context, Activity.class));
        BCLocalNotificationManager.getInstance().scheduleLocalNotification(notification);
        // Reads back from the manager rather than from the local notification object, so the
        // output shows what was scheduled.
        for (BCLocalNotification scheduled : BCLocalNotificationManager.getInstance().getScheduledLocalNotifications()) {
            System.out.println("scheduled: \"" + scheduled.getAlertContentTitle() + "\" in " + scheduled.getFireInSite().getName()
                    + " from " + scheduled.getFireAfter());
        }
    }

    /** The caller's callbacks: each answer (or error) is queued for the next step to take. */
    static final class Results implements IBCAccountManagerCallback, IBCPersonOperationCallback, IBCTeamOperationCallback {
        /**
         * Unbounded and thread-safe, so SDK threads can add answers while the test thread waits in
         * next.
         */
        private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

        @SuppressWarnings("unchecked")
        <T> T next() throws InterruptedException {
            // poll returns null when 20 seconds pass with no answer.
            Object answer = answers.poll(20, TimeUnit.SECONDS);
            // A timeout and a BCError both end the example with an IllegalStateException carrying
            // the reason.
            if (answer == null || answer instanceof BCError) {
                throw new IllegalStateException(answer == null ? "no answer" : ((BCError) answer).getMessage());
            }
            // Unchecked cast: a caller asking for the wrong type gets a ClassCastException where
            // the value is used.
            return (T) answer;
        }

        public void onDidFailWithError(BCError error) { answers.add(error); }
        public void onDidLogInPerson(BCPerson person) { answers.add(person); }
        /**
         * Callbacks for operations the example never starts add nothing, so they can't leave stray
         * answers for next.
         */
        public void onDidLogOff() { }
        public void onDidLoadTeams(List<BCTeam> teams) { answers.add(teams); }
        public void onDidCreateTeam(BCTeam team) { }
        public void onDidDeleteTeam() { }
        public void onDidLoadApps(List<BCApp> apps) { answers.add(apps); }
        public void onDidLoadSites(List<BCSite> sites) { answers.add(sites); }
        public void onDidLoadCategories(List<BCCategory> categories) { answers.add(categories); }
        public void onDidLoadBeacons(List<BCBeacon> beacons) { answers.add(beacons); }
        @SuppressWarnings("rawtypes") // BCBeaconRegion is not public
        public void onDidLoadBeaconRegions(List beaconRegions) { answers.add(beaconRegions); }
        public void onDidLoadTeamInvites(List<BCTeamInvite> invites) { answers.add(invites); }
        public void onDidLoadTeammates(List<BCPerson> teammates) { answers.add(teammates); }
        public void onDidCreateApp(BCApp app) { }
        public void onDidCreateCategories(BCCategory category) { }
        public void onDidCreateCategory(BCCategory category) { }
        public void onDidCreateSite(BCSite site) { }
        public void onDidDeleteApp() { }
        public void onDidDeleteCategory() { }
        public void onDidDeleteSite() { }
    }
}
