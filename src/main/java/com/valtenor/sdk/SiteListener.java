package com.valtenor.sdk;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SiteListener {
    final BeaconVisitTracker owner;

    SiteListener(BeaconVisitTracker owner) {
        this.owner = owner;
    }

    /**
     * Ends every open visit for the site with the current time, queues each one for upload, then
     * empties the site's map. Because the map is cleared, the next sighting starts a new visit.
     */
    public void onSiteExit(BCSite site) {
        String siteID = site.getSiteID();
        Map<String, BCBeaconVisit> visits = this.owner.visitsBySite.get(siteID);
        if (visits != null && visits.size() > 0) {
            for (BCBeaconVisit beaconVisit : visits.values()) {
                // add visit to the queue store
                beaconVisit.setEndedAt(new Date());
                this.owner.visitStore.addBeaconVisit(beaconVisit);
            }

            visits.clear();
        }
    }

    public void onBeaconsUpdate(BCSite site, List<BCBeacon> beacons) {
        // When tracking is off, every update is ignored, including the empty-list case that would
        // otherwise close visits.
        if (this.owner.getRunning()) { // checks visit tracking is enabled
            if (beacons != null && beacons.size() > 0) {
                Date currentTime = new Date();

                // go through the beacons and update the visits
                for (BCBeacon beacon : beacons) {
                    BCBeacon.BCProximity proximity = beacon.getProximity();
                    String beaconKey = BeaconVisitTracker.beaconKey(beacon);
                    String siteIDFromBeacon = beacon.getSiteID();

                    BCBeaconVisit visit = null;
                    if (!(AccountTokenUtil.isBlank(beaconKey))) {
                        // Visits are looked up by the beacon's own site ID, not by the site passed
                        // in, so a beacon reported under another site updates that site's visits.
                        Map<String, BCBeaconVisit> siteVisits = this.owner.visitsBySite.get(siteIDFromBeacon);
                        if (siteVisits != null) {
                            visit = siteVisits.get(beaconKey);
                        }
                    }

                    // A visit is updated only when one is already open for this beacon key on this
                    // site. Otherwise a new visit may be started.
                    if (visit != null) {
                        // update, we have a current visit for this beacon on this site
                        if (beacon.getAccuracy() > -0.5) {
                            // Closest Distance related info
                            // if the current closest distance is not set, or the current distance is less than the previous one
                            if (visit.getCDist() == null ||
                                    beacon.getAccuracy() < visit.getCDist()) {
                                // The closest distance only ever decreases. The time and RSSI are
                                // recorded together with it so they describe the same reading.
                                visit.setCDist(beacon.getAccuracy());
                                visit.setDeviceWasClosestAt(currentTime);
                                visit.setRSSIWhenDeviceWasClosest(beacon.getRSSI());
                            }
                        }

                        // Closest Proximity related info
                        // if this proximity is closer than previous and its not unknown
                        // closer: a smaller proximity value is nearer (IMMEDIATE 1, NEAR 2, FAR 3)
                        if (AccountTokenUtil.proximityValue(proximity) < visit.getCProxID() &&
                                proximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                            // Closest Proximity emit was updated! Set a new value!
                            visit.setEnteredCProxAt(currentTime);
                            // Re-entering a closer proximity reopens the closest-proximity window
                            // by clearing its exit time.
                            visit.setExitedCProxAt(null);
                            visit.setCProx(proximity);
                            visit.setRSSIWhenCProxEntered(beacon.getRSSI());
                            // else if previous Closest Proximity is still open and the current proximity is unknown or farther
                            // (the numeric index of value is greater), the closest proximity is exited.
                        } else if (visit.getExitedCProxAt() == null &&
                                (AccountTokenUtil.proximityValue(proximity) > AccountTokenUtil.proximityValue(visit.getCProx())
                                        || proximity == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)) {
                            // Closest Proximity emit was closed! Set a exits date!
                            visit.setExitedCProxAt(currentTime);
                            // The exit is recorded only once, while the window is still open.
                            // Later farther or unknown readings leave the first exit time in
                            // place.
                            visit.setRSSIWhenCProxExited(beacon.getRSSI());
                        }

                    } else {
                        // if we are not currently tracking this beacon, and it is actually near/closer start a visit
                        // (do not add visits with "unknown" proximity. )
                        if (proximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                            // create a new visit here
                            Date timeStarted = new Date();

                            // create new visit for this beacon

                            BCBeaconVisit newVisit = new BCBeaconVisit();
                            newVisit.setProximityUUIDString(beacon.getProximityUUIDString());
                            newVisit.setMajor(beacon.getMajor());
                            newVisit.setMinor(beacon.getMinor());
                            // Every visit is tagged with this fixed SDK version string.
                            newVisit.setSDKVersion("0.1.0");
                            newVisit.setSiteID(beacon.getSiteID());

                            LocationTracker locationTracker = this.owner.locationProvider;
                            // The location is taken once, when the visit starts, and is not
                            // refreshed later.
                            newVisit.setLocation(locationTracker.getLastKnownLocation());

                            newVisit.setDeviceUUID(this.owner.identityProvider.getIdentityValue());
                            newVisit.setSessionUUID(this.owner.identityProvider.getIdentifier());

                            newVisit.setBeganAt(timeStarted);
                            newVisit.setRSSIWhenVisitBegan(beacon.getRSSI());
                            // A null end time marks the visit as open until the site is exited or
                            // reports no beacons.
                            newVisit.setEndedAt(null); // visit is open
                            newVisit.setRSSIWhenVisitEnded(null);

                            newVisit.setCProx(beacon.getProximity());
                            newVisit.setEnteredCProxAt(timeStarted);
                            newVisit.setRSSIWhenCProxEntered(beacon.getRSSI());
                            newVisit.setExitedCProxAt(null);
                            newVisit.setRSSIWhenCProxExited(null);

                            newVisit.setDeviceWasClosestAt(timeStarted);
                            newVisit.setCDist(beacon.getAccuracy());
                            newVisit.setRSSIWhenDeviceWasClosest(beacon.getRSSI());

                            // add newVisit to map. May need to create map.
                            String vKey = BeaconVisitTracker.beaconKey(beacon);
                            // This must be the same site ID used in the lookup above, or the visit
                            // would never be found again and each update would start a fresh one.
                            String sKey = beacon.getSiteID();

                            // A beacon with a blank key still gets a visit built, but it is
                            // dropped and never stored.
                            if (!(AccountTokenUtil.isBlank(vKey))) {
                                Map<String, BCBeaconVisit> siteVisits = this.owner.visitsBySite.get(sKey);
                                if (siteVisits == null) {
                                    // The inner map is a plain HashMap, while the outer map is
                                    // concurrent.
                                    siteVisits = new HashMap<>();
                                    this.owner.visitsBySite.put(sKey, siteVisits);
                                }

                                siteVisits.put(vKey, newVisit);
                            }
                        }
                    }
                }

            } else {
                // list is empty, zero beacons found on this site, so wrap up a visit
                // get site's visits
                Map<String, BCBeaconVisit> visits = this.owner.visitsBySite.get(site.getSiteID());
                // An empty beacon list for a site closes all of its open visits, the same way
                // onSiteExit does.
                if (visits != null && visits.size() > 0) {
                    for (BCBeaconVisit beaconVisit : visits.values()) {
                        // add visit to the queue store
                        beaconVisit.setEndedAt(new Date());
                        this.owner.visitStore.addBeaconVisit(beaconVisit);
                    }

                    visits.clear();
                }
            }
        }
    }

}
