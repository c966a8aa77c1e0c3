// Stand-in for Google Play services' ad request builder (shrunk name).
package com.google.android.gms.ads;

public final class f_2 {
  public d_2 a() {
    return new d_2();
  }
}
