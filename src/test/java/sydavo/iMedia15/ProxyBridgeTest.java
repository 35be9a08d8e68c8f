/*
 * Calls the JavaScript bridge that the main screen registers as "ProxyBridge" the way the page
 * would, then checks the results. These are the user row stored under job AB12, scripts loaded
 * back into the web view, the device token on the event backend and the intents for the contacts
 * and gallery screens. Each test starts from signedIn, which follows the AB12 job page and saves
 * the sample user through the bridge.
 */
package sydavo.iMedia15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static sydavo.iMedia15.AppHost.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import sydavo.database.Users;
import sydavo.database.UsersService;
import standins.EventBackend;

@RunWith(RobolectricTestRunner.class)
public class ProxyBridgeTest {

  /**
   * Opens its own UsersService and closes it right after the read, so each check sees what the app
   * wrote and leaves no connection open.
   */
  private static Users stored(Activity activity) {
    UsersService users = new UsersService(activity);
    Users user = users.findByJob("AB12");
    users.closeDatabase();
    return user;
  }

  @Test
  public void pageSavesThenLogsOutUser() {
    MainActivity main = signedIn();
    Users user = stored(main);
    assertEquals(5, (int) user.uID);
    assertEquals("ann@example.org", user.uEmail);
    assertEquals("555-0100", user.phone);

    // Saving again for the same job makes findByJob return the new last name.
    bridge(main).save_user(USER.replace("Lee", "Li"));
    idle();
    assertEquals("Li", stored(main).lastName);

    // Logout keeps a row for the job, because stored still returns one, but resets uID to 0 and
    // the email to empty.
    bridge(main).logout("");
    idle();
    assertEquals(0, (int) stored(main).uID);
    assertEquals("", stored(main).uEmail);
  }

  @Test
  public void autoLoginHandsStoredUserToPage() {
    MainActivity main = signedIn();
    bridge(main).auto_login();
    idle();
    assertEquals("javascript:main.do_login(\"ann@example.org\", 5);", lastUrl(main));
  }

  @Test
  public void sendTokenRegistersDeviceWithBackend() throws Exception {
    EventBackend backend = EventBackend.start();
    MainActivity main = signedIn();
    bridge(main).send_token();
    // Registration finishes off the main thread, so this polls for the backend key "AB12/5", job
    // then uID, and for the locally kept id.
    await(() -> backend.deviceTokens.containsKey("AB12/5") && !GcmClient.getRegistrationId(main).isEmpty());

    String token = backend.deviceTokens.get("AB12/5");
    assertNotNull(token);
    assertEquals(token, GcmClient.getRegistrationId(main));
    // The one token is held in three places: the backend, the registration store and the user row.
    assertEquals(token, stored(main).token);
  }

  @Test
  public void addContactAsksPermissionThenOpensPrefilledInsertScreen() throws Exception {
    MainActivity main = signedIn();
    bridge(main).addContact(USER);
    idle();
    // Without the permission, addContact requests WRITE_CONTACTS with request code 2 and opens
    // nothing but the permission screen.
    assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
    assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    // Only the permission screen opened.
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
    assertNull(shadowOf(main).getNextStartedActivity());

    shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
    bridge(main).addContact(USER);
    // Once granted, the insert screen opens asynchronously, so the test waits for it before
    // reading it.
    await(() -> shadowOf(main).peekNextStartedActivity() != null);
    Intent insert = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSERT, insert.getAction());
    assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
    assertEquals("Ann Lee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
    assertEquals("555-0100", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    assertEquals("ann@example.org", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    // Company and title arrive with a trailing space, as these assertions expect.
    assertEquals("Acme ", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
    assertEquals("CTO ", insert.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE));
  }

  @Test
  public void galleryPhotoReachesPage() {
    MainActivity main = signedIn();
    shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // With storage permission granted, the gallery picker opens for a result.
    bridge(main).startCameraActivity("avatar");
    idle();
    IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

    // The gallery hands back a picture of three bytes.
    Uri picture = Uri.parse("content://media/external/images/media/7");
    shadowOf(main.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[] {1, 2, 3}));
    shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
    // The bytes 1, 2, 3 Base64-encode to "AQID", sent with uID '5' and the "avatar" name given to
    // startCameraActivity.
    assertEquals("javascript:update_photo('AQID', '5', \"avatar\");", lastUrl(main));
  }
}
