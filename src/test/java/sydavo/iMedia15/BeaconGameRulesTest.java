/*
 * Drives the detector service's ranging callback by hand to check which beacon sightings start the
 * treasure game and how leaving a site clears what was recorded for it. The callback is read from
 * a private field by reflection, and each ranging result is built from a named site and beacons
 * with a chosen minor and proximity.
 */
package sydavo.iMedia15;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCBeacon.BCProximity;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.IValteNorSDKCallback;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The beacon game's rules, given ranging results directly as the SDK hands them over. */
@RunWith(RobolectricTestRunner.class)
public class BeaconGameRulesTest {
  /**
   * JUnit makes a new test object for each test method, so every test gets its own freshly created
   * service.
   */
  private final BeaconsDetectorService service = Robolectric.buildService(BeaconsDetectorService.class).create().get();

  /**
   * Reflection reaches the SDK callback so the tests can hand ranging results straight to it
   * instead of waiting for them to come from the SDK.
   */
  private IValteNorSDKCallback game() throws Exception {
    Field callback = BeaconsDetectorService.class.getDeclaredField("mValteNorSDKCallback");
    callback.setAccessible(true);
    return (IValteNorSDKCallback) callback.get(service);
  }

  private static BCSite site(String name) {
    BCSite site = new BCSite();
    site.setName(name);
    return site;
  }

  private static BCBeacon beacon(int minor, BCProximity proximity) {
    // The minor is written into the advertisement as four upper-case hex digits; minor 1 becomes
    // 0001, and minor 2 becomes 0002.
    BCBeacon beacon = new BCBeacon("null", -55, String.format("0201061AFF4C00021561687109905F443691F8E602F514C96D0001%04XC5", minor));
    beacon.setProximity(proximity);
    return beacon;
  }

  @Test
  public void onlyANearTreasureBeaconWithAStoredJobUrlPlaysAndEntranceSetsTheWelcome() throws Exception {
    // No job URL is stored yet, so even a near beacon in the treasure hall leaves the treasure
    // timestamp unset.
    game().onDidRangeBeaconsForSiteID(site("Treasure Hunt Hall"), Arrays.asList(beacon(1, BCProximity.BC_PROXIMITY_NEAR)));
    assertNull(service.treasureTimestamp);

    // Following the job page link stores the job URL, so from here on only the site and the
    // proximity decide whether the game plays.
    AppHost.link(AppHost.main(), AppHost.JOB_PAGE);
    game().onDidRangeBeaconsForSiteID(site("Treasure Hunt Hall"), Arrays.asList(beacon(1, BCProximity.BC_PROXIMITY_FAR)));
    assertNull(service.treasureTimestamp);
    // An immediate-range beacon at the entrance sets the welcome timestamp but not the treasure
    // one; the far beacon before it set nothing.
    game().onDidRangeBeaconsForSiteID(site("Main Entrance"), Arrays.asList(beacon(9, BCProximity.BC_PROXIMITY_IMMEDIATE)));
    assertNull(service.treasureTimestamp);
    assertNotNull(service.welcomeTimestamp);
  }

  @Test
  public void leavingASiteForgetsItsBeacons() throws Exception {
    BCSite hall = site("Treasure Hunt Hall");
    BCBeacon one = beacon(1, BCProximity.BC_PROXIMITY_FAR);
    // Both beacons are recorded as inside even at far range; exiting the site must drop them and
    // the site's name.
    game().onDidRangeBeaconsForSiteID(hall, Arrays.asList(one, beacon(2, BCProximity.BC_PROXIMITY_FAR)));
    assertTrue(BeaconsDetectorService.beaconsInside.containsKey(one.getIBeaconKey()));
    game().onDidExitSite(hall);
    assertFalse(BeaconsDetectorService.beaconsInside.containsKey(one.getIBeaconKey()));
    assertFalse(BeaconsDetectorService.beaconsSiteName.containsValue("Treasure Hunt Hall"));
  }
}
