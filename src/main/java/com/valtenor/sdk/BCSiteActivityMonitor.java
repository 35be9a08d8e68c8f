/*
 * Records, for one site id, whether the site is being monitored or ranged, whether the device is
 * inside or outside it, which beacons were last ranged there, and when each of these last changed.
 * startRangingBeacons first starts monitoring if needed, and stopMonitoringSite first stops
 * ranging, so these methods never leave ranging on without monitoring. Entering and exiting change
 * only the site state and its timestamps, never the monitoring or ranging flags.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class BCSiteActivityMonitor {
    private static final String TAG = "BCSiteActivityMonitor";
    
    private String mSiteID;
    private boolean mIsMonitoringSite;
    private boolean mIsRangingBeacons;
    private Date mStartedMonitoringSiteAt;
    private Date mStoppedMonitoringSiteAt;
    private Date mStartedRangingBeaconsAt;
    private Date mStoppedRangingBeaconsAt;
    private Date mExitedSiteAt;
    private Date mEnteredSiteAt;
    private Date mLastRangedBeaconsAt;
    private BCSite.BCSiteState mSiteState;
    private List<BCBeacon> mLastRangedBeacons;

    public String getSiteID() {
        return mSiteID;
    }

    public boolean isMonitoringSite() {
        return mIsMonitoringSite;
    }

    public boolean isRangingBeacons() {
        return mIsRangingBeacons;
    }

    public BCSite.BCSiteState getSiteState() {
        return mSiteState;
    }

    public Date getStartedMonitoringSiteAt() {
        return mStartedMonitoringSiteAt;
    }

    public Date getStoppedMonitoringSiteAt() {
        return mStoppedMonitoringSiteAt;
    }

    public Date getStartedRangingBeaconsAt() {
        return mStartedRangingBeaconsAt;
    }

    public Date getStoppedRangingBeaconsAt() {
        return mStoppedRangingBeaconsAt;
    }

    public Date getExitedSiteAt() {
        return mExitedSiteAt;
    }

    public Date getEnteredSiteAt() {
        return mEnteredSiteAt;
    }

    public Date getLastRangedBeaconsAt() {
        return mLastRangedBeaconsAt;
    }

    public List<BCBeacon> getLastRangedBeacons() {
        return mLastRangedBeacons;
    }

    /**
     * A new monitor is UNKNOWN and neither monitoring nor ranging, with every timestamp null.
     * getLastRangedBeaconsAt stays null until setRangedBeacons is first called.
     */
    public BCSiteActivityMonitor(final String siteID) {
        mSiteID = siteID;
        mIsMonitoringSite = false;
        mIsRangingBeacons = false;
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_UNKNOWN;
        mLastRangedBeacons = Collections.synchronizedList(new ArrayList<BCBeacon>());
    }

    public void startMonitoringSite() {
        mStartedMonitoringSiteAt = new Date();
        mIsMonitoringSite = true;
    }

    public void stopMonitoringSite() {
        if (mIsRangingBeacons) {
            stopRangingBeacons();
        }
        mIsMonitoringSite = false;
        mStoppedMonitoringSiteAt = new Date();
    }

    public void startRangingBeacons() {
        if (!mIsMonitoringSite) {
            startMonitoringSite();
        }
        mIsRangingBeacons = true;
        mStartedRangingBeaconsAt = new Date();
    }

    public void stopRangingBeacons() {
        mIsRangingBeacons = false;
        mStoppedRangingBeaconsAt = new Date();
    }

    public void exitedSite() {
        mExitedSiteAt = new Date();
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE;
    }

    public void enteredSite() {
        mEnteredSiteAt = new Date();
        mSiteState = BCSite.BCSiteState.BC_SITE_STATE_INSIDE;
    }

    /**
     * Stores the caller's list itself in place of the synchronized list made by the constructor.
     * It also stamps the time that BeaconCallback compares against to decide when an entered site
     * is exited.
     */
    public void setRangedBeacons(final List<BCBeacon> beacons) {
        mLastRangedBeaconsAt = new Date();
        mLastRangedBeacons = beacons;
    }
}
