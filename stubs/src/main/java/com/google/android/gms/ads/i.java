// Stand-in for Google Play services' interstitial ad (shrunk name): a load succeeds at once, and
// showing logs the ad for its unit id, then tells the listener that it closed. No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class i {
  private String adUnitId;
  private a listener;
  private boolean loaded;

  public i(Context context) { }

  public void a(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void a(a listener) {
    this.listener = listener;
  }

  public void a(d_2 request) {
    loaded = true;
  }

  /** Whether an ad has loaded and waits to be shown. */
  public boolean a() {
    return loaded;
  }

  /** Shows the loaded ad. */
  public void b() {
    loaded = false;
    Log.i("Ads", "showing interstitial ad for " + adUnitId);
    if (listener != null) {
      listener.a();
    }
  }
}
