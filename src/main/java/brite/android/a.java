package brite.android;

final class a implements Runnable {
  private final BriteActivity activity;

  a(BriteActivity activity) {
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
