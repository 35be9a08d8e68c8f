// Stand-in for the Android support library v4 (not served by the registries): the members this
// project calls, handed on to the framework's TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class TaskStackBuilder {
  private final android.app.TaskStackBuilder stack;

  private TaskStackBuilder(Context context) {
    stack = android.app.TaskStackBuilder.create(context);
  }

  public static TaskStackBuilder create(Context context) {
    return new TaskStackBuilder(context);
  }

  public TaskStackBuilder addParentStack(ComponentName sourceActivityName) {
    stack.addParentStack(sourceActivityName);
    return this;
  }

  public TaskStackBuilder addNextIntent(Intent nextIntent) {
    stack.addNextIntent(nextIntent);
    return this;
  }

  public PendingIntent getPendingIntent(int requestCode, int flags) {
    return stack.getPendingIntent(requestCode, flags);
  }
}
