/*
 * Base screen for web view pages. It records the visible instance in a static field, sets up
 * pull-to-refresh, and returns a back-or-home choice as its result. The web view, refresh layouts
 * and cover image are static, so all instances share them and the last setSwipeLayout call wins. A
 * pull shows the second spinner and, after 1.5 seconds, either goes back from the no-internet page
 * or reloads.
 */
package sydavo.iMedia15;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;

public class BaseWebViewActivity extends Activity {
  /**
   * This must be set before a refresh runs, because the delayed refresh task reads it.
   */
  static BaseWebView mWebView = null;
  static public Activity mActivity = null;

  String FIRST_PAGE;
  boolean isRefresh = false;
  static SwipeRefreshLayout swipeLayout = null;
  static SwipeRefreshLayout swipeLayoutCloud = null;
  static ImageView imageView = null;

  private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
    public void onRefresh() {
      // A pull while isRefresh is true is ignored; the delayed task clears the flag.
      if (isRefresh == false) {
        swipeLayoutCloud.setVisibility(View.VISIBLE);
        swipeLayoutCloud.setRefreshing(true);
        swipeLayout.setRefreshing(false);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (MainActivity.NO_INTERNET.equals(mWebView.getUrl())) {
              mWebView.goBack();
            } else {
              mWebView.reload();
            }
            isRefresh = false;
          }
        }, 1500);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // It is set again in onStart so that a screen returning to the foreground registers itself
    // again.
    mActivity = this;
  }

  @Override
  protected void onStart() {
    super.onStart();
    mActivity = this;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Another web screen started before this one stopped is the visible one; it stays.
    if (mActivity == this) {
      mActivity = null;
    }
  }

  /**
   * Call this only after a layout holding swipe_container, swipe_container_cloud and cover is set,
   * because each lookup here expects the view to exist.
   */
  void setSwipeLayout() {
    //Pull to refresh
    swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    swipeLayout.setColorSchemeColors(Color.parseColor("#d1242a"), Color.parseColor("#ffffff"),
            Color.parseColor("#d1242a"), Color.parseColor("#ffffff"));
    swipeLayout.setOnRefreshListener(refreshListener);

    //Spinner shown while a refresh is in progress
    swipeLayoutCloud = (SwipeRefreshLayout) findViewById(R.id.swipe_container_cloud);
    swipeLayoutCloud.setColorSchemeColors(Color.parseColor("#d1242a"), Color.parseColor("#ffffff"),
            Color.parseColor("#d1242a"), Color.parseColor("#ffffff"));
    //Cover image; its clicks are consumed and ignored
    imageView = (ImageView) findViewById(R.id.cover);
    imageView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
      }
    });
  }

  public void onBackClicked(View view) {
    onNavClicked(false);
  }

  public void onHomeClicked(View view) {
    onNavClicked(true);
  }

  /**
   * Back passes false and home passes true as the goHome extra with RESULT_OK, then the screen
   * closes.
   */
  void onNavClicked(boolean goHome) {
    Intent goingBack = new Intent();
    goingBack.putExtra("goHome", goHome);
    setResult(RESULT_OK, goingBack);
    finish();
  }
}
