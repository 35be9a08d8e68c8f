package sydavo.iMedia15;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in the tests: opening screens, the web engine's calls and the user's gestures.
 */
class AppHost {
  static final String JOB_PAGE = "https://api.event.example/AB12/main.php";
  static final String USER = "{\"uID\":\"5\",\"uEmail\":\"ann@example.org\",\"pin\":\"1234\","
      + "\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"company\":\"Acme\",\"title\":\"CTO\",\"phone\":\"555-0100\"}";

  static MainActivity main(Intent intent) {
    // setup() takes the activity through create, start and resume, so its WebView and client exist
    // before any link.
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  static MainActivity main() {
    return main(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
  }

  static WebView web(android.app.Activity activity) {
    return activity.findViewById(R.id.webView);
  }

  /** The page follows a link: the web engine asks the client first. */
  static void link(android.app.Activity activity, String url) {
    WebView web = web(activity);
    // Drains the main looper afterwards so loads and stores the client posts are done before
    // asserting.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    idle();
  }

  /** The main screen on the job page AB12 with Ann signed in by the page. */
  static MainActivity signedIn() {
    MainActivity main = main();
    link(main, JOB_PAGE);
    // Idling lets any work the bridge posts to the main thread finish before the user is read
    // back.
    bridge(main).save_user(USER);
    idle();
    return main;
  }

  static ProxyBridge bridge(MainActivity main) {
    return (ProxyBridge) shadowOf(web(main)).getJavascriptInterface("ProxyBridge");
  }

  static String lastUrl(android.app.Activity activity) {
    return shadowOf(web(activity)).getLastLoadedUrl();
  }

  /** The user pulls the view's content down by 200 pixels. */
  static void pull(View view) {
    long t = SystemClock.uptimeMillis();
    // All three events share the down time t. The move and the up at y=210 give the 200-pixel pull
    // from y=10.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 210, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 210, 0));
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for work the app does on background threads (at most 10 s). */
  static void await(BooleanSupplier done) throws InterruptedException {
    // 1000 rounds of 10 ms bound the wait to about 10 s. Idling each round lets results posted to
    // the main thread land. A timeout returns quietly, so the caller's asserts report it.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
  }
}
