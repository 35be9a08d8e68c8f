/*
 * Looks up the device's advertising ID on a background thread and hands it to the identity
 * provider. doInBackground calls fetchAdvertisingId, and onPostExecute receives its String result
 * and stores it only when it is not blank.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

final class AdvertisingIdTask extends AsyncTask<Object, Object, Object> {

    @Override
    protected final Object doInBackground(Object... params) {
        // Google's advertising ID lookup blocks, so it runs here rather than on the UI thread.
        return fetchAdvertisingId();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String advertisingId = (String) result;
        // Blank results from the fallback paths are skipped, so any identity value set earlier is
        // kept.
        if (!AccountTokenUtil.isBlank(advertisingId)) {
            ServiceLocator.InstanceHolder.instance.getIdentityProvider().setIdentityValue(advertisingId);
        }
    }

    private static String fetchAdvertisingId() {
        // Returned unchanged when there is no service context, when ad tracking is limited, or
        // when one of the four caught exceptions occurs.
        String advertisingId = "";

        try {
            if (ValteNorSDKService.getServiceContext() != null) {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ValteNorSDKService.getServiceContext());
                if (!adInfo.isLimitAdTrackingEnabled()) {
                    advertisingId = adInfo.getId();
                }
            }
        } catch (IllegalStateException ise) {
            Log.e("GetAdvertisingIdTask", ise.toString());
        } catch (GooglePlayServicesRepairableException ex) {
            Log.e("GetAdvertisingIdTask", ex.toString());
        } catch (GooglePlayServicesNotAvailableException ex) {
            Log.e("GetAdvertisingIdTask", ex.toString());
        } catch (IOException ex) {
            Log.e("GetAdvertisingIdTask", ex.toString());
        }

        return advertisingId;
    }
}
