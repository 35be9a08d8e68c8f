// Stand-in for the Android support library v4 (not served by the registries): a layout that calls
// its listener when the user pulls its content down from the top, and draws a dot in its first
// scheme colour while refreshing.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

  public interface OnRefreshListener {
    void onRefresh();
  }

  private OnRefreshListener listener;
  private boolean refreshing;
  private boolean pulling;
  private float startY;
  private final float pullDistance = 64 * getResources().getDisplayMetrics().density;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public SwipeRefreshLayout(Context context) {
    this(context, null);
  }

  public SwipeRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(Color.GRAY);
  }

  public void setOnRefreshListener(OnRefreshListener listener) {
    this.listener = listener;
  }

  public void setColorSchemeColors(int... colors) {
    // Later colours are ignored; the support library's spinner cycles through them all.
    if (colors.length > 0) {
      paint.setColor(colors[0]);
    }
  }

  public void setRefreshing(boolean refreshing) {
    this.refreshing = refreshing;
    invalidate();
  }

  public boolean isRefreshing() {
    return refreshing;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    track(event);
    return pulling;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    track(event);
    return true;
  }

  private void track(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        startY = event.getY();
        pulling = false;
        break;
      case MotionEvent.ACTION_MOVE:
        boolean childAtTop = getChildCount() == 0 || !getChildAt(0).canScrollVertically(-1);
        // Once the pull passes pullDistance it stays armed even if the finger moves back up; the
        // support library refreshes only when the finger is released past its trigger distance.
        if (!refreshing && childAtTop && event.getY() - startY > pullDistance) {
          pulling = true;
        }
        break;
      case MotionEvent.ACTION_UP:
        if (pulling) {
          pulling = false;
          setRefreshing(true);
          if (listener != null) {
            listener.onRefresh();
          }
        }
        break;
      default:
        pulling = false;
    }
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if (refreshing) {
      float radius = pullDistance / 3;
      canvas.drawCircle(getWidth() / 2f, pullDistance, radius, paint);
    }
  }
}
