// Stand-in for Google Play services' screen-view hit builder (shrunk name).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class p {
  public Map<String, String> a() {
    Map<String, String> hit = new HashMap<>();
    hit.put("t", "screenview");
    return hit;
  }
}
