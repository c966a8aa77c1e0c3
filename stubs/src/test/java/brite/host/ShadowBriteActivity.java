// Stand-in for the game's native engine under Robolectric: each native call that
// brite.android.BriteActivity makes logs one line with its arguments, under the tag "BriteEngine".
package brite.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import brite.android.BriteActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric, these static methods stand in for BriteActivity's native methods; none reads
 * its Activity or Bundle argument, and no state is kept between calls.
 */
@Implements(BriteActivity.class)
public class ShadowBriteActivity extends ShadowNativeActivity {
  private static void log(String call) {
    Log.i("BriteEngine", call);
  }

  @Implementation
  protected static void nativeOnActivityCreated(Activity activity, Bundle bundle, boolean immersive, int television) {
    log("nativeOnActivityCreated immersive=" + immersive + " television=" + television);
  }

  @Implementation
  protected static void nativeOnActivityDestroyed(Activity activity) {
    log("nativeOnActivityDestroyed");
  }

  @Implementation
  protected static void nativeOnActivityPaused(Activity activity) {
    log("nativeOnActivityPaused");
  }

  @Implementation
  protected static void nativeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    log("nativeOnActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
  }

  @Implementation
  protected static void nativeOnActivityResumed(Activity activity) {
    log("nativeOnActivityResumed");
  }

  @Implementation
  protected static void nativeOnActivitySaveInstanceState(Activity activity, Bundle bundle) {
    log("nativeOnActivitySaveInstanceState");
  }

  @Implementation
  protected static void nativeOnActivityStarted(Activity activity) {
    log("nativeOnActivityStarted");
  }

  @Implementation
  protected static void nativeOnActivityStopped(Activity activity) {
    log("nativeOnActivityStopped");
  }
}
