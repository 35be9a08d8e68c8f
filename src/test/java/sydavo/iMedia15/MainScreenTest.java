/*
 * Drives the main screen and its browser screens through the host helpers. It covers launch from
 * the splash screen, routing of each kind of link the page can follow and the offline page after a
 * load error. It also covers pull-to-refresh and how results from the pop-out and PDF screens
 * either send the main screen home or leave it where it is. Routing is judged by what
 * shouldOverrideUrlLoading on the web view's client leads to: a load in the web view itself or an
 * intent the activity starts.
 */
package sydavo.iMedia15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sydavo.iMedia15.AppHost.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import sydavo.database.JobUrlService;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  @Test
  public void launchShowsSplashThenEventSiteThenStoredJobPage() {
    StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
    // A second of looper time covers the splash screen's delayed start of the main screen, after
    // which the splash finishes itself.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Intent next = shadowOf(startup).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(startup.isFinishing());
    MainActivity main = main(next);
    // With no job stored yet, the main screen opens the event site's root.
    assertEquals("https://api.event.example/", lastUrl(main));
    assertEquals(BeaconsDetectorService.class.getName(),
        shadowOf(main).getNextStartedService().getComponent().getClassName());

    link(main, JOB_PAGE);
    // A new main screen built from the same intent now opens the stored job folder: for
    // AB12/main.php the stored URL ends at AB12/, dropping the file name.
    assertEquals("https://api.event.example/AB12/", lastUrl(main(next)));
  }

  @Test
  public void linksAreRoutedByKindAndLoadErrorShowsOfflinePage() {
    MainActivity main = main();

    link(main, "https://api.event.example/docs/map.pdf");
    IntentForResult pdf = forResult(main);
    assertEquals(PdfBrowserActivity.class.getName(), pdf.intent.getComponent().getClassName());
    // The PDF link is wrapped in a document-viewer URL with embedded=true and the original link as
    // its url parameter.
    assertEquals("http://drive.google.com/viewerng/viewer?embedded=true&url=https://api.event.example/docs/map.pdf",
        pdf.intent.getStringExtra("url"));

    link(main, "https://api.event.example/XY99/index.php");
    // A link inside a job-code folder sets JOB to that code even when the page is index.php.
    assertEquals("XY99", MainActivity.JOB);
    link(main, JOB_PAGE);
    assertEquals(JOB_PAGE, lastUrl(main));
    assertEquals("AB12", MainActivity.JOB);
    JobUrlService jobUrl = new JobUrlService(main);
    // The followed job page is stored in folder form, the same URL the launch test reopens.
    assertEquals("https://api.event.example/AB12/", jobUrl.find());
    jobUrl.closeDatabase();
    link(main, "file:///android_asset/index.php");
    link(main, "https://api.event.example/index.php");
    // Neither the bundled index.php asset nor the site root's index.php changes JOB, which is
    // still AB12.
    assertEquals("AB12", MainActivity.JOB);
    link(main, "file:///android_asset/no_internet.html");
    assertEquals("file:///android_asset/no_internet.html", lastUrl(main));

    assertEquals("http://example.org/a", started(main, "browser://example.org/a", Intent.ACTION_VIEW));
    assertEquals("https://example.org/b", started(main, "browsers://example.org/b", Intent.ACTION_VIEW));
    assertEquals("tel:5550100", started(main, "tel:5550100", Intent.ACTION_DIAL));
    assertEquals("mailto:ann@example.org", started(main, "mailto:ann@example.org", Intent.ACTION_VIEW));

    link(main, "https://other.example/news");
    // Links to any other host open the pop-out screen for a result, carrying the URL unchanged.
    IntentForResult popout = forResult(main);
    assertEquals(PopoutBrowserActivity.class.getName(), popout.intent.getComponent().getClassName());
    assertEquals("https://other.example/news", popout.intent.getStringExtra("url"));

    WebView web = web(main);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // The error is reported first and the page finish second; the offline page is loaded only
    // after that finish.
    client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", JOB_PAGE);
    client.onPageFinished(web, JOB_PAGE);
    assertEquals(MainActivity.NO_INTERNET, lastUrl(main));
  }

  @Test
  public void pullToRefreshReloadsOrLeavesOfflinePage() {
    MainActivity main = main();
    WebView web = web(main);
    View swipe = main.findViewById(R.id.swipe_container);
    // The second refresh layout is the one shown while a pull runs on the first.
    android.support.v4.widget.SwipeRefreshLayout cloud = main.findViewById(R.id.swipe_container_cloud);

    pull(swipe);
    assertEquals(View.VISIBLE, cloud.getVisibility());
    assertTrue(cloud.isRefreshing());
    // 1.5 s of looper time lets the delayed reload run, which happens exactly once.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertEquals(1, shadowOf(web).getReloadInvocations());

    // The engine has shown the job page, then the offline page after a failed load.
    shadowOf(web).pushEntryToHistory(JOB_PAGE);
    shadowOf(web).pushEntryToHistory(MainActivity.NO_INTERNET);
    // When the current entry is the offline page, a pull goes back to the job page instead of
    // reloading, so the reload count stays at 1.
    pull(swipe);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertEquals(JOB_PAGE, web.getUrl());
    assertEquals(1, shadowOf(web).getReloadInvocations());
  }

  @Test
  public void backAndHomeLeaveBrowserScreensAndMainGoesHomeOrStays() {
    MainActivity main = main();
    link(main, JOB_PAGE);

    link(main, "https://other.example/news");
    IntentForResult open = forResult(main);
    // The pop-out screen is built from the exact intent the main screen asked a result for.
    PopoutBrowserActivity popout = Robolectric.buildActivity(PopoutBrowserActivity.class, open.intent).setup().get();
    WebView popWeb = web(popout);
    shadowOf(popWeb).pushEntryToHistory("https://other.example/news");
    link(popout, "https://other.example/a");
    shadowOf(popWeb).pushEntryToHistory("https://other.example/a");
    link(popout, "https://other.example/b");
    shadowOf(popWeb).pushEntryToHistory("https://other.example/b");
    assertEquals("https://other.example/b", lastUrl(popout));

    // Back steps through the pop-out's history while there is an earlier entry; on its first entry
    // it finishes instead.
    backKey(popout);
    assertEquals("https://other.example/a", popWeb.getUrl());
    assertFalse(popout.isFinishing());
    backKey(popout);
    assertTrue(popout.isFinishing());
    // The default is true, so false here proves the pop-out set goHome to false, and the main
    // screen then loads nothing new.
    assertFalse(shadowOf(popout).getResultIntent().getBooleanExtra("goHome", true));
    String before = lastUrl(main);
    shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(popout).getResultIntent());
    assertEquals(before, lastUrl(main));

    link(main, "https://api.event.example/docs/map.pdf");
    open = forResult(main);
    PdfBrowserActivity pdf = Robolectric.buildActivity(PdfBrowserActivity.class, open.intent).setup().get();
    pdf.findViewById(R.id.home).performClick();
    assertTrue(pdf.isFinishing());
    // The default is false here, so true proves the home button set it; the main screen answers by
    // opening the stored job folder.
    assertTrue(shadowOf(pdf).getResultIntent().getBooleanExtra("goHome", false));
    shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(pdf).getResultIntent());
    assertEquals("https://api.event.example/AB12/", lastUrl(main));
  }

  @Test
  public void pullOnMainAfterPopoutClosedActsOnMainWebView() {
    MainActivity main = main();
    link(main, "https://other.example/news");
    IntentForResult open = forResult(main);
    PopoutBrowserActivity popout = Robolectric.buildActivity(PopoutBrowserActivity.class, open.intent).setup().get();
    // The pop-out's back button closes it, and the pull below checks that refreshing acts on the
    // main screen's web view, not the closed pop-out's.
    popout.findViewById(R.id.back).performClick();
    shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(popout).getResultIntent());

    pull(main.findViewById(R.id.swipe_container));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertEquals(1, shadowOf(web(main)).getReloadInvocations());
    assertEquals(0, shadowOf(web(popout)).getReloadInvocations());
  }

  private static void backKey(Activity activity) {
    // Only the key-down event is sent; the tests expect that alone to step back or finish the
    // screen.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
  }

  private static IntentForResult forResult(Activity activity) {
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  /** Follows the link and returns the data of the screen it opened, checking its action. */
  private static String started(Activity activity, String url, String action) {
    link(activity, url);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(action, intent.getAction());
    return intent.getDataString();
  }
}
