// Stand-in for the Android support library v4 (not served by the registries): the members this
// project calls, handed on to the framework's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {

  public abstract static class Style {
    abstract Notification.Style build();
  }

  public static class BigTextStyle extends Style {
    private CharSequence text;

    public BigTextStyle bigText(CharSequence text) {
      this.text = text;
      return this;
    }

    @Override
    Notification.Style build() {
      return new Notification.BigTextStyle().bigText(text);
    }
  }

  public static class Builder {
    private final Notification.Builder builder;

    @SuppressWarnings("deprecation")
    public Builder(Context context) {
      builder = new Notification.Builder(context);
    }

    public Builder setContentTitle(CharSequence title) {
      builder.setContentTitle(title);
      return this;
    }

    public Builder setContentText(CharSequence text) {
      builder.setContentText(text);
      return this;
    }

    public Builder setContentIntent(PendingIntent intent) {
      builder.setContentIntent(intent);
      return this;
    }

    public Builder setAutoCancel(boolean autoCancel) {
      builder.setAutoCancel(autoCancel);
      return this;
    }

    public Builder setSmallIcon(int icon) {
      builder.setSmallIcon(icon);
      return this;
    }

    @SuppressWarnings("deprecation")
    public Builder setSound(Uri sound) {
      builder.setSound(sound);
      return this;
    }

    public Builder setStyle(Style style) {
      // A null style throws NullPointerException here, while the support library's Builder accepts
      // null and leaves the notification without a style.
      builder.setStyle(style.build());
      return this;
    }

    @SuppressWarnings("deprecation")
    public Builder setVibrate(long[] pattern) {
      builder.setVibrate(pattern);
      return this;
    }

    public Notification build() {
      return builder.build();
    }
  }
}
