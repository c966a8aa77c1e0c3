package brite.android;

final class b extends com.google.android.gms.ads.AdListener {
  private final BriteActivity activity;

  b(BriteActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onAdClosed() {
    activity.loadAd();
  }
}
