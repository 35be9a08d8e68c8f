/*
 * Receives the results of requests started by BCAccountManager and writes them back into that
 * manager, and also holds static helpers for the SDK. On success, the operation type carried in
 * the result bundle picks which manager field or setter gets the unpacked payload. A credential
 * check stores the person, starts the lookup loads and then notifies the verify callback. Those
 * loads report back through this same listener. Errors go to whichever of the manager's verify and
 * log-off callbacks are set. The static helpers cover blank strings, connectivity, a 30-minute
 * expiry window, beacon filtering and keys, team sorting, proximity ranks, and AES text encryption
 * wrapped in Base64.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class AccountTokenUtil implements OperationListener {

    /**
     * The manager whose package-private fields and setters this listener updates; it is fixed at
     * construction, so each listener serves one manager.
     */
    private BCAccountManager accountManager;

    AccountTokenUtil(BCAccountManager caller) {
        this.accountManager = caller;
    }

    @Override
    public final void onSuccess(Bundle successData) {
        // When the bundle carries no operation type this is null, no branch matches, and the
        // result is dropped.
        BCOperation.BCOperationType operationType = (BCOperation.BCOperationType) successData.getSerializable(ValteNorSDK.EXTRA_OPERATION_TYPE);
        if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS) {
            BCPerson person = successData.getParcelable(ValteNorSDK.EXTRA_PERSON);
            // Set before the lookup reload so isLoggedIn already reports true while the lookup
            // requests are being started.
            accountManager.loggedInPerson = person;
            // Starts five lookup requests, and their results come back through the branches below.
            accountManager.reloadLookupModels();
            if (accountManager.verifyCallback != null) {
                accountManager.verifyCallback.onDidLogInPerson(person);
            }
        } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES) {
            ArrayList<BCPlatformType> platformTypes = successData.getParcelableArrayList(ValteNorSDK.EXTRA_PLATFORM_TYPES);
            // Replaces the whole stored list; the value is null if the bundle lacks this extra.
            accountManager.setPlatformTypes(platformTypes);
        } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES) {
            List<BCBeaconLoudness> beaconLoudnesses = successData.getParcelableArrayList(ValteNorSDK.EXTRA_BEACON_LOUDNESSES);
            accountManager.setBeaconLoudnesses(beaconLoudnesses);
        } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS) {
            List<BCTargetSpeed> targetSpeeds = successData.getParcelableArrayList(ValteNorSDK.EXTRA_TARGET_SPEEDS);
            accountManager.setTargetSpeeds(targetSpeeds);
        } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES) {
            List<BCSiteAccessType> siteAccessTypes = successData.getParcelableArrayList(ValteNorSDK.EXTRA_SITE_ACCESS_TYPES);
            accountManager.setSiteAccessTypes(siteAccessTypes);
        } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES) {
            List<BCBeaconMode> beaconModes = successData.getParcelableArrayList(ValteNorSDK.EXTRA_BEACON_MODES);
            accountManager.setBeaconModes(beaconModes);
        } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID) {
            successData.getParcelable(ValteNorSDK.EXTRA_BEACON);
        }
    }

    @Override
    public final void onError(BCError error) {
        // The operation type is not checked, so one error reaches both callbacks when both are
        // set, including errors from lookup loads.
        if (accountManager.verifyCallback != null) {
            accountManager.verifyCallback.onDidFailWithError(error);
        }
        if (accountManager.logOffCallback != null) {
            accountManager.logOffCallback.onDidFailWithError(error);
        }
    }

    static public boolean isBlank(String string) {
        // Whitespace-only strings count as blank, so "  " returns true just like null or "".
        return (string == null || string.trim().length() == 0);
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean outcome = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when there is no active network, which leaves the result false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null) {

            // Only Wi-Fi and mobile connections count, so any other active network type still
            // returns false.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                outcome = true;
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                outcome = true;
            }
        }
        return outcome;
    }

    public static boolean isExpired(Date expirationDateTime) {
        if (expirationDateTime == null) {
            return true;
        }

        // This is the milliseconds elapsed since the given time, and it is negative when the time
        // is in the future.
        long timeDiff = (new Date()).getTime() - expirationDateTime.getTime();
        long seconds = timeDiff / 1000;

        // An expiry of 10:00 checked at 10:29 gives 1740 s, which is not expired; checked at 10:31
        // it gives 1860 s, which is expired; any future time gives a negative count, which is not
        // expired.
        if (seconds > 30 * 60) {
            return true;
        } else {
            return false;
        }
    }

    public static List<BCBeacon> filterBeacons(List<BCBeacon> beacons, String filterValue) {
        // Keeps the beacons accepted by a SiteIdPredicate built from filterValue. The copy is
        // immutable, and Guava's builder rejects null elements.
        Iterable<BCBeacon> filtered = Iterables.filter(beacons, new SiteIdPredicate(filterValue));
        return new ImmutableList.Builder<BCBeacon>().addAll(filtered).build();
    }

    public static List<BCTeam> sortTeams(Iterable<BCTeam> teams, boolean option) {
        // Sorts ascending by the natural order of the value TeamNameFunction gives each team, so
        // that value must be comparable and non-null.
        Ordering<BCTeam> ordering = Ordering.natural().onResultOf(new TeamNameFunction());
        return new ImmutableList.Builder<BCTeam>().addAll(ordering.sortedCopy(teams)).build();
    }

    public static String buildBeaconKey(String serialNumber, Integer major, Integer minor) {
        if (isBlank(serialNumber)) {
            return null;
        }
        // The most specific part present wins: ("ab1", 5, 7) gives "AB1:5:7", ("ab1", 5, 0) gives
        // "AB1:5", and ("ab1", null, null) gives "AB1".
        if (minor != null && minor > 0) {
            return (serialNumber + ":" + major + ":" + minor).toUpperCase(Locale.getDefault());
        } else if (major != null && major > 0) {
            return (serialNumber + ":" + major).toUpperCase(Locale.getDefault());
        } else {
            return ("" + serialNumber).toUpperCase(Locale.getDefault());
        }
    }

    public static int proximityValue(BCBeacon.BCProximity inProximity) {
        // Ranks closer proximity lower: immediate is 1, near is 2, far is 3, and null or any other
        // value is 0.
        if (inProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE) {
            return 1;
        } else if (inProximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR) {
            return 2;
        } else if (inProximity == BCBeacon.BCProximity.BC_PROXIMITY_FAR) {
            return 3;
        }
        return 0;
    }

    /**
     * Encrypts the text's default-charset bytes and returns them Base64-encoded; checked crypto
     * exceptions are logged and leave the result null.
     */
    public static String encrypt(String message) {
        String encodedMessage = null;
        Cipher c = null;

        String hexKey = "AES_KEY_PLACEHLD";
        // decrypt derives its key with the same two steps, which lets decrypt(encrypt(s)) return
        // s. The byte count must be a valid AES key length.
        byte[] key = hexKey.getBytes();

        try {
            c = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            Log.e("SecurityUtils", e.toString());
        } catch (NoSuchPaddingException e) {
            Log.e("SecurityUtils", e.toString());
        }

        try {
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        } catch (InvalidKeyException e) {
            Log.e("SecurityUtils", e.toString());
        }

        byte[] outbytes = null;
        try {
            outbytes = c.doFinal(message.getBytes());
            // The DEFAULT flag can add line breaks to the output, and decrypt decodes with the
            // same flag, which accepts them.
            encodedMessage = Base64.encodeToString(outbytes, Base64.DEFAULT);
        } catch (IllegalBlockSizeException e) {
            Log.e("SecurityUtils", e.toString());
        } catch (BadPaddingException e) {
            Log.e("SecurityUtils", e.toString());
        }
        return encodedMessage;

    }

    public static String decrypt(String message) {
        String decodedMessage = null;
        // Base64.decode throws an unchecked IllegalArgumentException on malformed input, and that
        // exception is not caught here.
        byte[] messageInBytes = Base64.decode(message, Base64.DEFAULT);

        Cipher c = null;

        String hexKey = "AES_KEY_PLACEHLD";
        byte[] key = hexKey.getBytes();

        try {
            c = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            Log.e("SecurityUtils", e.toString());
        } catch (NoSuchPaddingException e) {
            Log.e("SecurityUtils", e.toString());
        }

        try {
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        } catch (InvalidKeyException e) {
            Log.e("SecurityUtils", e.toString());
        }

        byte[] outbytes = null;
        try {
            outbytes = c.doFinal(messageInBytes);
            // Rebuilds the text with the default charset, the same charset encrypt used to turn it
            // into bytes.
            decodedMessage = new String(outbytes);
        } catch (IllegalBlockSizeException e) {
            Log.e("SecurityUtils", e.toString());
        } catch (BadPaddingException e) {
            Log.e("SecurityUtils", e.toString());
        }
        return decodedMessage;
    }
}
