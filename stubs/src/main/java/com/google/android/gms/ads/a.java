// Stand-in for Google Play services' interstitial ad listener (shrunk name); no ad network is reached.
package com.google.android.gms.ads;

public abstract class a {
  /** The shown ad has closed. */
  public abstract void a();
}
