package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HexFormat;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S5: a local notification for a site and a category, posted once a beacon of it is in range. */
@RunWith(RobolectricTestRunner.class)
public class BCLocalNotificationTest {
    // Flags, then Apple's iBeacon data: UUID 61687109-905F-4436-91F8-E602F514C96D, major 1,
    // minor 7 (the stand-in's beacon B1 in site S1, category Gold), power at 1 m C5 (-59).
    private static final byte[] CHEST = HexFormat.of().parseHex("0201061AFF4C00021561687109905F443691F8E602F514C96D00010007C5");

    private final Answers answers = new Answers();

    @After
    public void backToTheBackground() {
        BCMicroLocationManager.getInstance().didEnterBackground();
    }

    private BCLocalNotification notification(int id, BCSite site, BCCategory category, ComponentName screen) {
        BCLocalNotification notification = new BCLocalNotification(id);
        notification.setFireInSite(site);
        notification.setFireInCategories(Collections.singletonList(category));
        notification.setAlertContentTitle(category.getName() + " nearby");
        notification.setContentIntent(new Intent().setComponent(screen));
        return notification;
    }

    /** The device's Bluetooth stack: the advertisement goes to the scan running now, if any. */
    private static void advertise(BluetoothAdapter adapter) {
        try {
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, CHEST);
        } catch (IllegalStateException | NoSuchElementException | ConcurrentModificationException notScanningNow) {
            // between two scans
        }
    }

    @Test
    public void postsOnceWhenABeaconOfItsCategoryIsInRange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ComponentName screen = new ComponentName(app, Activity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        SdkHost.startSdk();
        // Bluetooth and location on, for the adapter and location service the SDK's scanner holds.
        BLEScanner scanner = ValteNorSDKService.getValteNorBLEScanner();
        BluetoothAdapter adapter = scanner.getBluetoothAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(scanner.locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // The caller's categories come from the person's team; the site is named by its id.
        ValteNorSDK.setCredentialsWithUserName(SdkHost.USER, SdkHost.PASSWORD);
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
        SdkHost.await(() -> {
            advertise(adapter);
            return shadowOf(notifications).size() > 0;
        });
        assertEquals("Gold nearby", shadowOf(notifications).getNotification(1).extras.getString("android.title"));
        assertEquals(Collections.singletonList(silver), manager.getScheduledLocalNotifications());
    }
}
