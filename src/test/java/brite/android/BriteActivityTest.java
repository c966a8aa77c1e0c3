/*
 * Tests BriteActivity through FunkyKartsActivity under Robolectric, always building the game from
 * the intent MainActivity starts. Engine calls are read back in order from the "BriteEngine" log
 * lines the shadow writes. Other tests call sendScreenView, showAd, rateGame and openUri directly
 * and inspect the interstitialAd field and the process-kill handler.
 */
package brite.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import com.beldato.MainActivity;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import rocks.funkykarts.FunkyKartsActivity;

@RunWith(RobolectricTestRunner.class)
public class BriteActivityTest {
  /**
   * The flags the decor view must keep: laid out full screen behind hidden status and navigation
   * bars, in sticky immersive mode.
   */
  private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

  /** The game, started from the intent that the launcher sends when it comes back without a page. */
  private static ActivityController<FunkyKartsActivity> game() {
    // The launcher is set up, stopped and started again; the intent it then starts is what the
    // game is built with.
    MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().stop().start().get();
    Intent intent = shadowOf(launcher).getNextStartedActivity();
    return Robolectric.buildActivity(FunkyKartsActivity.class, intent);
  }

  private static List<String> logs(String tag) {
    // Only message text is kept, in logged order; ShadowLog holds every line of the test, so index
    // 0 is the first call.
    return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
  }

  @Test
  public void lifeReachesTheEngine() {
    ActivityController<FunkyKartsActivity> controller = game().setup();
    BriteActivity activity = controller.get();
    View decor = activity.getWindow().getDecorView();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
    assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    // Clearing every flag and then regaining focus must restore the full set.
    decor.setSystemUiVisibility(0);
    activity.onWindowFocusChanged(true);
    assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    controller.pause().saveInstanceState(new Bundle()).stop().destroy();
    // A result that arrives after destroy is still forwarded, so it comes last in the list below.
    activity.onActivityResult(7, 3, null);
    // One line per lifecycle step, in the order the controller drove them; television=0 because
    // the default UI mode is not television.
    assertEquals(Arrays.asList("nativeOnActivityCreated immersive=false television=0",
        "nativeOnActivityStarted", "nativeOnActivityResumed", "nativeOnActivityPaused",
        "nativeOnActivitySaveInstanceState", "nativeOnActivityStopped", "nativeOnActivityDestroyed",
        "nativeOnActivityResult requestCode=7 resultCode=3 data=null"), logs("BriteEngine"));
  }

  @Test
  public void engineHearsOfTelevision() {
    Context app = RuntimeEnvironment.getApplication();
    // The UI mode must be television before create, since the created call carries the flag, here
    // as 1.
    shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    game().create();
    assertEquals("nativeOnActivityCreated immersive=false television=1", logs("BriteEngine").get(0));
  }

  @Test
  public void screenViewIsSent() throws InterruptedException {
    // Analytics logs its hits only while the GAv4 tag is loggable at debug level.
    ShadowLog.setLoggable("GAv4", Log.DEBUG);
    game().setup().get().sendScreenView("garage");
    String hit = null;
    // Delivery happens asynchronously, so this polls every 100 ms, up to 50 times (5 s), for the
    // first delivery line.
    for (int wait = 0; hit == null && wait < 50; wait++) {
      Thread.sleep(100);
      hit = logs("GAv4").stream().filter(log -> log.startsWith("Hit delivery requested")).findFirst().orElse(null);
    }
    // The hit must carry the screen name, the screenview type and FunkyKartsActivity's tracking
    // id; on failure the message shows the hit or "null".
    assertTrue(String.valueOf(hit), hit != null && hit.contains("cd=garage") && hit.contains("t=screenview") && hit.contains("tid=UA-00000000-0"));
  }

  @Test
  public void anAdIsRequestedWhileNoneHasLoadedAndAfterOneCloses() {
    BriteActivity activity = game().setup().get();
    assertFalse(activity.interstitialAd.isLoading());
    // With no ad loaded, showAd requests one instead of showing.
    activity.showAd();
    assertTrue(activity.interstitialAd.isLoading());
    assertFalse(activity.interstitialAd.isLoaded());
    // A fresh activity, not yet loading, shows that a closed ad's listener starts a new load.
    BriteActivity next = game().setup().get();
    next.interstitialAd.getAdListener().onAdClosed();
    assertTrue(next.interstitialAd.isLoading());
  }

  @Test
  public void linksOpenAndAMissingHandlerIsIgnored() {
    BriteActivity activity = game().setup().get();
    activity.rateGame("market://details?id=");
    Intent rate = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, rate.getAction());
    assertEquals("market://details?id=com.beldato", rate.getDataString());
    // From here startActivity throws for an intent no activity resolves; openUri must absorb that
    // and start nothing.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    activity.openUri("nothing://here");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void uncaughtExceptionEndsTheProcess() throws Exception {
    game().setup();
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    // This thread has no handler of its own, so the exception reaches the default one set during
    // setup, which kills the process; ShadowProcess only records the kill.
    Thread thread = new Thread(() -> { throw new IllegalStateException("engine fault"); });
    thread.start();
    thread.join();
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }
}
