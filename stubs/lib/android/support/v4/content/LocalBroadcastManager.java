// Stand-in for the Android support library v4 (not served by the registries): a small working
// replacement with only the members this project calls. One instance per application; broadcasts
// go to every receiver whose filter matches, on the main looper, as the same Intent object.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
  private static LocalBroadcastManager instance;

  private final Context appContext;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

  private LocalBroadcastManager(Context appContext) {
    this.appContext = appContext;
  }

  public static synchronized LocalBroadcastManager getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    // A call with another application context swaps in a new manager and drops every registered
    // receiver; the support library makes its one instance on the first call and keeps it.
    if (instance == null || instance.appContext != appContext) {
      instance = new LocalBroadcastManager(appContext);
    }
    return instance;
  }

  public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    List<IntentFilter> filters = receivers.get(receiver);
    if (filters == null) {
      filters = new ArrayList<>();
      receivers.put(receiver, filters);
    }
    filters.add(filter);
  }

  public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
    receivers.remove(receiver);
  }

  public boolean sendBroadcast(final Intent intent) {
    String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
    final List<BroadcastReceiver> matched = new ArrayList<>();
    synchronized (this) {
      for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
        for (IntentFilter filter : entry.getValue()) {
          if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
              intent.getCategories(), "LocalBroadcastManager") >= 0) {
            matched.add(entry.getKey());
            break;
          }
        }
      }
    }
    if (matched.isEmpty()) {
      return false;
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        for (BroadcastReceiver receiver : matched) {
          receiver.onReceive(appContext, intent);
        }
      }
    });
    return true;
  }
}
