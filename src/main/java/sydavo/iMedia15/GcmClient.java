/*
 * Registers the device with GCM and reports the token to the event backend. The constructor checks
 * Play services and reads the stored registration ID. With no usable ID it registers in the
 * background; otherwise it resends the ID only when it differs from the token the caller already
 * holds. A successful registration reports the ID and then saves it with the current app version
 * in SharedPreferences. getRegistrationId is static so other classes, such as the beacon service,
 * can read the token.
 */
package sydavo.iMedia15;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import sydavo.database.UsersService;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GcmClient {

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    Activity mActivity;
    GoogleCloudMessaging gcm = null;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    String uID = null;
    /**
     * Holds the latest registration ID. sendRegistrationIdToBackend reads it when its task runs,
     * not when the task is scheduled.
     */
    String regId = null;

    GcmClient(Activity act, String userID, String oldToken) {
        mActivity = act;
        uID = userID;

        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(mActivity);
            regId = getRegistrationId(mActivity);

            // getRegistrationId returns "" rather than null when the ID is missing or was saved
            // under another app version, so either case triggers a new registration.
            if (regId.isEmpty()) {
                registerInBackground();
            } else {
                // If the caller's token already matches, the backend is up to date and nothing is
                // sent.
                if (!regId.equals(oldToken)) {
                    sendRegistrationIdToBackend();
                }
            }
            Log.e("GCM Client", "Valid Google Play Services APK found in foreground");
        } else {
            Log.e("GCM Client", "No valid Google Play Services APK found.");
        }
    }

    private void registerInBackground() {
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                boolean pass = false;
                //失敗的話十次機會
                for (int i = 0; pass == false && i < 10; i++) {
                    try {
                        regId = gcm.register(SENDER_ID);
                        msg = "Device registered, registration ID=" + regId;
                        // Sending before storing still uses the new ID, because the async task
                        // reads the regId field just assigned above.
                        sendRegistrationIdToBackend();
                        storeRegistrationId(mActivity, regId);
                        pass = true;
                        Log.e("AMY", "Valid Google Play Services APK found in background");
                    } catch (Exception ex) {
                        msg = "Error :" + ex.getMessage();
                    }
                }
                Log.e("GCM Client", msg);
                return msg;
            }
        }.execute(null, null, null);
    }

    public void sendRegistrationIdToBackend() {
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String strResponseCode = "";
                try {
                    Log.e("sendRegister", MainActivity.HOST + MainActivity.JOB + "/register_device.php?device_token=" + regId + "&uID=" + uID + "&type=android");
                    URL url = new URL(MainActivity.HOST + MainActivity.JOB + "/register_device.php?device_token=" + regId + "&uID=" + uID + "&type=android");
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent", "Android");

                    //push新的token并刷新數據庫
                    UsersService usersDB = new UsersService(mActivity.getApplicationContext());
                    usersDB.updateTokenByJob(MainActivity.JOB, regId);
                    usersDB.closeDatabase();

                    strResponseCode += connection.getResponseCode();
                    Log.e("sendRegister", strResponseCode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return strResponseCode;
            }
        }.execute(null, null, null);
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("GCM Client", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        // The app versionCode is saved next to the ID so getRegistrationId can reject the ID after
        // an app update.
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A recoverable problem shows Google's dialog; otherwise the activity is finished.
            // Both paths return false, so the constructor skips registration.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil
                        .getErrorDialog(resultCode, mActivity, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.e("GCM Client", "This device is not supported.");
                mActivity.finish();
            }
            return false;
        }
        return true;
    }

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.e("GCM Client", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is discarded.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.e("GCM Client", "App version changed.");
            return "";
        }
        return registrationId;
    }

    public static SharedPreferences getGCMPreferences(Context context) {
        // The prefs file is named after MainActivity's simple name in private mode. The static and
        // instance paths share it.
        return context.getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked lookup failure into an unchecked exception, so callers need no try
            // block.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
