/*
 * Static entry point that hands configuration straight to ValteNorSDKService and starts or stops
 * that service through a stored context. The options, app token and credentials go through static
 * calls on the service, while startPurringWithAppToken instead passes its token inside the start
 * intent. A start call must come first, because stopPurring and getApplicationContext use the
 * context it saves and do nothing or return null without it. The string constants below are Bundle
 * and Intent keys; for example, BCTeam reads EXTRA_OPERATION_TYPE and the list keys from operation
 * replies.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Static entry point for the SDK. It forwards configuration to ValteNorSDKService and starts or
 * stops that service.
 */
public class ValteNorSDK {

    // Debugging
    public static final boolean DBG = false;

//*********************************************************************************************
//
// 3. Options
//
//*********************************************************************************************

    /** BC_OPTION_USE_STAGE_API */
    public static final String BC_OPTION_USE_STAGE_API = "BC_OPTION_USE_STAGE_API";
    /** BC_OPTION_BEACON_VISIT_TRACKING_ENABLED */
    public static final String BC_OPTION_BEACON_VISIT_TRACKING_ENABLED = "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED";
    /** BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP */
    public static final String BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP = "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP";
    /** BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP */
    public static final String BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP = "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP";

    /**
     * The map is handed to the service unchanged, with no checking here; the BC_OPTION_ constants
     * above are the option names this class defines for it.
     */
    public static void setOptions(Map<String, String> options) {
        ValteNorSDKService.setOptions(options);
    }

//*********************************************************************************************
//
// 4. Authentication and Initialization
//
//*********************************************************************************************
    
    /**
     * Sets token for an app. For getting the all apps associated with a user, check
     * {@link BCTeam#getApps(boolean, IBCTeamOperationCallback)}
     * @param token token of an app.
     */
    public static void setAppToken(String token) {
        // Stores the token through a static call on the service; startPurringWithAppToken delivers
        // a token in the start intent instead.
        ValteNorSDKService.setAppToken(token);
    }

    /**
     * Sets credentials with user name and password.
     * @param userName user name of an app user
     * @param password password of an app user
     */
    public static void setCredentialsWithUserName(String userName, String password) {
        // Both values are passed through unchanged; nothing is validated or kept in this class.
        ValteNorSDKService.setCredentialsWithUserName(userName, password);
    }

    
//*********************************************************************************************
//
// 5. SDK service
//
//*********************************************************************************************
    
    /** ACTION_DID_START_VALTENOR_SDK_SERVICE */
    public static final String ACTION_DID_START_VALTENOR_SDK_SERVICE = "com.valtenor.sdk.ACTION_DID_START_VALTENOR_SDK_SERVICE";
    /** ACTION_DID_CACHE_SITE */
    public static final String ACTION_DID_CACHE_SITE = "com.valtenor.sdk.ACTION_DID_CACHE_SITE";

    /** EXTRA_MICRO_LOCATION */
    public static final String EXTRA_MICRO_LOCATION = "ValteNorSDK_MICRO_LOCATION";
    /** EXTRA_MICRO_LOCATIONS */
    public static final String EXTRA_MICRO_LOCATIONS = "ValteNorSDK_MICRO_LOCATIONS";
    /** EXTRA_BEACON_REGION */
    public static final String EXTRA_BEACON_REGION = "ValteNorSDK_BEACON_REGION";
    /** EXTRA_BEACON_REGIONS */
    public static final String EXTRA_BEACON_REGIONS = "ValteNorSDK_BEACON_REGIONS";
    /** EXTRA_BEACON */
    public static final String EXTRA_BEACON = "ValteNorSDK_BEACON";
    /** EXTRA_BEACONS */
    public static final String EXTRA_BEACONS = "ValteNorSDK_BEACONS";
    /** EXTRA_RSSI */
    public static final String EXTRA_RSSI = "ValteNorSDK_RSSI";
    /** EXTRA_UUID */
    public static final String EXTRA_UUID = "ValteNorSDK_UUID";
    /** EXTRA_PERSON */
    public static final String EXTRA_PERSON = "ValteNorSDK_PERSON";
    /** EXTRA_DEVICE */
    public static final String EXTRA_DEVICE = "ValteNorSDK_DEVICE";
    /** EXTRA_TEAM_INSIGHTS */
    public static final String EXTRA_TEAM_INSIGHTS = "ValteNorSDK_TEAM_INSIGHTS";
    /**
     * Extra key for a scan record. Like the other extras, it uses the ValteNorSDK_ prefix.
     */
    public static final String EXTRA_SCAN_RECORD = "ValteNorSDK_SCAN_RECORD";

