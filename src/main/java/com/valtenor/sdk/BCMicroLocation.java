/*
 * Holds a snapshot of nearby sites, the beacons seen for each site keyed by site ID, and a
 * timestamp, serialized by Gson under the given field names. The queries run one path: beacons for
 * a site are filtered by ProximityPredicate and sorted ascending by the value AccuracyFunction
 * gives. Categories and site lists are built from that result. A map point is the average of the
 * immediate beacons' map points, or of the near ones when that yields none. Equality uses only the
 * timestamp, and the object can travel through a Parcel.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valtenor.sdk.BCBeacon.BCProximity;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BCMicroLocation implements Parcelable {

    /** Sites of this micro location. */
    @SerializedName("sites")
    private BCSite[]              sites;

    /** Beacons within each site, keyed by site ID. */
    @SerializedName("beaconsForSiteID")
    private Map<String, BCBeacon[]> beaconsBySiteID;

    /** Timestamp of this micro location. */
    private Date                 timestamp;
    public static final Parcelable.Creator<BCMicroLocation> CREATOR =
            new Parcelable.Creator<BCMicroLocation>() {
                public BCMicroLocation createFromParcel(Parcel in) {
                    return new BCMicroLocation(in);
                }

                public BCMicroLocation[] newArray(int size) {
                    return new BCMicroLocation[size];
                }
            };

    //
    // Getters/Setters
    //

    /** Sites of this micro location. */
    public List<BCSite> getSites() {
        // Needs sites to have been set. The list is a fixed-size view over the array: set() writes
        // through, while add and remove throw.
        return Arrays.asList(sites);
    }

    public void setSites(List<BCSite> sites) {
        // Copies the list into a new array, so later changes to the caller's list have no effect
        // here.
        this.sites = sites.toArray(new BCSite[0]);
    }

    /** Beacons within each site, keyed by site ID. */
    public Map<String, List<BCBeacon>> getBeaconsForSiteID() {
        // The map is new, but each value is a fixed-size view over the stored array.
        Map<String, List<BCBeacon>> map = new HashMap<String, List<BCBeacon>>();

        for (Map.Entry<String, BCBeacon[]> beaconsForSite : beaconsBySiteID.entrySet()) {
            map.put(beaconsForSite.getKey(), Arrays.asList(beaconsForSite.getValue()));
        }

        return map;
    }

    public void setBeaconsForSiteID(Map<String, List<BCBeacon>> beaconsForSiteID) {
        HashMap<String, BCBeacon[]> map = new HashMap<String, BCBeacon[]>();

        for (Map.Entry<String, List<BCBeacon>> beaconsForSite :
                beaconsForSiteID.entrySet()) {
            // Each list is copied into its own array, and the whole map is replaced, not merged.
            map.put(beaconsForSite.getKey(), beaconsForSite.getValue().toArray(new BCBeacon[0]));
        }

        this.beaconsBySiteID = map;
    }

    /** Timestamp of this micro location. */
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    //
    // Creation
    //

    /** Creates an instance of BCMicroLocation. */
    public BCMicroLocation() {
        // Only the beacon map is created here; sites and timestamp stay null.
        beaconsBySiteID = new HashMap<String, BCBeacon[]>();
    }

    //
    // Utilities
    //

    public List<BCSite> getSitesWithBeaconsInProximity(BCProximity proximity) {
        // A site whose lookup throws is logged and skipped rather than ending the scan.
        List<BCSite> sitesWithBeaconsInProximity = new ArrayList<BCSite>();

        for (BCSite site : sites) {
            try {
                List<BCBeacon> beaconsForSite = getBeaconsForSite(site, proximity);

                // A site counts when at least one of its beacons passes the proximity filter.
                if (beaconsForSite.size() > 0) sitesWithBeaconsInProximity.add(site);
            } catch (Exception e) {
                Log.e("BCMicroLocation", e.toString());
            }
        }

        return sitesWithBeaconsInProximity;
    }

    public List<BCSite> getSitesWithCategoriesInProximity(BCProximity proximity) {
        List<BCSite> sitesWithCategoriesInProximity = new ArrayList<BCSite>();

        for (BCSite site : sites) {
            try {
                List<BCCategory> categoriesForSite = getCategoriesForSite(site, proximity);

                // A site counts only when its in-proximity beacons carry at least one category,
                // not merely when they exist.
                if (categoriesForSite.size() > 0) sitesWithCategoriesInProximity.add(site);
            } catch (Exception e) {
                Log.e("BCMicroLocation", e.toString());
            }
        }

        return sitesWithCategoriesInProximity;
    }

    public List<BCBeacon> getBeaconsForSite(BCSite site, BCProximity proximity) throws Exception {
        if (site == null) throw new Exception("Expected BCSite is null");

        // A site with no entry in the map yields an empty list.
        BCBeacon[]  beaconsForSite = beaconsBySiteID.get(site.getSiteID());
        List<BCBeacon> resultList = new ArrayList<BCBeacon>();
        List<BCBeacon> results;

        if (beaconsForSite != null) {
            results = Arrays.asList(beaconsForSite);

            if (results.size() > 0) {
                // filter is lazy; sortedCopy walks it once and builds a new sorted list.
                Iterable<BCBeacon> beaconsInProximity =
                        Iterables.filter(results, new ProximityPredicate(proximity));
                Ordering<BCBeacon> sortBeaconsByDistance =
                        Ordering.natural().onResultOf(new AccuracyFunction());

                // A non-empty result is immutable, while the empty case returns a mutable
                // ArrayList.
                resultList =
                        new ImmutableList.Builder<BCBeacon>()
                                .addAll(sortBeaconsByDistance.sortedCopy(beaconsInProximity))
                                .build();
            }
        }

        return resultList;
    }

    public List<BCCategory> getCategoriesForSite(BCSite site, BCProximity proximity) throws Exception {
        if (site == null) throw new Exception("Expected BCSite is null");

        // Categories are collected in beacon order. Duplicates are kept when several beacons share
        // one.
        List<BCBeacon>   beaconsForSite = getBeaconsForSite(site, proximity);
        List<BCCategory> categories;

        if (beaconsForSite.size() > 0) {
            categories = new ArrayList<BCCategory>();

            for (BCBeacon beacon : beaconsForSite) {
                if ((beacon.getCategories() != null) && (beacon.getCategories().length > 0))
                    categories.addAll(Arrays.asList(beacon.getCategories()));
            }
        } else {
            categories = new ArrayList<BCCategory>();
        }

        return categories;
    }

    public BCMapPoint getMapPointForSite(BCSite site) throws Exception {
        if (site == null) throw new Exception("Expected BCSite is null");

        // Get site points for site where all points are immediate
        List<BCBeacon> immediateBeaconsForSite =
                getBeaconsForSite(site, BCProximity.BC_PROXIMITY_IMMEDIATE);
        // Immediate beacons are tried first, because they are the closest readings.
        BCMapPoint     mapPoint = BCMicroLocation.averageMapPoint(immediateBeaconsForSite);

        if (mapPoint == null) {

            // Fall back to site points for site where points are near
            List<BCBeacon> nearBeaconsForSite =
                    getBeaconsForSite(site, BCProximity.BC_PROXIMITY_NEAR);

            // Can still be null when no near beacon has a map point either.
            mapPoint = BCMicroLocation.averageMapPoint(nearBeaconsForSite);
        }

        return mapPoint;
    }

    private static BCMapPoint averageMapPoint(List<BCBeacon> list) throws Exception {
        if (list == null) throw new Exception("Expected List<BCBeacon> is null");

        BCMapPoint mapPoint = null;

        // The one-beacon case returns that beacon's own map point object, which may be null. Only
        // the many-beacon case builds a new point, and it has no map point ID or modified date.
        if (list.size() == 0) {
            return mapPoint;
        } else if (list.size() == 1) {
            mapPoint = list.get(0).getMapPoint();

            return mapPoint;
        } else {
            float totalX     = 0;
            float totalY     = 0;
            int   itemsFound = 0;
            String mapID      = null;

            for (BCBeacon beacon : list) {
                if (beacon.getMapPoint() != null) {
                    // Beacons without a map point are skipped. With three beacons of which one
                    // lacks a point, the sums are divided by 2.
                    if (itemsFound == 0) mapID = beacon.getMapPoint().getMapID();
                    totalX += beacon.getMapPoint().getPoint().getX();
                    totalY += beacon.getMapPoint().getPoint().getY();
                    itemsFound++;
                }
            }

            if (itemsFound > 0) {
                mapPoint = new BCMapPoint();
                // The map ID comes from the first beacon that has a map point. For example, points
                // at (0,0) and (4,2) average to (2,1).
                mapPoint.setMapID(mapID);

                // Float division, and itemsFound is at least 1 here.
                BCPoint point = new BCPoint(totalX / itemsFound, totalY / itemsFound);

                mapPoint.setPoint(point);
            }
        }

        return mapPoint;
    }

    //
    // Equality
    //

    @Override
    public int hashCode() {
        final int prime  = 31;
        int       result = 1;

        // Only the timestamp is hashed, matching equals: two snapshots with equal timestamps are
        // equal even if their sites differ.
        result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj == null) return false;

        if (getClass() != obj.getClass()) return false;

        BCMicroLocation other = (BCMicroLocation) obj;

        if (timestamp == null) {
            if (other.timestamp != null) return false;
        } else if (!timestamp.equals(other.timestamp)) return false;

        return true;
    }

    //
    // Parcelable Implementation
    //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is sites, beacon map, date flag, then the date, and the Parcel
        // constructor reads in that same order.
        out.writeTypedArray(this.sites, flags);
        out.writeMap(beaconsBySiteID);
        // A flag tells the reader whether a timestamp follows.
        out.writeInt(this.timestamp != null ? 1 : 0);
        if (this.timestamp != null) out.writeLong(this.timestamp.getTime());
    }

    private BCMicroLocation(Parcel in) {
        this.sites = in.createTypedArray(BCSite.CREATOR);
        this.beaconsBySiteID = new HashMap<String, BCBeacon[]>();
        // readMap gives each array back as a Parcelable[], so it is copied into a BCBeacon[].
        Map<String, Parcelable[]> read = new HashMap<String, Parcelable[]>();
        // readMap fills the given map with whatever the Parcel holds, using BCBeacon's class
        // loader for the values.
        in.readMap(read, BCBeacon.class.getClassLoader());
        for (Map.Entry<String, Parcelable[]> entry : read.entrySet())
            this.beaconsBySiteID.put(entry.getKey(),
                    Arrays.copyOf(entry.getValue(), entry.getValue().length, BCBeacon[].class));
        // A flag of 1 means a millisecond long follows, and any other value leaves the timestamp
        // null.
        this.timestamp = in.readInt() == 1 ? new Date(in.readLong()) : null;
    }
}
