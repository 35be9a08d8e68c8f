// Stand-in for the Android support library v4 (not served by the registries): the one member this
// project calls; the answer reaches the activity's onRequestPermissionsResult as on a device.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
  public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
    // Needs API 23 or later; the library also serves older devices.
    activity.requestPermissions(permissions, requestCode);
  }
}
