/*
 * Exercises the per-job user store by inserting rows built by the user helper, reading them back
 * by job, updating them, giving them a device token and deleting them by id. It also checks how
 * the JSON constructor of Users reads numeric fields. A fresh UsersService is opened before each
 * test and its database closed after, so no test leaves the connection open for the next.
 */
package sydavo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsersServiceTest {
  private UsersService users;

  @Before
  public void open() {
    users = new UsersService(RuntimeEnvironment.getApplication());
  }

  @After
  public void close() {
    users.closeDatabase();
  }

  /**
   * Passes id 0 and a last argument of "ignored", yet the first test reads back id 1 and an empty
   * token, so insert keeps neither value.
   */
  private static Users user(String job, int uID, String email) {
    return new Users(0, job, uID, email, "1234", "Ann", "Lee", "Acme", "CEO", "555", "ignored");
  }

  @Test
  public void insertThenFindByJobReadsEveryColumnAndNoToken() {
    users.insert(user("JOB1", 7, "ann@example.com"));

    Users found = users.findByJob("JOB1");
    assertEquals(Integer.valueOf(1), found._id);
    assertEquals("JOB1", found.job);
    assertEquals(Integer.valueOf(7), found.uID);
    assertEquals("ann@example.com", found.uEmail);
    assertEquals("1234", found.pin);
    assertEquals("Ann", found.firstName);
    assertEquals("Lee", found.lastName);
    assertEquals("Acme", found.company);
    assertEquals("CEO", found.title);
    assertEquals("555", found.phone);
    // The token column stays empty after insert; the next test fills it through updateTokenByJob.
    assertEquals("", found.token);
    assertNull(users.findByJob("OTHER"));
  }

  @Test
  public void updateByJobKeepsTheTokenAndUpdateTokenByJobSetsIt() {
    users.insert(user("JOB1", 7, "ann@example.com"));
    // The token is set before the full-row update so the test can show that updateByJob leaves it
    // in place while replacing uID 7 with 8 and the email.
    users.updateTokenByJob("JOB1", "device-token");

    users.updateByJob(user("JOB1", 8, "bob@example.com"));

    Users found = users.findByJob("JOB1");
    assertEquals(Integer.valueOf(8), found.uID);
    assertEquals("bob@example.com", found.uEmail);
    assertEquals("device-token", found.token);
  }

  @Test
  public void deleteRemovesEveryGivenUserAndNothingWithoutIds() {
    users.insert(user("JOB1", 1, "a@example.com"));
    users.insert(user("JOB2", 2, "b@example.com"));
    users.insert(user("JOB3", 3, "c@example.com"));

    // Called with no ids this must remove nothing, and JOB2 surviving both calls shows it; ids 1
    // and 3 are the ids JOB1 and JOB3 received in insert order, as the first test's id 1 suggests.
    users.delete();
    users.delete(1, 3);

    assertNull(users.findByJob("JOB1"));
    assertEquals(Integer.valueOf(2), users.findByJob("JOB2").uID);
    assertNull(users.findByJob("JOB3"));
  }

  @Test
  public void jsonReadersTakeNumbersAndNumericStringsOnly() throws Exception {
    Users fromString = new Users("JOB1", new JSONObject("{\"uID\":\"5\",\"uEmail\":\"a@b.c\"}"));
    Users fromNumber = new Users("JOB1", new JSONObject("{\"uID\":5}"));
    // "5.0" is not read as an integer, so uID stays null, and an absent uEmail also gives null,
    // while getJsonFloat turns the string "2.5" into 2.5f.
    Users fromDecimal = new Users("JOB1", new JSONObject("{\"uID\":\"5.0\"}"));

    assertEquals(Integer.valueOf(5), fromString.uID);
    assertEquals("a@b.c", fromString.uEmail);
    assertEquals(Integer.valueOf(5), fromNumber.uID);
    assertNull(fromDecimal.uID);
    assertNull(fromNumber.uEmail);
    assertEquals(Float.valueOf(2.5f), fromNumber.getJsonFloat(new JSONObject("{\"f\":\"2.5\"}"), "f"));
  }
}
