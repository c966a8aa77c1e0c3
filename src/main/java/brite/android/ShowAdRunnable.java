/*
 * Shows the activity's interstitial ad if one has finished loading; otherwise asks the activity to
 * load one.
 */
package brite.android;

final class ShowAdRunnable implements Runnable {
  private final BriteActivity activity;

  ShowAdRunnable(BriteActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    if (activity.interstitialAd.isLoaded()) {
      activity.interstitialAd.show();
    } else {
      activity.loadAd();
    }
  }
}
