/*
 * Base activity for a native game: it forwards each Android lifecycle callback and activity result
 * to native code through static native methods. It also offers Java helpers that native code can
 * call back: opening links, rating the game, screen-view tracking and interstitial ads. onCreate
 * must run first, because it builds the shared analytics tracker and the interstitial ad before
 * handing the activity to native code. The purchase methods have empty bodies. Immersive
 * full-screen mode is applied on every resume and again whenever the window regains focus.
 */
package brite.android;

import android.app.Activity;
import android.app.NativeActivity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public abstract class BriteActivity extends NativeActivity {
  private static native String nativeGetPublicKey();
  /**
   * The television argument is sent as an int, 1 when the UI mode is television and 0 otherwise,
   * while onCreate always passes false for immersive.
   */
  private static native void nativeOnActivityCreated(Activity activity, Bundle bundle, boolean immersive, int television);
  private static native void nativeOnActivityDestroyed(Activity activity);
  private static native void nativeOnActivityPaused(Activity activity);
  private static native void nativeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
  private static native void nativeOnActivityResumed(Activity activity);
  private static native void nativeOnActivitySaveInstanceState(Activity activity, Bundle bundle);
  private static native void nativeOnActivityStarted(Activity activity);
  private static native void nativeOnActivityStopped(Activity activity);
  private static native void nativeOnPurchaseReady(boolean ready);
  private static native void nativeOnPurchaseResult(int purchaseId, int result);
  protected abstract String getTrackingId();
  protected abstract String getAdUnitId();

  /**
   * Static, so it is built once per process and reused by later instances; sendScreenView does
   * nothing until onCreate has set it.
   */
  private static Tracker tracker;

  /**
   * Created anew in every onCreate; loadAd requests content into it, so it must not be used before
   * onCreate.
   */
  InterstitialAd interstitialAd;
  private void setImmersiveMode() {
    // The sticky immersive flags need API 19, so older devices keep the normal system bars.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  }

  public void consumePurchases(final int[] productIds) { }

  /**
   * The package name is appended as-is, so url must be a prefix that the package id completes.
   */
  public void rateGame(final String url) {
    openUri(url + getPackageName());
  }

  public void openUri(final String uri) {
    Uri webpage = Uri.parse(uri);
    Intent openUriIntent = new Intent(Intent.ACTION_VIEW, webpage);
    // When no installed app can view the URI, the exception is swallowed and the call does
    // nothing.
    try {
      startActivity(openUriIntent);
    } catch (ActivityNotFoundException e) {
      // Ignore.
    }
  }

  public void restorePurchases() { }

  public void purchase(final int productId) { }

  public void sendScreenView(final String screenName) {
    if (tracker != null) {
      tracker.setScreenName(screenName);
      tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
  }

  /**
   * Showing is posted to the UI thread, so this may be called from native or background threads.
   */
  public void showAd() {
    runOnUiThread(new ShowAdRunnable(this));
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Native code sees the result before the framework's own handling.
    nativeOnActivityResult(this, requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Exit when not started as the root of its task.
    if (!isTaskRoot()) { System.exit(0); }

    // USER_LANDSCAPE needs API 18, so earlier devices keep their default orientation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    }

    boolean television = false;
    UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
    if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
      television = true;
    }

    // The null guard makes a recreated activity reuse the process-wide tracker. Hits are batched
    // and dispatched every 180 seconds, and uncaught exceptions are reported.
    if (tracker == null) {
      final GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      analytics.setLocalDispatchPeriod(180);
      tracker = analytics.newTracker(getTrackingId());
      tracker.enableExceptionReporting(true);
    }

    interstitialAd = new InterstitialAd(this);
    interstitialAd.setAdUnitId(getAdUnitId());
    interstitialAd.setAdListener(new ReloadAdListener(this));

    // super.onCreate runs only after the tracker and ad exist, and the exception handler is
    // installed before native code is told the activity was created.
    super.onCreate(savedInstanceState);
    Thread.setDefaultUncaughtExceptionHandler(new KillProcessExceptionHandler());
    nativeOnActivityCreated(this, savedInstanceState, false, television ? 1 : 0);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    nativeOnActivityDestroyed(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    nativeOnActivityPaused(this);
  }

  @Override
  protected void onResume() {
    // The flags are set before super.onResume, so the window resumes already full-screen.
    setImmersiveMode();
    super.onResume();
    nativeOnActivityResumed(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    nativeOnActivitySaveInstanceState(this, savedInstanceState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    nativeOnActivityStarted(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    nativeOnActivityStopped(this);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Only gaining focus reapplies the flags; losing focus leaves them alone.
    if (hasFocus) {
      setImmersiveMode();
    }
  }

  /**
   * interstitialAd is null until onCreate has run, so calling this earlier throws
   * NullPointerException.
   */
  final void loadAd() {
    interstitialAd.loadAd(new AdRequest.Builder().build());
  }
}
