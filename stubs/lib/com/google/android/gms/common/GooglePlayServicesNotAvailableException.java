// Stand-in for Google Play services'
// com.google.android.gms.common.GooglePlayServicesNotAvailableException (not served by any
// registry): the checked exception the SDK catches; the stand-ins never throw it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