    /** Stop the ValteNorSDKService */
    public static void stopPurring() {
        // The field stays null until startPurring or startPurringWithAppToken has run; before
        // that, stopping is a silent no-op.
        if (contextRef != null) {
            Context context = contextRef.get();
            // The weak reference may have been cleared once its context was collected, and then no
            // stop request is sent.
            if (context != null) {
                context.stopService(new Intent(context, ValteNorSDKService.class));
            }
        }
    }

    /** Start the ValteNorSDKService */
    public static void startPurring(Context context) {
        // The context is saved before the service starts so that stopPurring and
        // getApplicationContext reach the same one later; holding it weakly keeps this static
        // field from keeping the context alive.
        contextRef = new WeakReference<>(context);
        context.startService(new Intent(context, ValteNorSDKService.class));
    }

    /** Start the ValteNorSDKService with given App Token*/
    public static void startPurringWithAppToken(Context context, String appToken) {
        contextRef = new WeakReference<>(context);
        Intent intent = new Intent(context, ValteNorSDKService.class);
        // The token travels under EXTRA_APP_TOKEN in the start intent rather than through
        // setAppToken.
        intent.putExtra(EXTRA_APP_TOKEN, appToken);
        context.startService(intent);
    }

    /**
     * One static slot shared by all start calls; each start overwrites it, so the most recent
     * context wins.
     */
    private static WeakReference<Context> contextRef;

    public static Context getApplicationContext() {
        // Returns null before any start call, or after the saved context has been collected.
        return contextRef != null ? contextRef.get() : null;
    }
    
//*********************************************************************************************
//
// 6. Beacon scan mode
//
//*********************************************************************************************

    public static final int BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE = 0;
    /**
     * The five scan states are plain, distinct int codes from 0 to 4, and nothing in this class
     * maps them any further.
     */
    public static final int BC_SCAN_STATE_APP_FOREGROUNDED = 1;
    public static final int BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE = 2;
    public static final int BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE = 3;
    public static final int BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE = 4;
    
    
//*********************************************************************************************
//
// 13. Notifications
//
//*********************************************************************************************
    
    // Notification Constants.
    public static final String EXTRA_OPERATION_TYPE = "ValteNorSDK_OPERATION_TYPE";
    
    /**
     * These keys name entries in result Bundles and Intents; BCTeam's listener reads
     * EXTRA_OPERATION_TYPE first to decide which list key, such as EXTRA_APPS or EXTRA_SITES, to
     * read.
     */
    public static final String EXTRA_PLATFORM_TYPES = "ValteNorSDK_PLATFORM_TYPES";
    
    public static final String EXTRA_SITE_ACCESS_TYPES = "ValteNorSDK_SITE_ACCESS_TYPES";
    
    public static final String EXTRA_TARGET_SPEEDS = "ValteNorSDK_TARGET_SPEEDS";
    
    public static final String EXTRA_BEACON_MODES = "ValteNorSDK_BEACON_MODES";
    
    /**
     * BCTeam reads this list into its category cache and stamps the time of the load.
     */
    public static final String EXTRA_CATEGORIES = "ValteNorSDK_CATEGORIES";

    public static final String EXTRA_BEACON_LOUDNESSES = "ValteNorSDK_BEACON_LOUDNESSES";
    
    public static final String EXTRA_TEAMS = "ValteNorSDK_TEAMS";
    
    public static final String EXTRA_TEAMMATES = "ValteNorSDK_TEAMMATES";
    
    /**
     * BCTeam reads this list, copies it into its cached app array and records when it was filled.
     */
    public static final String EXTRA_APPS = "ValteNorSDK_APPS";

    /**
     * BCTeam passes this list straight to its callback without storing it; its cached sites come
     * from the site manager.
     */
    public static final String EXTRA_SITES = "ValteNorSDK_SITES";
    
    public static final String EXTRA_SITE = "ValteNorSDK_SITE";
    
    public static final String EXTRA_ALERTS = "ValteNorSDK_ALERTS";
    
    public static final String EXTRA_JSON_DATA = "ValteNorSDK_JSON_DATA";
    
    public static final String EXTRA_ERROR = "ValteNorSDK_ERROR";
    
    /**
     * BCTeam caches the invite list read under this key along with its load time.
     */
    public static final String EXTRA_TEAM_INVITES = "ValteNorSDK_TEAM_INVITES";
    
    /**
     * Used by startPurringWithAppToken; a static constant can be declared after the method that
     * refers to it.
     */
    public static final String EXTRA_APP_TOKEN = "ValteNorSDK_APP_TOKEN";

}
