/*
 * Supplies the analytics tracking id and the interstitial ad unit id that BriteActivity asks its
 * subclasses for.
 */
package rocks.funkykarts;

import brite.android.BriteActivity;

public class FunkyKartsActivity extends BriteActivity {
  // Placeholders of this build: no real analytics account or ad unit.
  @Override
  protected String getTrackingId() {
    return "UA-00000000-0";
  }

  @Override
  protected String getAdUnitId() {
    return "ca-app-pub-0000000000000000/0000000000";
  }
}
