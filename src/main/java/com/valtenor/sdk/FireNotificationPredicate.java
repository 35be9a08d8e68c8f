/*
 * Guava predicate that accepts a local notification when two conditions both hold. First, its
 * fire-in site is unset, or matches the given site by a non-empty site id or by a non-empty name.
 * Second, its fire-after date is unset or not later than the given date.
 */
package com.valtenor.sdk;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;

import java.util.Date;

final class FireNotificationPredicate implements Predicate {
    private final Date date;
    private final BCSite site;

    FireNotificationPredicate(BCSite site, Date date) {
        this.site = site;
        this.date = date;
    }

    @Override
    public final boolean apply(Object obj) {
        BCLocalNotification notification = (BCLocalNotification) obj;
        // && binds tighter than ||, so either an id match or a name match is enough. For example,
        // a notification whose site has a different id but the same name passes. A fire-after time
        // equal to the date also passes.
        if ((notification.getFireInSite() == null
                || !Strings.isNullOrEmpty(notification.getFireInSite().getSiteID()) && notification.getFireInSite().getSiteID().equals(this.site.getSiteID())
                || !Strings.isNullOrEmpty(notification.getFireInSite().getName()) && notification.getFireInSite().getName().equals(this.site.getName()))
                && (notification.getFireAfter() == null || notification.getFireAfter().getTime() <= this.date.getTime())) {
            return true;
        }
        return false;
    }
}
