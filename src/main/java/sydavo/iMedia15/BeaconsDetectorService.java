/*
 * Runs a background service that starts the beacon SDK and reacts to its site and ranging
 * callbacks. Each ranging pass updates two static maps shared across the process: whether each
 * beacon was seen in the latest pass, and which site it belongs to. A beacon missing from a pass,
 * or whose site is exited, is dropped from both maps. For ranged beacons in a site whose name
 * contains "Treasure", it posts push and log requests to the job URL read from JobUrlService, at
 * most once per ten seconds. The SDK starts only on an onCreate that finds isRunning false;
 * onDestroy stops updates and clears the flag.
 */
package sydavo.iMedia15;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCMicroLocation;
import com.valtenor.sdk.BCMicroLocationManager;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.ValteNorSDK;
import com.valtenor.sdk.IValteNorSDKCallback;

import sydavo.database.JobUrlService;

import java.io.DataOutputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

public class BeaconsDetectorService extends Service {

    private static final String APP_TOKEN = "YOUR_VALTENOR_APP_TOKEN";
    public static boolean isRunning = false;
    /**
     * Keyed by iBeacon key; true means the beacon was seen in the latest ranging pass of its site.
     * ConcurrentHashMap lets the loops below remove entries while iterating keySet without a
     * ConcurrentModificationException.
     */
    public static Map<String, Boolean> beaconsInside = new ConcurrentHashMap<>();
    /**
     * Maps an iBeacon key to the name of the first site it was ranged in; onDidBeaconExit clears
     * it together with beaconsInside.
     */
    public static Map<String, String> beaconsSiteName = new ConcurrentHashMap<>();
    /**
     * Copied from BaseWebViewActivity.mActivity in onCreate and used only as the Context for
     * reading the stored registration token.
     */
    Activity mActivity;

    /**
     * Last accepted entrance and treasure events. Both are shared by all beacons, so each throttle
     * applies to the whole service rather than to each beacon.
     */
    public Timestamp welcomeTimestamp = null;
    public Timestamp treasureTimestamp = null;

    private IValteNorSDKCallback mValteNorSDKCallback = new IValteNorSDKCallback() {
        @Override
        public void onDidUpdateNearbySites(List<BCSite> list) {

        }

        @Override
        public void onDidEnterSite(BCSite site) {
            Log.e("ValteNorSDKCallback", "Site: " + site.getName() + " is enter");
        }

        @Override
        public void onDidExitSite(BCSite site) {
            //清除所有屬於那個 site 的 beacon
            for (String key : beaconsInside.keySet()) {
                // Removing entries while this loop iterates is allowed by the concurrent map's
                // weakly consistent key set.
                if (site.getName().equals(beaconsSiteName.get(key))) {
                    onDidBeaconExit(key);
                }
            }
            Log.e("ValteNorSDKCallback", "Site: " + site.getName() + " is Exit");
        }

        @Override
        public void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeacon> beaconsList) {
            Calendar timeStampNow = Calendar.getInstance();
            Timestamp currentTimeStamp = new Timestamp(timeStampNow.getTime().getTime());
            String entrance = "Entrance";
            String treasure = "Treasure";

            //先將此 site 已知的 beacon 設定為 outside
            for (String key : beaconsInside.keySet()) {
                // Reset step: every known beacon of this site starts the pass as outside, so any
                // beacon not ranged again below stays false and is removed at the end.
                if (site.getName().equals(beaconsSiteName.get(key))) {
                    beaconsInside.put(key, false);
                }
            }

            for (BCBeacon beacon : beaconsList) {
                //將偵測到的 beacon 設定為 inside
                beaconsInside.put(beacon.getIBeaconKey(), true);

                //若 beacon 還沒有所屬的 site, 將此 beacon 歸到目前的 site
                if (beaconsSiteName.containsKey(beacon.getIBeaconKey()) == false) {
                    // A beacon keeps the site it was first ranged in, even if a later pass of
                    // another site also reports it.
                    beaconsSiteName.put(beacon.getIBeaconKey(), site.getName());
                }

                // Proximity code sent to the server: 1 immediate, 2 near, 3 far, 0 unknown or any
                // other value.
                int proximity = 0;
                BCBeacon.BCProximity bcProximity = beacon.getProximity();
                if (bcProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE) {
                    proximity = 1;
                } else if (bcProximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR) {
                    proximity = 2;
                } else if (bcProximity == BCBeacon.BCProximity.BC_PROXIMITY_FAR) {
                    proximity = 3;
                } else if (bcProximity == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                    proximity = 0;
                }

                // The job URL is read again from the database for every ranged beacon. When none
                // is stored (null, empty or the text "null"), the beacon is still marked inside,
                // but no event is evaluated for it.
                JobUrlService jus = new JobUrlService(getApplicationContext());
                String jobURL = jus.find();
                jus.closeDatabase();

                if (jobURL == null || "".equals(jobURL) || "null".equals(jobURL)) {
                    continue;
                }

                String siteString = site.getName();

                if (siteString.contains(entrance)) {//歡迎訊息

                    // Entrance: a repeat within DAY_IN_MILLIS is skipped, and otherwise only
                    // welcomeTimestamp is refreshed. A gap of 86400000 ms is skipped because of
                    // <=; a gap of 86400001 ms is accepted.
                    if (welcomeTimestamp != null && currentTimeStamp.getTime() - welcomeTimestamp.getTime() <= DateUtils.DAY_IN_MILLIS) {
                        continue;
                    }
                    welcomeTimestamp = new Timestamp(timeStampNow.getTime().getTime());

                } else if (siteString.contains(treasure)) {//尋寶遊戲
                    // Treasure events only count at immediate (1) or near (2) range.
                    if (proximity != 1 && proximity != 2) {
                        continue;
                    }

                    // With treasureTimestamp at t, a beacon at t+10000 ms is skipped (not greater
                    // than 10000) and one at t+10001 ms sends. Because the timestamp is shared,
                    // one send per ten seconds covers all treasure beacons.
                    if (treasureTimestamp == null || currentTimeStamp.getTime() - treasureTimestamp.getTime() > 10000) {
                        treasureTimestamp = new Timestamp(timeStampNow.getTime().getTime());

                        // The beacon's minor value tells the server which beacon triggered the
                        // pass.
                        String minor = String.valueOf(beacon.getMinor());
                        make_a_pass(jobURL, minor, String.valueOf(proximity));
                    }
                }
            }

            //清除所有已經出去的 beacon
            for (String key : beaconsInside.keySet()) {
                // Beacons still false are this site's beacons that were not ranged in this pass.
                // False entries from other sites were already removed at the end of their own
                // passes.
                if (beaconsInside.get(key) == false) {
                    onDidBeaconExit(key);
                }
            }
        }

