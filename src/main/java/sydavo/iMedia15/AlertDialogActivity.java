/*
 * Shows a push alert as a modal dialog. The extras carry an action, an actionWith value and an aps
 * JSON string holding job, title, alert text and badge. If any aps field is missing, no stored
 * user with a non-zero uID matches the job, or action is null, the activity just finishes.
 * Otherwise it sets the launcher badge, plays a sound, posts a status-bar notification and builds
 * a dialog whose buttons depend on the action. Every closing path releases the MediaPlayer and
 * finishes the activity; request and visit can also post to the server or open the main screen.
 */
package sydavo.iMedia15;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import sydavo.database.Users;
import sydavo.database.UsersService;

import java.io.DataOutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class AlertDialogActivity extends Activity {
  /**
   * Application context, reused by sendNotification to build the PendingIntent and the
   * notification.
   */
  Context mContext;
  NotificationManager mNotificationManager;
  NotificationCompat.Builder mBuilder;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = getApplicationContext();

    Bundle alertBundle = getIntent().getExtras();

    String action = alertBundle.getString("action");
    String actionWith = alertBundle.getString("actionWith");

    String job;
    String title;
    String content;
    int badge;

    JSONObject aps;

    // A missing or mistyped aps field throws here, and the activity closes before it touches the
    // database.
    try {
      aps = new JSONObject(alertBundle.getString("aps"));
      job = aps.getString("job");
      title = aps.getString("title");
      content = aps.getString("alert");
      badge = aps.getInt("badge");
    } catch (Exception e) {
      Log.e("AlertDialogActivity", "Something missing");
      finish();
      return;
    }

    UsersService usersDB = new UsersService(getApplicationContext());
    Users user = usersDB.findByJob(job);
    // Only this lookup needs the database, so it is closed before the dialog is built.
    usersDB.closeDatabase();

    // The null action check must stay before the switch below, because switching on a null String
    // throws.
    if (user == null || user.uID == 0 || action == null) {
      finish();
      return;
    }

    //Updates the launcher badge count
    ShortcutBadger.applyCount(getApplicationContext(), badge);

    // One sound player is shared by every branch, and each path that closes the dialog must
    // release it.
    final MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.pop);

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    Log.e("DEV", "Should be alerting!");
    switch (action) {
      case "beacon":
        // With cancelable set to false, back and outside taps are ignored, so only the button can
        // close the dialog.
        alertDialogBuilder.setTitle(title).setMessage(content).setCancelable(false);
        alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            mPlayer.release();
            finish();
          }
        });
        break;
      case "message":
        alertDialogBuilder.setTitle(title).setMessage(content).setCancelable(false);
        alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            mPlayer.release();
            finish();
          }
        });
        break;
      case "accept":
        alertDialogBuilder.setTitle(title).setMessage(content).setCancelable(false);
        alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            mPlayer.release();
            finish();
          }
        });
        break;
      // Dismiss only closes the dialog; Accept also answers the sender, whose id arrives in
      // actionWith.
      case "request":
        alertDialogBuilder.setTitle(title).setMessage(content).setCancelable(false);
        alertDialogBuilder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            mPlayer.release();
            finish();
          }
        });
        alertDialogBuilder.setNegativeButton("Accept", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // The POST runs off the main thread, where Android forbids network calls. The activity
            // finishes right after starting the task and does not wait for the reply.
            AsyncTask<Void, String, String> acceptRequest = new AsyncTask<Void, String, String>() {
              @Override
              protected String doInBackground(Void... params) {
                String strResponseCode = "";
                try {
                  // The job key from the payload picks the path segment on the server.
                  URL url = new URL("https://api.eventhub.example/" + job + "/model_ajax.php");
                  HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

                  //add request header
                  con.setRequestMethod("POST");
                  con.setRequestProperty("User-Agent", "Android");

                  // For actionWith 42 and a user with uID 7, firstName A and lastName B, the body
                  // is action=accept&uID=42&my_info= followed by the URL-encoded
                  // {"uID":"7","firstName":"A","lastName":"B"}, then &mode=0. JSONObject.quote
                  // escapes any quotes inside the names.
                  Log.e("accept", "action=accept&uID=" + actionWith + "&my_info={\"uID\":\"" + user.uID + "\",\"firstName\":\"" + user.firstName + "\",\"lastName\":\"" + user.lastName + "\"}&mode=0");

                  // Send post request
                  String urlParameters = "action=accept&uID=" + URLEncoder.encode(actionWith, "UTF-8") + "&my_info=" + URLEncoder.encode("{\"uID\":\"" + user.uID + "\",\"firstName\":" + JSONObject.quote(user.firstName) + ",\"lastName\":" + JSONObject.quote(user.lastName) + "}", "UTF-8") + "&mode=0";
                  // Output must be enabled before getOutputStream so the connection can send the
                  // form body with the POST.
                  con.setDoOutput(true);
                  DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                  wr.write(urlParameters.getBytes("UTF-8"));
                  wr.flush();
                  wr.close();

                  //read result
                  strResponseCode += con.getResponseCode();
                  // The response code is only logged; an exception leaves it empty and is just
                  // printed.
                  Log.i("DEV", strResponseCode);
                } catch (Exception e) {
                  e.printStackTrace();
                }
                return strResponseCode;
              }
            };
            // The three nulls fill the unused Void parameters.
            acceptRequest.execute(null, null, null);

            mPlayer.release();
            finish();
          }
        });
        break;
      case "visit":
        //Button texts come from the json payload
        String positiveText, neutralText;
        // btn1 and btn2 label the two buttons. If either is missing, the player is released and
        // the activity ends with no dialog, sound or notification.
        try {
          positiveText = aps.getString("btn1");
          neutralText = aps.getString("btn2");
        } catch (Exception e) {
          mPlayer.release();
          finish();
          return;
        }
        alertDialogBuilder.setTitle(title).setMessage(content).setCancelable(false);
        alertDialogBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            mPlayer.release();
            finish();
          }
        });
        alertDialogBuilder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            mPlayer.release();
            // Finishes and clears any registered popout or PDF browser screen, then opens the main
            // screen with actionWith as its visit_notification extra.
            if (PopoutBrowserActivity.mActivity != null) {
              PopoutBrowserActivity.mActivity.finish();
              PopoutBrowserActivity.mActivity = null;
            }
            if (PdfBrowserActivity.mActivity != null) {
              PdfBrowserActivity.mActivity.finish();
              PdfBrowserActivity.mActivity = null;
            }

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("visit_notification", actionWith);
            AlertDialogActivity.this.startActivity(intent);
            finish();
          }
        });
        break;
      // No title, message or button is set here, yet the sound and notification below still fire.
      default:
        Log.e("AlertDialogActivity", "Unknown Action");
        // With no buttons, the back key's cancel is the only way to close the dialog.
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            mPlayer.release();
            finish();
          }
        });
        break;
    }

    // The sound and notification come before the dialog is shown, for every action that reaches
    // this point.
    mPlayer.start();

    sendNotification(title, content);

    alertDialogBuilder.show();
  }

  /**
   * Posts a status-bar notification that opens StartupActivity when tapped.
   */
  private void sendNotification(String title, String msg) {

    mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
            new Intent(mContext, StartupActivity.class), 0);
    // The vibrate pattern waits 0 ms, buzzes for 100 ms, pauses for 200 ms, then buzzes for 300
    // ms.
    mBuilder = new NotificationCompat.Builder(mContext)
            .setSmallIcon(R.mipmap.notification)
            .setContentTitle(title)
            .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(msg))
            .setContentText(msg)
            .setVibrate(new long[]{0, 100, 200, 300});
    mBuilder.setContentIntent(contentIntent);
    // The fixed id 1 makes each new alert replace the previous notification instead of stacking.
    mNotificationManager.notify(1, mBuilder.build());

  }
}
