/*
 * Turns the server reply for one GetObjectsRequestOperation into a Bundle and passes it to that
 * operation's listener, or forwards a failure to it. onSuccess parses the body as a JSON object
 * and always stores the operation type. It then chooses by type one top-level key, reads it with
 * the operation's Gson, and stores the single object or list under a matching extra. onError first
 * marks a beacon as not to be synced for client-error codes on a Bluetooth-address lookup. The
 * operation's listener must already be set, which its start() does.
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

class ResponseCallback {

    /**
     * Fixed at construction; its type decides how replies are parsed, and its listener receives
     * every result.
     */
    final GetObjectsRequestOperation operation;

    ResponseCallback(GetObjectsRequestOperation operationReference) {
        operation = operationReference;
    }

    public void onSuccess(String responseString) {
        JsonParser parser = new JsonParser();
        // getAsJsonObject() throws when the reply's top level is not an object, such as an array,
        // and the listener is then not called.
        JsonObject jsonObject = parser.parse(responseString).getAsJsonObject();
        Bundle resultBundle = new Bundle();
        // The type is stored first, so for a type matching no branch below, the listener gets a
        // bundle holding only the type.
        resultBundle.putSerializable(ValteNorSDK.EXTRA_OPERATION_TYPE,operation.getType());

        if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {

            BCBeacon beacon = operation.getGson().fromJson(jsonObject.get("beacon"), BCBeacon.class);
            // Beacons fetched by address are stamped with the current time and marked synced; the
            // site branch below sets the time but no status.
            beacon.setSyncedAt(new Date());
            beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
            resultBundle.putParcelable(ValteNorSDK.EXTRA_BEACON, beacon);
        }
        else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {

            BCSite site = operation.getGson().fromJson(jsonObject.get("site"), BCSite.class);
            site.setSyncedAt(new Date());
            resultBundle.putParcelable(ValteNorSDK.EXTRA_SITE, site);
        }
        else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS) {

            BCPerson person = operation.getGson().fromJson(jsonObject.get("user"), BCPerson.class);
            resultBundle.putParcelable(ValteNorSDK.EXTRA_PERSON, person);
        }
        else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES) {

            JsonArray objects = jsonObject.getAsJsonArray("platformTypes");
            // The JSON array becomes a Java array, then a fixed-size list, then an ArrayList, the
            // form putParcelableArrayList takes; platformTypes with two entries gives a
            // two-element list. The other list branches follow the same steps.
            List<BCPlatformType> objectList = Arrays.asList(operation.getGson().fromJson(objects.getAsJsonArray(),BCPlatformType[].class));
            resultBundle.putParcelableArrayList(ValteNorSDK.EXTRA_PLATFORM_TYPES,new ArrayList<>(objectList));
        }
        else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES) {

            JsonArray objects = jsonObject.getAsJsonArray("beaconLoudnesses");
            List<BCBeaconLoudness> objectList = Arrays.asList(operation.getGson().fromJson(objects.getAsJsonArray(),BCBeaconLoudness[].class));
            resultBundle.putParcelableArrayList(ValteNorSDK.EXTRA_BEACON_LOUDNESSES,new ArrayList<>(objectList));

        }
        else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS) {

            JsonArray objects = jsonObject.getAsJsonArray("targetSpeeds");
            List<BCTargetSpeed> objectList = Arrays.asList(operation.getGson().fromJson(objects.getAsJsonArray(),BCTargetSpeed[].class));
            resultBundle.putParcelableArrayList(ValteNorSDK.EXTRA_TARGET_SPEEDS,new ArrayList<>(objectList));
        }
        else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES) {

            JsonArray objects = jsonObject.getAsJsonArray("siteAccessTypes");
            List<BCSiteAccessType> objectList = Arrays.asList(operation.getGson().fromJson(objects.getAsJsonArray(),BCSiteAccessType[].class));
            resultBundle.putParcelableArrayList(ValteNorSDK.EXTRA_SITE_ACCESS_TYPES,new ArrayList<>(objectList));
        }
        else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES) {

            JsonArray objects = jsonObject.getAsJsonArray("beaconModes");
            List<BCBeaconMode> objectList = Arrays.asList(operation.getGson().fromJson(objects.getAsJsonArray(),BCBeaconMode[].class));
            resultBundle.putParcelableArrayList(ValteNorSDK.EXTRA_BEACON_MODES,new ArrayList<>(objectList));
        }
        else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID) {

            // A beacon fetched by id is stored as parsed, with no sync time or status set.
            BCBeacon beacon = operation.getGson().fromJson(jsonObject.get("beacon"),BCBeacon.class);
            resultBundle.putParcelable(ValteNorSDK.EXTRA_BEACON, beacon) ;
        }
        operation.listener.onSuccess(resultBundle);
    }

    public void onError(BCError error) {
        //When the server rejects a beacon lookup, mark the beacon as not to be synced
        if ((error.getStatusCode() == 400 || error.getStatusCode() == 401 ||error.getStatusCode() == 403 || error.getStatusCode() == 404) &&
                operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
            // The lookup passes null rather than an address, so which beacon comes back, if any,
            // is decided by BCBeaconManager.
            BCBeacon beacon = ServiceLocator.InstanceHolder.instance.getBeaconManager().getBeaconByAddress(null);

            // Nothing is marked when the beacon manager returns no beacon.
            if (beacon != null) {
                beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_WILL_NOT_SYNC);
            }
        }

        // Every error reaches the listener, after any marking above.
        operation.listener.onError(error);
    }
}
