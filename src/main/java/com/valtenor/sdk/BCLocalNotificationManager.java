/*
 * Keeps the app's scheduled local notifications and the background notifications registered per
 * context. At construction it takes the site manager from ServiceLocator and registers its
 * NotificationPoster with it as the listener. The poster reads the scheduled list and calls back
 * here to cancel each notification it posts. The background notifications live in a static map
 * from each Context to an (id, Notification) pair, apart from any instance.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.app.Notification;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A singleton that manages the scheduling, management and presentation of local notifications. */
public class BCLocalNotificationManager {
    private BCSiteManager siteManager;
    /**
     * Field initializers run before the constructor body, so the poster already exists when it is
     * handed to the site manager. Its constructor only stores this reference.
     */
    private NotificationPoster notificationPoster = new NotificationPoster(this);

    /**
     * Package-private so NotificationPoster can filter it directly. The synchronized wrapper makes
     * each single call atomic.
     */
    List<BCLocalNotification> scheduledNotifications =
            Collections.synchronizedList(new ArrayList<BCLocalNotification>());

    /** Access the shared instance. */
    public static BCLocalNotificationManager getInstance() {
        return InstanceHolder.instance;
    }

    public static BCLocalNotificationManager newInstance() {
        return new BCLocalNotificationManager();
    }

    //
    // Creation
    //

    private BCLocalNotificationManager() {
        // Construction depends on ServiceLocator already being able to supply a site manager.
        siteManager = ServiceLocator.InstanceHolder.instance.getSiteManager();

        siteManager.setNotificationListener(notificationPoster);
    }

    //
    // Actions
    //

    public void scheduleLocalNotification(BCLocalNotification localNotification) {
        // Mutates the caller's object. A notification with no fire-after time gets the moment it
        // was scheduled.
        if (localNotification.getFireAfter() == null) {
            localNotification.setFireAfter(new Date());
        }

        // No duplicate check, so scheduling the same notification twice leaves two entries.
        scheduledNotifications.add(localNotification);
    }

    public void cancelLocalNotification(BCLocalNotification localNotification) {
        if (scheduledNotifications.contains(localNotification)) {
            // List.remove drops only the first equal entry.
            scheduledNotifications.remove(localNotification);
        }
    }

    public void cancelAllLocalNotifications() {
        scheduledNotifications.clear();
    }

    public List<BCLocalNotification> getScheduledLocalNotifications() {
        // A snapshot copy, so callers can change it without touching the schedule.
        return new ArrayList<BCLocalNotification>(scheduledNotifications);
    }

    //
    // Background App Notifications
    //

    private static Map<Context, Map.Entry<Integer, Notification>> applicationNotifications;

    /**
     * Stays null until the first registerForBackgroundNotifications call creates the map.
     */
    public static Map<Context, Map.Entry<Integer, Notification>> getApplicationNotifications() {
        return applicationNotifications;
    }

    public static void registerForBackgroundNotifications(
            Context applicationContext, int notificationId, Notification notification) {

        if (applicationNotifications == null) applicationNotifications =
                new ConcurrentHashMap<Context, Map.Entry<Integer, Notification>>();

        AbstractMap.SimpleEntry<Integer, Notification> entry =
                new AbstractMap.SimpleEntry<Integer, Notification>(notificationId, notification);

        // One entry per context: registering the same context again replaces its id and
        // notification.
        applicationNotifications.put(applicationContext, entry);
    }

    public static void removeBackgroundNotification(Context context) {
        // Does nothing when nothing was ever registered.
        if (applicationNotifications != null) applicationNotifications.remove(context);
    }

    static final class InstanceHolder {
        /**
         * Built on the first getInstance call, because the holder class loads only then.
         */
        static final BCLocalNotificationManager instance = new BCLocalNotificationManager();
    }
}
