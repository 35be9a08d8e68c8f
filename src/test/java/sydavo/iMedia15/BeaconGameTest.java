/*
 * Runs the beacon game end to end, going from the splash screen to the main screen and through
 * page sign-in and token registration. The main screen starts the detector service, which the SDK
 * host then feeds, using the API data read from the stubs folder. A treasure beacon is advertised
 * until the backend holds two posts, and then for more than four seconds longer. The post count
 * staying at two shows that the same beacon is not posted again within that time.
 */
package sydavo.iMedia15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static sydavo.iMedia15.AppHost.bridge;
import static sydavo.iMedia15.AppHost.link;

import android.os.Looper;

import com.valtenor.sdk.BeaconHost;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.EventBackend;

/** The beacon game from the app's start, against the shipped vendor-API data. */
@RunWith(RobolectricTestRunner.class)
public class BeaconGameTest {

  @Test
  public void nearTreasureBeaconPostsPushAndLogOnceIn10Seconds() throws Exception {
    EventBackend backend = EventBackend.start();
    BeaconHost sdk = new BeaconHost(new String(Files.readAllBytes(Paths.get("stubs/vendor-api.json")), "UTF-8"));
    StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
    // One second of looper time lets the splash screen's delayed start of the main screen run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(startup).getNextStartedActivity()).setup().get();
    link(main, AppHost.JOB_PAGE);
    bridge(main).save_user(AppHost.USER);
    bridge(main).send_token();
    // Waits for a non-empty registration id, so each post below can be checked against the same
    // token.
    BeaconHost.await(() -> !GcmClient.getRegistrationId(main).isEmpty(), 5000);
    // Held as Android holds a running service (the SDK keeps its callback weakly).
    BeaconsDetectorService detector = Robolectric.buildService(BeaconsDetectorService.class,
        shadowOf(main).getNextStartedService()).create().startCommand(0, 1).get();
    sdk.runStartedService();

    byte[] treasure2 = BeaconHost.advert(BeaconHost.UUID, 1, 2);
    sdk.advertiseUntil(treasure2, -55, () -> backend.posts.size() >= 2, 20000);
    long firstPair = System.currentTimeMillis();
    // Advertising continues for more than 4000 ms after the first pair arrived; an exact count of
    // 2 afterwards means no repeat post in that window.
    sdk.advertiseUntil(treasure2, -55, () -> System.currentTimeMillis() - firstPair > 4000, 5000);
    assertEquals(2, backend.posts.size());
    for (Map<String, String> post : backend.posts) {
      assertEquals("AB12", post.get("job"));
      assertEquals(GcmClient.getRegistrationId(main), post.get("token"));
      assertEquals("2", post.get("minor"));
      assertEquals("2", post.get("proximity"));
    }
    // The push post, with mode 0, comes first and the log post second, all carrying job AB12,
    // minor 2 and proximity 2.
    assertEquals("push", backend.posts.get(0).get("action"));
    assertEquals("0", backend.posts.get(0).get("mode"));
    assertEquals("log", backend.posts.get(1).get("action"));
    assertNotNull(detector.treasureTimestamp);
  }
}
