/*
 * Handles incoming GCM broadcasts. Send-error and deleted notices are only logged. Any other
 * message with extras has its payload copied into a bundle, and AlertDialogActivity opens in a new
 * task with that bundle.
 */
package sydavo.iMedia15;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Iterator;
import java.util.Set;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("AMY", "received");
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            Log.e("onReceive", "Send error: " + intent.getExtras().toString());
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            Log.e("onReceive", "Deleted messages on server: " + intent.getExtras().toString());
        } else {

            //解析 GCM 訊息
            Bundle alertBundle = new Bundle();  //要傳給 AlertDialogActivity
            Bundle gcmData = intent.getExtras();
            if (gcmData != null) {

                //儲存資訊
                Set<String> set = gcmData.keySet();
                Iterator<String> iterator = set.iterator();
                String key;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    // Bookkeeping keys are dropped and "aps" is copied as is. Any other key
                    // becomes action, with its value as actionWith. Extras {from, aps, url=x} give
                    // aps plus action="url", actionWith="x". With several unknown keys, the key
                    // iterated last overwrites the earlier pair.
                    switch (key) {
                        case "from"://送出者
                            break;
                        case "collapse_key":
                            break;
                        case "google.sent_time"://送出時間
                            break;
                        case "google.message_id":
                            break;
                        case "aps":
                            alertBundle.putString("aps", gcmData.getString("aps"));
                            break;
                        default:
                            alertBundle.putString("action", key);
                            // The concatenation turns a null value into "null" and any non-string
                            // value into its toString.
                            alertBundle.putString("actionWith", "" + gcmData.get(key));
                            break;
                    }
                }

                Log.e("GcmBroadcastReceiver", "go alert");

                // alert
                Intent i = new Intent(context, AlertDialogActivity.class);
                // NEW_TASK is required because a receiver's Context is not an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtras(alertBundle);
                context.startActivity(i);
            }
        }
        // RESULT_OK is set for every message type, error notices included.
        setResultCode(Activity.RESULT_OK);
    }

}
