/*
 * Delivers push messages as the platform's push broadcast and checks the alert screen each one
 * opens. The checks cover which actions show a dialog, the notification posted and the accept post
 * sent when a request is answered. They also cover how a visit alert closes an open pop-out and
 * makes the main screen run a script. A push for a job other than the signed-in one, or whose aps
 * lacks the alert text, gives an alert screen that finishes during setup, which push reports as
 * null.
 */
package sydavo.iMedia15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sydavo.iMedia15.AppHost.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standins.EventBackend;

@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * The sound is registered as lasting 120 ms and ready without delay, so the alert screen can
   * play it.
   */
  @Before
  public void soundIsThere() {
    // The host's part: Robolectric's MediaPlayer plays only sounds it has been told of.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://sydavo.iMedia15/" + R.raw.pop),
        new ShadowMediaPlayer.MediaInfo(120, 0));
  }

  /** Push service delivers a message; returns the alert screen it opened, or null. */
  private AlertDialogActivity push(String aps, String action, String actionWith) {
    // The action name is itself an extra key whose value is the action's argument, e.g. "request"
    // with "77"; the package category routes the broadcast to this app's receiver.
    Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
        .putExtra("from", "1234").putExtra("aps", aps).putExtra(action, actionWith);
    app.sendOrderedBroadcast(message, null);
    idle();
    Intent alert = shadowOf(app).getNextStartedActivity();
    assertEquals(AlertDialogActivity.class.getName(), alert.getComponent().getClassName());
    AlertDialogActivity activity = Robolectric.buildActivity(AlertDialogActivity.class, alert).setup().get();
    // The helper requires an alert screen to start; a push that should show nothing is seen as the
    // screen finishing during setup.
    return activity.isFinishing() ? null : activity;
  }

  private static String aps(String job, String extra) {
    // The extra text is appended inside the JSON object, so it must begin with a comma, as the
    // visit buttons do.
    return "{\"job\":\"" + job + "\",\"title\":\"Hello\",\"alert\":\"Ann wants to meet\",\"badge\":3" + extra + "}";
  }

  @Test
  public void pushShowsAlertByActionAndAnswers() throws Exception {
    EventBackend backend = EventBackend.start();
    // The accented last name checks that it reaches my_info unchanged.
    bridge(signedIn()).save_user(USER.replace("Lee", "Lí"));
    idle();

    for (String action : new String[] {"beacon", "message", "accept"}) {
      // Each of these three actions, given "1", shows the alert text with a single OK neutral
      // button.
      assertNotNull(push(aps("AB12", ""), action, "1"));
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Ann wants to meet", shadowOf(dialog).getMessage().toString());
      assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }
    // Notification id 1 carries the aps title, and tapping it leads to StartupActivity.
    Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    assertEquals("Hello", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(StartupActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

    AlertDialogActivity request = push(aps("AB12", ""), "request", "77");
    // Pressing the request dialog's negative button finishes the screen and posts action accept
    // for requester 77.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertTrue(request.isFinishing());
    await(() -> !backend.posts.isEmpty());
    Map<String, String> accept = backend.posts.get(0);
    assertEquals("accept", accept.get("action"));
    assertEquals("77", accept.get("uID"));
    // my_info holds just the signed-in uID, first name and last name.
    assertEquals("{\"uID\":\"5\",\"firstName\":\"Ann\",\"lastName\":\"Lí\"}", accept.get("my_info"));
    assertEquals("AB12", accept.get("job"));

    // A pop-out screen opened over the main screen, which stopped after it started.
    ActivityController<MainActivity> under = Robolectric.buildActivity(MainActivity.class).setup().pause();
    Activity popout = Robolectric.buildActivity(PopoutBrowserActivity.class,
        new Intent(app, PopoutBrowserActivity.class).putExtra("url", "https://other.example/news")).setup().get();
    under.stop();
    AlertDialogActivity visit = push(aps("AB12", ",\"btn1\":\"Later\",\"btn2\":\"Go\""), "visit", "room-7");
    // The visit aps names two buttons, and the neutral one is the one pressed here.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    idle();
    Intent toMain = shadowOf(visit).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
    // The visit finishes the open pop-out and starts the main screen, which loads
    // visit_notification with the room argument.
    assertTrue(popout.isFinishing());
    assertEquals("javascript:main.visit_notification(\"room-7\");", lastUrl(main(toMain)));
  }

  @Test
  public void pushShowsNothingWithoutSignedInUserOrWithAnApsFieldMissing() {
    signedIn();
    // Clearing earlier dialogs lets the final check see only what these two pushes showed.
    ShadowAlertDialog.reset();
    assertNull(push(aps("ZZ99", ""), "message", "1"));
    // Unlike the first push, which names a job other than the signed-in AB12, this aps lacks the
    // alert field.
    assertNull(push("{\"job\":\"AB12\",\"title\":\"Hello\",\"badge\":3}", "message", "1"));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
