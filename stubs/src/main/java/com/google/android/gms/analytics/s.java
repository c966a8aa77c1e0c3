// Stand-in for Google Play services' analytics tracker (shrunk name): sending a hit logs it.
package com.google.android.gms.analytics;

import android.util.Log;
import java.util.Map;

public final class s {
  private final String trackingId;
  private String screenName;

  s(String trackingId) {
    this.trackingId = trackingId;
  }

  /** Sets a tracker option that the stand-in has no use for. */
  public void a(boolean enabled) { }

  public void a(String screenName) {
    this.screenName = screenName;
  }

  public void a(Map<String, String> hit) {
    Log.i("Analytics", trackingId + " screen=" + screenName + " hit=" + hit);
  }
}