        @Override
        public void onDidUpdateMicroLocation(List<BCMicroLocation> list) {

        }

        // Forgets a beacon in both maps. It is called on site exit and at the end of each ranging
        // pass.
        public void onDidBeaconExit(String beacon) {
            beaconsInside.remove(beacon);
            beaconsSiteName.remove(beacon);
            Log.e("ValteNorSDKCallback", beacon + " is left");
        }

        // Fires two independent POSTs to jobURL + "model_ajax.php" on AsyncTask threads:
        // action=push (with mode=0) and action=log. Both send the GCM token, minor and proximity
        // as a form body. The two requests have no order between them, and a failure in either is
        // only printed.
        public void make_a_pass(final String jobURL, final String minor, final String proximity) {
            new AsyncTask<Void, String, String>() {
                @Override
                protected String doInBackground(Void... param) {
                    String strResponseCode = "";
                    try {
                        Log.e("post push", jobURL);
                        URL url = new URL(jobURL + "model_ajax.php");
                        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("User-Agent", "Android");
                        String urlParameters = "action=push";
                        // getRegistrationId returns "" when no ID is stored or the app version
                        // changed, and the request then goes out with an empty token.
                        urlParameters += "&token=" + GcmClient.getRegistrationId(mActivity);
                        urlParameters += "&minor=" + minor;
                        urlParameters += "&proximity=" + proximity;
                        urlParameters += "&mode=" + 0;
                        urlParameters += "&beacon=" + "";

                        connection.setDoOutput(true);

                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        wr.writeBytes(urlParameters);
                        wr.flush();
                        wr.close();

                        // getResponseCode completes the exchange. Any URL or network exception is
                        // printed, and the response-code string stays empty.
                        strResponseCode += connection.getResponseCode();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return strResponseCode;
                }
            }.execute(null, null, null);

            new AsyncTask<Void, String, String>() {
                @Override
                protected String doInBackground(Void... param) {
                    String strResponseCode = "";
                    try {
                        Log.e("post log", jobURL);
                        URL url = new URL(jobURL + "model_ajax.php");
                        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("User-Agent", "Android");
                        String urlParameters = "action=log";
                        urlParameters += "&token=" + GcmClient.getRegistrationId(mActivity);
                        urlParameters += "&minor=" + minor;
                        urlParameters += "&proximity=" + proximity;
                        urlParameters += "&beacon=" + "";

                        connection.setDoOutput(true);

                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        wr.writeBytes(urlParameters);
                        wr.flush();
                        wr.close();

                        strResponseCode += connection.getResponseCode();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return strResponseCode;
                }
            }.execute(null, null, null);
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        // isRunning is static, so a service instance created again in the same process does not
        // start the SDK or register the callback a second time.
        if (!isRunning) {
            isRunning = true;
            ValteNorSDK.startPurringWithAppToken(this, APP_TOKEN);
            BCMicroLocationManager.getInstance().startUpdatingMicroLocation(mValteNorSDKCallback);
            Log.e("ValteNor", "OK");
        }
        // Assigned outside the guard, so every new instance picks up the current activity.
        mActivity = BaseWebViewActivity.mActivity;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the same callback instance that onCreate passed to
        // startUpdatingMicroLocation.
        BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(mValteNorSDKCallback);
        isRunning = false;
    }

}
