/*
 * Turns each page response of a Paginator into typed objects, picks the list by the operation
 * type, and either asks the Paginator for the next page or hands the accumulated results to the
 * operation's listener. It runs on the PageFetchTask's background thread, so the listener is
 * called there too. Each response must be a JSON object with a "pagination" object and, for types
 * that parse items, an array under the key matching the type. On errors it may mark a beacon as
 * not syncing before forwarding the error unchanged.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

class PaginatorCallback {
    /**
     * The paginator whose lists, pagination state and flags this callback reads and writes.
     */
    final Paginator paginator;

    PaginatorCallback(Paginator paginator) {
        this.paginator = paginator;
    }

    public void onSuccess(String json) {
        // Cleared first so that the fetchPage call further down is not rejected as a request
        // already in progress.
        paginator.inProgress = false;
        JsonParser parser = new JsonParser();
        JsonObject responseJson = parser.parse(json).getAsJsonObject();
        JsonObject paginationJson = responseJson.getAsJsonObject("pagination");

        JsonObject obj = paginationJson.getAsJsonObject();
        // The page number and page count parsed here decide below whether another page is fetched,
        // and the page size feeds the next request.
        paginator.pagination = paginator.getGson().fromJson(obj, BCPagination.class);

        // All four beacon types read the "beacons" array; a type matched by none of the branches
        // appends nothing but still follows pagination.
        if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY || 
                paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID || 
                paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS ||
                paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {

            JsonArray beaconsJson = responseJson.getAsJsonArray("beacons");

            // parse beacons from the json and append to 'beacons'
            BCBeacon[] beacons = paginator.getGson().fromJson(beaconsJson.getAsJsonArray(), BCBeacon[].class);
            List<BCBeacon> beaconList = Arrays.asList(beacons);
            for (BCBeacon beacon : beaconList) {
                // Every beacon from the server is stamped with the current time and marked synced
                // before it joins the list.
                beacon.setSyncedAt(new Date());
                beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
            }

            paginator.beacons.addAll(beaconList);
        } else if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION || paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES) {
            JsonArray sitesJson = responseJson.getAsJsonArray("sites");

            // parse sites from the json and append to 'sites'
            BCSite[] sites = paginator.getGson().fromJson(sitesJson.getAsJsonArray(), BCSite[].class);
            List<BCSite> siteList = Arrays.asList(sites);
            for (BCSite site : siteList) {
                // Sites get a sync timestamp but no sync status.
                site.setSyncedAt(new Date());
            }

            paginator.sites.addAll(siteList);
        } else if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_CATEGORIES_IN_SITE_WITH_SITE_ID || paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
            JsonArray categoriesJson = responseJson.getAsJsonArray("categories");

            // parse categories from the json and append to 'categories'
            BCCategory[] categories = paginator.getGson().fromJson(categoriesJson.getAsJsonArray(), BCCategory[].class);
            // Categories, regions, teams, apps, teammates and invites are appended exactly as Gson
            // parsed them.
            List<BCCategory> categoriesList = Arrays.asList(categories);

            paginator.categories.addAll(categoriesList);
        } else if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS || paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS) {
            JsonArray beaconRegionsJson = responseJson.getAsJsonArray("beaconRegions");

            // parse beaconRegions from the json and append to 'beaconRegions'
            BCBeaconRegion[] beaconRegionsArr = paginator.getGson().fromJson(beaconRegionsJson.getAsJsonArray(), BCBeaconRegion[].class);
            List<BCBeaconRegion> beaconRegionList = Arrays.asList(beaconRegionsArr);

            paginator.beaconRegions.addAll(beaconRegionList);
        } else if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
            JsonArray teamsJson = responseJson.getAsJsonArray("teams");

            BCTeam[] teamsArr = paginator.getGson().fromJson(teamsJson.getAsJsonArray(), BCTeam[].class);
            List<BCTeam> teamsList = Arrays.asList(teamsArr);

            paginator.teams.addAll(teamsList);
        } else if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
            paginator.apps.addAll(Arrays.asList(paginator.getGson().fromJson(responseJson.getAsJsonArray("apps"), BCApp[].class)));
        } else if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
            paginator.teammates.addAll(Arrays.asList(paginator.getGson().fromJson(responseJson.getAsJsonArray("teammates"), BCPerson[].class)));
        } else if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES) {
            paginator.teamInvites.addAll(Arrays.asList(paginator.getGson().fromJson(responseJson.getAsJsonArray("teamInvites"), BCTeamInvite[].class)));
        }

        // For example on page 2 of 3 the next call fetches page 3; on page 3 of 3, or when
        // fetchAllPages is false, the results are delivered. A response whose page count is zero
        // or smaller than its page also ends here.
        if (paginator.fetchAllPages && paginator.pagination.getPage() < paginator.pagination.getPageCount()) {
            paginator.fetchPage(paginator.pagination.getPage() + 1);
        } else {
            Bundle result = new Bundle();

            // The bundle always carries the operation type and at most one list under the key for
            // that type; a type with no branch below sends only the type.
            result.putSerializable(ValteNorSDK.EXTRA_OPERATION_TYPE, paginator.operation.getType());
            if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY || 
                    paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID || 
                    paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS ||
                    paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {

                // Copied into a new ArrayList, so the listener gets a snapshot that later appends
                // to the paginator's list do not change.
                result.putParcelableArrayList(ValteNorSDK.EXTRA_BEACONS, new ArrayList<BCBeacon>(paginator.beacons));    
            } else if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID || 
                    paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION ||
                    paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES) {

                result.putParcelableArrayList(ValteNorSDK.EXTRA_SITES, new ArrayList<BCSite>(paginator.sites));
            } else if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_CATEGORIES_IN_SITE_WITH_SITE_ID || paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {

                result.putParcelableArrayList(ValteNorSDK.EXTRA_CATEGORIES, new ArrayList<BCCategory>(paginator.categories));
            } else if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS || paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS) {

                result.putParcelableArrayList(ValteNorSDK.EXTRA_BEACON_REGIONS, new ArrayList<BCBeaconRegion>(paginator.beaconRegions));
            } else if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {

                result.putParcelableArrayList(ValteNorSDK.EXTRA_TEAMS, new ArrayList<BCTeam>(paginator.teams));
            } else if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                result.putParcelableArrayList(ValteNorSDK.EXTRA_APPS, new ArrayList<BCApp>(paginator.apps));
            } else if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                result.putParcelableArrayList(ValteNorSDK.EXTRA_TEAMMATES, new ArrayList<BCPerson>(paginator.teammates));
            } else if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES) {
                result.putParcelableArrayList(ValteNorSDK.EXTRA_TEAM_INVITES, new ArrayList<BCTeamInvite>(paginator.teamInvites));
            }

            // The listener receives every item collected over all pages, not just the last page.
            paginator.resultCallback.onSuccess(result);
            
            // Cleared after delivery, so a later fetchPage on this paginator fetches a single page
            // and then delivers, with the earlier items still in its lists.
            paginator.fetchAllPages = false;
        }
    }
    
    public void onError(BCError error) {
        // Client errors mark the requested beacon as one that will not sync.
        if (error.getStatusCode() == 400 || error.getStatusCode() == 401 || error.getStatusCode() == 403 || error.getStatusCode() == 404) {
            if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                // The cast relies on beacon lookups of these two types being built as
                // PaginatedOperation, which carries the iBeacon key and Bluetooth address.
                PaginatedOperation paginatedOperation = (PaginatedOperation)paginator.operation;
                
                // The beacon is found by the key the request was made for; an unknown key yields
                // null and nothing is marked.
                BCBeacon beacon = ServiceLocator.InstanceHolder.instance.getBeaconManager()
                        .getBeaconByIBeaconKey(paginatedOperation.ibeaconKey);
                
                if (beacon != null) {
                    beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_WILL_NOT_SYNC);
                }
            } else if (paginator.operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                PaginatedOperation paginatedOperation = (PaginatedOperation)paginator.operation;
                
                BCBeacon beacon = ServiceLocator.InstanceHolder.instance.getBeaconManager()
                        .getBeaconByAddress(paginatedOperation.bluetoothAddress);

                if (beacon != null) {
                    beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_WILL_NOT_SYNC);
                }
            } 
        }
        
        // Items already collected from earlier pages are not delivered; the listener receives only
        // the error.
        paginator.resultCallback.onError(error);
    }
}
