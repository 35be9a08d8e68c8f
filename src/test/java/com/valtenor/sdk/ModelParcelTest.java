/*
 * Writes SDK model objects to a Parcel and reads them back with their CREATOR. It checks that
 * fields left null stay null and that set or parsed fields survive. The copy helper also asserts
 * that each CREATOR reads exactly the bytes its object wrote, so a read that stops early or runs
 * long fails the test.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.valtenor.sdk.BCBeacon.BCProximity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's model objects as they come back from a Parcel, with their unset fields. */
@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {
    private static <T extends Parcelable> T copy(T object, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would begin reading after the written
        // data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // dataPosition equals dataSize only when the reader consumed every byte the writer wrote.
        assertEquals("read all that was written", parcel.dataSize(), parcel.dataPosition());
        // The copy has already been read, so the Parcel can go back to the pool.
        parcel.recycle();
        return copy;
    }

    /**
     * Builds a beacon with the example UUID and IMMEDIATE proximity; a given map point gets point
     * (x, 0), while null leaves the beacon with no map point.
     */
    private static BCBeacon beacon(String id, float x, BCMapPoint mapPoint, double accuracy) {
        BCBeacon beacon = new BCBeacon();
        beacon.setBeaconID(id);
        beacon.setProximityUUIDString(BeaconHost.UUID);
        beacon.setProximity(BCProximity.BC_PROXIMITY_IMMEDIATE);
        beacon.setAccuracy(accuracy);
        if (mapPoint != null) mapPoint.setPoint(new BCPoint(x, 0));
        beacon.setMapPoint(mapPoint);
        return beacon;
    }

    @Test
    public void beaconRegionAndMapPointKeepTheirUnsetAndDiscoveredFields() {
        // Major is never set and must come back null rather than 0, and so must the map point's
        // modification date.
        BCBeacon unset = copy(beacon("b1", 1, new BCMapPoint(), 1), BCBeacon.CREATOR);
        assertNull(unset.getMajor());
        assertNull(unset.getMapPoint().getModifiedAt());
        assertEquals(BeaconHost.UUID, unset.getProximityUUIDString());

        // Constructed from a name, RSSI and advertisement hex in BeaconHost.advert's layout with
        // major 1 and minor 2; the measured power of -59 checked below comes from its last byte,
        // C5.
        BCBeacon found = new BCBeacon("Door", -55, "0201061aff4c000215" + BeaconHost.UUID.replace("-", "") + "00010002c5");
        found.setTXPower(4);
        found.setVersion(3);
        BCBeacon copy = copy(found, BCBeacon.CREATOR);
        assertEquals(found.getIBeaconKey(), copy.getIBeaconKey());
        // TX power and version are set after parsing, so the Parcel must carry them alongside the
        // parsed measured power.
        assertEquals(Arrays.asList(-59, 4, 3), Arrays.asList(copy.getMeasuredPowerAt1Meter(), copy.getTXPower(), copy.getVersion()));

        BCBeaconRegion region = new BCBeaconRegion(BeaconHost.UUID, "hall");
        // The comparison goes through the region's equals, so every field it compares must
        // survive.
        assertEquals(region, copy(region, BCBeaconRegion.CREATOR));
    }

    @Test
    public void openVisitWithAMarkerComesBackAsItWas() {
        BCBeaconVisit visit = new BCBeaconVisit();
        // A new visit starts with UNKNOWN proximity.
        assertEquals(BCProximity.BC_PROXIMITY_UNKNOWN, visit.getCProx());
        visit.setMajor(1);
        visit.setBeganAt(new Date(1000));
        visit.setRSSIWhenVisitBegan(-55);
        visit.addMarker(new BCMarker("s", "d", "k", "v"));

        BCBeaconVisit copy = copy(visit, BCBeaconVisit.CREATOR);
        assertEquals(visit, copy);
        // The visit never ended, so its end time and end RSSI must stay null rather than come back
        // as defaults.
        assertNull(copy.getEndedAt());
        assertNull(copy.getRSSIWhenVisitEnded());
        // Markers come back as an array; the key is the third constructor argument.
        assertEquals("k", copy.getMarkers()[0].getKey());
    }

    @Test
    public void microLocationWithoutTimestampKeepsItsBeaconsAndMapPoint() throws Exception {
        BCSite site = new BCSite();
        site.setSiteID("site-1");
        BCMicroLocation location = new BCMicroLocation();
        location.setSites(Collections.singletonList(site));
        // b1 has no map point, b2 sits at x 4 and b3 at x 2, with accuracies 0.5, 1 and 2.
        location.setBeaconsForSiteID(Collections.singletonMap("site-1",
                Arrays.asList(beacon("b1", 0, null, 0.5), beacon("b2", 4, new BCMapPoint(), 1), beacon("b3", 2, new BCMapPoint(), 2))));

        BCMicroLocation copy = copy(location, BCMicroLocation.CREATOR);
        // No timestamp was set, and it must come back null.
        assertNull(copy.getTimestamp());
        // All three beacons are IMMEDIATE, so the proximity filter keeps each of them.
        assertEquals(3, copy.getBeaconsForSite(site, BCProximity.BC_PROXIMITY_IMMEDIATE).size());
        // The expected 3 comes from b2 at x 4 and b3 at x 2; b1 has no map point to add.
        assertEquals(3f, copy.getMapPointForSite(site).getPoint().getX(), 0f);
    }

    @Test
    public void siteKeepsItsCachedCategoriesAndAlertItsDate() {
        BCSite site = new BCSite();
        site.setCachedCategoriesAt(new Date(2000));
        site.setCachedCategories(new BCCategory[] {new BCCategory()});
        // The cached date is set alongside the categories, and the one default category must come
        // back.
        assertEquals(1, copy(site, BCSite.CREATOR).getCachedCategories().length);

        // Gson builds the alert from JSON holding only an ID, so every other field is left as Gson
        // leaves it.
        BCAlert alert = new Gson().fromJson("{\"alertID\":\"a1\"}", BCAlert.class);
        alert.setOccurredAt(new Date(3000));
        assertEquals(new Date(3000), copy(alert, BCAlert.CREATOR).getOccurredAt());
    }
}
