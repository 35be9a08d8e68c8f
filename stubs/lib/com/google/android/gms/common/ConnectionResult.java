// Stand-in for Google Play services (not served by the registries; a push service): the one
// result code this project reads.
package com.google.android.gms.common;

public class ConnectionResult {
  public static final int SUCCESS = 0;
}
