/*
 * Runs the app's start end to end under Robolectric, printing each step: the package's launch
 * intent opens MainActivity, then the game intent it starts after its fallback opens
 * FunkyKartsActivity, which sends a screen view and asks for ads twice.
 */
package com.beldato;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import rocks.funkykarts.FunkyKartsActivity;

/** The app's start on Robolectric (README): the launcher's intent, then the game that it opens. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    // Log lines, including debug analytics output, go to standard output.
    ShadowLog.stream = System.out;
    ShadowLog.setLoggable("GAv4", Log.DEBUG);
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.beldato");
    System.out.println("Launching " + launch);
    MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    System.out.println("Start page: " + shadowOf((View) launcher.findViewById(android.R.id.content)).innerText());
    System.out.println("Waiting 6 s for the start page, which Robolectric's WebView does not load...");
    // 6.5 s outlasts the launcher's 6 s fallback, so the game intent has been started by now.
    Thread.sleep(6500);
    Intent game = shadowOf(launcher).getNextStartedActivity();
    System.out.println("Opening " + game);
    FunkyKartsActivity activity = Robolectric.buildActivity(FunkyKartsActivity.class, game).setup().get();
    activity.sendScreenView("start");
    activity.showAd();
    activity.showAd();
  }
}
