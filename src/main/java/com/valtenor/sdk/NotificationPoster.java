/*
 * Receives a site and its in-proximity beacons and decides whether to post one of the manager's
 * scheduled notifications. It keeps only those that FireNotificationPredicate accepts for the site
 * at the current time. It then takes the first whose fire categories share a name with a category
 * on a beacon whose proximity satisfies the notification's fire proximity. That notification is
 * shown through the system NotificationManager, with a back stack built from its content intent,
 * and then cancelled from the schedule.
 */
package com.valtenor.sdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.valtenor.sdk.BCBeacon.BCProximity;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

class NotificationPoster {
    /**
     * The shared manager, whose scheduled list is read here and whose cancel method is called
     * after a post.
     */
    final BCLocalNotificationManager manager;

    NotificationPoster(BCLocalNotificationManager manager) {
        this.manager = manager;
    }

    public void postNotification(BCSite site, List<BCBeacon> inProximityBeacons) {
        BCLocalNotification postedNotification = null;

        // An empty schedule, null or empty beacons, or a null site skip the search. Nothing is
        // posted then.
        if ((this.manager.scheduledNotifications.size() > 0)
                && (inProximityBeacons != null)
                && (inProximityBeacons.size() > 0) && (site != null)) {
            Iterable<BCLocalNotification> fireNotifications =
                    Iterables.filter(
                            manager.scheduledNotifications,
                            new FireNotificationPredicate(site, new Date()));
            // Copies the filter's result into an immutable list, so the loop works on a fixed
            // snapshot of the matches.
            List<BCLocalNotification> fireNotificationImmutableList =
                    new ImmutableList.Builder<BCLocalNotification>().addAll(fireNotifications).build();

            if (fireNotificationImmutableList.size() > 0) {
                Iterator<BCLocalNotification> fireNotificationIterator =
                        fireNotificationImmutableList.iterator();

                // The first notification with a matching category in range is posted
                notificationSearch:
                while (fireNotificationIterator.hasNext()) {
                    BCLocalNotification localNotification = fireNotificationIterator.next();

                    // Notifications without fire categories can never match.
                    if ((localNotification.getFireInCategories() != null)
                            && (localNotification.getFireInCategories().size() > 0)) {
                        Iterator<BCBeacon> beaconIterator =
                                inProximityBeacons.iterator();

                        while (beaconIterator.hasNext()) {
                            BCBeacon beacon = beaconIterator.next();

                            if ((beacon.getCategories() != null)
                                    && (beacon.getCategories().length > 0)) {
                                boolean proximityMatch = false;

                                // A notification's proximity is a maximum distance. UNKNOWN
                                // accepts any beacon, IMMEDIATE only immediate, NEAR immediate or
                                // near, and FAR any of the three known ones. For example, a NEAR
                                // notification with a FAR beacon leaves the match false, as does
                                // any value not listed.
                                switch (localNotification.getFireInProximity()) {
                                    case BC_PROXIMITY_UNKNOWN: {
                                        proximityMatch = true;

                                        break;
                                    }

                                    case BC_PROXIMITY_IMMEDIATE: {
                                        if (beacon.getProximity() == BCProximity.BC_PROXIMITY_IMMEDIATE)
                                            proximityMatch = true;

                                        break;
                                    }

                                    case BC_PROXIMITY_NEAR: {
                                        if ((beacon.getProximity() == BCProximity.BC_PROXIMITY_IMMEDIATE)
                                                || (beacon.getProximity() == BCProximity.BC_PROXIMITY_NEAR))
                                            proximityMatch = true;

                                        break;
                                    }

                                    case BC_PROXIMITY_FAR: {
                                        if ((beacon.getProximity() == BCProximity.BC_PROXIMITY_IMMEDIATE)
                                                || (beacon.getProximity() == BCProximity.BC_PROXIMITY_NEAR)
                                                || (beacon.getProximity() == BCProximity.BC_PROXIMITY_FAR))
                                            proximityMatch = true;

                                        break;
                                    }
                                }

                                if (proximityMatch) {
                                    BCCategory[] categories = beacon.getCategories();
                                    int catLength = categories.length;

                                    for (int i = 0; i < catLength; i++) {
                                        BCCategory category = categories[i];
                                        Iterator<BCCategory> fireCategoryIterator =
                                                localNotification.getFireInCategories().iterator();

                                        while (fireCategoryIterator.hasNext()) {
                                            BCCategory fireCategory = fireCategoryIterator.next();

                                            // Categories match by exact, case-sensitive name, not
                                            // by object equality.
                                            if (fireCategory.getName().equals(category.getName())) {
                                                postedNotification = localNotification;

                                                // The labeled break leaves all the loops at once, so
                                                // at most one notification is posted per call.
                                                break notificationSearch;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Without a service context a found match is not posted, and it stays scheduled.
        if ((postedNotification != null) && (ValteNorSDKService.getServiceContext() != null)) {
            TaskStackBuilder stackBuilder =
                    TaskStackBuilder.create(ValteNorSDKService.getServiceContext());

            // Builds the back stack from the parent activities declared for the content intent's
            // component, then adds the intent itself on top.
            stackBuilder.addParentStack(postedNotification.getContentIntent().getComponent());
            stackBuilder.addNextIntent(postedNotification.getContentIntent());

            // Request code 0 with FLAG_UPDATE_CURRENT reuses an equivalent existing PendingIntent
            // and replaces its extras.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ValteNorSDKService.getServiceContext())
                    .setContentTitle(postedNotification.getAlertContentTitle())
                    .setContentText(postedNotification.getAlertContentText())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            // With no icon set, the app's own icon is used. If the package lookup fails, iconId
            // stays 0.
            if (postedNotification.getAlertSmallIcon() == null) {
                int iconId = 0;

                try {
                    iconId =
                            ValteNorSDKService
                                    .getServiceContext()
                                    .getPackageManager()
                                    .getPackageInfo(ValteNorSDKService.getServiceContext().getPackageName(), 0)
                                    .applicationInfo
                                    .icon;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("BCLocalNotificationManager", e.toString());
                }

                mBuilder.setSmallIcon(iconId);
            } else {
                mBuilder.setSmallIcon(postedNotification.getAlertSmallIcon());
            }

            // With no sound set, the device's default notification ringtone is used.
            if (postedNotification.getAlertSound() == null) {
                mBuilder.setSound(
                        RingtoneManager.getActualDefaultRingtoneUri(
                                ValteNorSDKService.getServiceContext(), RingtoneManager.TYPE_NOTIFICATION));
            } else {
                mBuilder.setSound(postedNotification.getAlertSound());
            }

            NotificationManager mNotificationManager =
                    (NotificationManager)
                            ValteNorSDKService.getServiceContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Posting under the notification's own ID replaces any notification already shown with
            // that ID.
            mNotificationManager.notify(postedNotification.getID(), mBuilder.build());
            // Removed after posting, so the same scheduled notification does not fire again.
            manager.cancelLocalNotification(postedNotification);
        }
    }
}
