/*
 * Checks against Robolectric's application context that the job-URL store returns null before any
 * insert and returns the inserted URL afterwards. After update it returns the newer URL instead,
 * and the test closes the database so no connection outlives it.
 */
package sydavo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobUrlServiceTest {

  @Test
  public void findIsNullUntilInsertedThenFollowsUpdates() {
    JobUrlService jobUrl = new JobUrlService(RuntimeEnvironment.getApplication());

    assertNull(jobUrl.find());
    jobUrl.insert("https://api.event.example/AB12/main.php");
    assertEquals("https://api.event.example/AB12/main.php", jobUrl.find());
    jobUrl.update("https://api.event.example/CD34/main.php");
    assertEquals("https://api.event.example/CD34/main.php", jobUrl.find());
    jobUrl.closeDatabase();
  }
}
