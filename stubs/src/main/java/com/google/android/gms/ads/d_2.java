// Stand-in for Google Play services' ad request (shrunk name); it carries nothing.
package com.google.android.gms.ads;

public final class d_2 {
  d_2() { }
}
