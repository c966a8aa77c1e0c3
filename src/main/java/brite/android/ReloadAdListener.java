/*
 * Asks the activity to load a fresh interstitial each time the shown ad is closed.
 */
package brite.android;

final class ReloadAdListener extends com.google.android.gms.ads.AdListener {
  private final BriteActivity activity;

  ReloadAdListener(BriteActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onAdClosed() {
    activity.loadAd();
  }
}
