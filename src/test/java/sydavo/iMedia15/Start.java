package sydavo.iMedia15;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.valtenor.sdk.BeaconHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standins.EventBackend;

/**
 * The start (README), not a test: starts the app as its users do, here with Robolectric as the
 * host and the server stand-ins running. It launches StartupActivity, follows it to the screen it
 * opens, prints what is on screen and leaves a screenshot in target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  /**
   * Runs this class through JUnit as a plain program. The exit code is 0 only when the test passed
   * and 1 otherwise, so a script can check it.
   */
  public static void main(String[] args) {
    Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    EventBackend.start();
    StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
    System.out.println("on screen: " + startup.getLocalClassName() + " (splash)");
    // Advances the main looper by one second of clock time. Whatever the splash posted to run
    // within that second has run before its next activity is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    // The host opens the screen the splash asked for.
    Intent next = shadowOf(startup).getNextStartedActivity();
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    WebView web = main.findViewById(R.id.webView);
    System.out.println("on screen: " + main.getLocalClassName() + ", splash finished: " + startup.isFinishing());
    System.out.println("URL loaded: " + shadowOf(web).getLastLoadedUrl());
    // The host runs the service the main screen started.
    Intent service = shadowOf(main).getNextStartedService();
    // Flags 0 and start id 1, as for a first start.
    Robolectric.buildService(BeaconsDetectorService.class, service).create().startCommand(0, 1);
    System.out.println("service started: " + service.getComponent().getShortClassName()
        + ", running: " + BeaconsDetectorService.isRunning);
    // The host runs the beacon SDK's service that one started (Bluetooth and network location on),
    // against the vendor-API stand-in with the shipped data.
    BeaconHost sdk = new BeaconHost(new String(Files.readAllBytes(Paths.get("stubs/vendor-api.json")), "UTF-8"));
    sdk.runStartedService();
    BeaconHost.await(() -> !sdk.api.requests.isEmpty() && sdk.scanning(), 5000);
    System.out.println("beacon SDK: asked the vendor API " + sdk.api.requests + ", scanning: " + sdk.scanning());
    // The web engine's part: the page starts loading (Robolectric's WebView draws no page, so
    // the shot shows the screen while it loads).
    shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
    // Runs what the callback posted to the main looper before the screen is drawn.
    shadowOf(Looper.getMainLooper()).idle();

    View screen = main.getWindow().getDecorView();
    // createBitmap throws when the decor view has zero width or height, that is, when it was never
    // laid out.
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(shot));
    // The target directory must already exist, or FileOutputStream throws.
    File png = new File("target/start.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality of 100 is ignored.
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: " + png.getAbsolutePath());
  }
}
