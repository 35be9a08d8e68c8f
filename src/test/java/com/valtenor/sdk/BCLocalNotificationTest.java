/*
 * Checks that BCLocalNotificationManager posts a scheduled notification once an advertised beacon
 * matches its site and category, then drops it from the schedule. The test logs in, loads the
 * first team's categories, schedules one notification per category for site S1, brings
 * BCMicroLocationManager to the foreground and advertises a beacon until a notification appears.
 * The @After hook sends the manager back to the background, and runs even when the test fails.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A local notification for a site and a category, posted once a beacon of it is in range. */
@RunWith(RobolectricTestRunner.class)
public class BCLocalNotificationTest {
    private final Answers answers = new Answers();

    @After
    public void backToTheBackground() {
        BCMicroLocationManager.getInstance().didEnterBackground();
    }

    /**
     * Builds a notification that fires in one site for one category; its title is the category
     * name plus " nearby", which the assertion reads back, and its content intent targets screen.
     */
    private BCLocalNotification notification(int id, BCSite site, BCCategory category, ComponentName screen) {
        BCLocalNotification notification = new BCLocalNotification(id);
        notification.setFireInSite(site);
        notification.setFireInCategories(Collections.singletonList(category));
        notification.setAlertContentTitle(category.getName() + " nearby");
        notification.setContentIntent(new Intent().setComponent(screen));
        return notification;
    }

    @Test
    public void postsOnceWhenABeaconOfItsCategoryIsInRange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the SDK starts, so any permission check on the scan path finds them
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ComponentName screen = new ComponentName(app, Activity.class);
        // The content intent names this activity, so it is registered for the package manager to
        // resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        BeaconHost host = BeaconHost.startSdk();

        // The caller's categories come from the person's team; the site is named by its id.
        ValteNorSDK.setCredentialsWithUserName(BeaconHost.USER, BeaconHost.PASSWORD);
        BCAccountManager.getInstance().verifyCredentials(answers.as(IBCAccountManagerCallback.class));
        answers.<BCPerson>await("onDidLogInPerson").getTeams(false, answers.as(IBCPersonOperationCallback.class));
        BCTeam team = answers.<List<BCTeam>>await("onDidLoadTeams").get(0);
        team.getCategories(false, answers.as(IBCTeamOperationCallback.class));
        List<BCCategory> categories = answers.await("onDidLoadCategories");
        BCSite hall = new BCSite();
        hall.setSiteID("S1");

        BCLocalNotificationManager manager = BCLocalNotificationManager.getInstance();
        BCLocalNotification gold = notification(1, hall, categories.get(0), screen);
        BCLocalNotification silver = notification(2, hall, categories.get(1), screen);
        manager.scheduleLocalNotification(gold);
        manager.scheduleLocalNotification(silver);
        BCMicroLocationManager.getInstance().didEnterForeground();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The stand-in's beacon B1 (major 1, minor 7) in site S1, category Gold.
        host.advertiseUntil(BeaconHost.advert(BeaconHost.UUID, 1, 7), -60, () -> shadowOf(notifications).size() > 0, 20000);
        // Notification id 1 is gold's id, so the posted one belongs to the first category.
        assertEquals("Gold nearby", shadowOf(notifications).getNotification(1).extras.getString("android.title"));
        // Only silver is still scheduled: gold was removed once posted, and silver's category did
        // not match the beacon.
        assertEquals(Collections.singletonList(silver), manager.getScheduledLocalNotifications());
    }
}
