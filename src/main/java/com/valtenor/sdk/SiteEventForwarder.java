/*
 * Receives site-manager events and turns them into manager updates and callback notifications.
 * Enter and exit are applied only when a site's monitor actually changes state. Ranging stores
 * each site's beacons, promotes a site to entered when any beacon has a known proximity, passes
 * the beacons to callbacks, and then rebuilds the microlocation once.
 */
package com.valtenor.sdk;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * forward events from the BCSiteManager to the BCMicroLocationManager.
 */
class SiteEventForwarder {

	final BCMicroLocationManager manager;

	SiteEventForwarder(BCMicroLocationManager manager) {
		this.manager = manager;
	}

	public void onSitesChanged() {
		manager.notifyNearbySitesChanged(false);
	}

	public void onSitesRefreshed() {
		manager.notifyNearbySitesChanged(false);
	}

	public void onSiteEntered(BCSite site) {

		BCSiteActivityMonitor monitor = manager.getMonitor(site);

		// A repeated enter for a site that is already inside is dropped.
		if (monitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
			monitor.enteredSite();
			manager.notifySiteEntered(monitor, site);
		}
	}

	public void onSiteExited(BCSite site) {

		BCSiteActivityMonitor monitor = manager.getMonitor(site);

		// Only an inside site can exit, so an exit for an unknown or outside site is ignored.
		if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
			monitor.exitedSite();
			manager.notifySiteExited(monitor, site);
		}
	}

	public void onBeaconsRanged(List<BCSite> sites, Map<String, List<BCBeacon>> beaconsForSiteID) {

		for (BCSite site : sites) {

			List<BCBeacon> beacons = beaconsForSiteID.get(site.getSiteID());

			BCSiteActivityMonitor monitor = manager.getMonitor(site);
			monitor.setRangedBeacons(beacons);

			if (monitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {

				// Example: proximities [UNKNOWN, NEAR] find NEAR, so the site is entered.
				boolean allBeaconsUnknown = true;

				for (BCBeacon beacon : beacons) {
					if (beacon.getProximity() != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
						allBeaconsUnknown = false;
						break;
					}
				}

				if (!allBeaconsUnknown) {
					onSiteEntered(site);
				}
			}

			for (Iterator<WeakReference<IValteNorSDKCallback>> iterator = manager.callbacks.iterator(); iterator.hasNext();) {
				IValteNorSDKCallback callback = iterator.next().get();
				if (callback != null) {
					callback.onDidRangeBeaconsForSiteID(site, beacons);
				} else {
					iterator.remove();
				}
			}

		}

		// Runs once after all sites, not once per site.
		manager.notifyMicroLocationListeners();
	}

}
