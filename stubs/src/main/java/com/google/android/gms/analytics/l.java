// Stand-in for Google Play services' analytics (shrunk name): trackers log their hits. No network.
package com.google.android.gms.analytics;

import android.content.Context;

public final class l {
  private static l instance;

  public static synchronized l a(Context context) {
    if (instance == null) {
      instance = new l();
    }
    return instance;
  }

  /** Sets the dispatch period in seconds; hits are logged at once here, so it changes nothing. */
  public void a(int seconds) { }

  public s a(String trackingId) {
    return new s(trackingId);
  }
}
