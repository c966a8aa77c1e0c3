/*
 * Tests MainActivity, the launcher, under Robolectric: a WebView shows a remote start page behind
 * a splash, and the page drives the app through the object it sees as JsCallJava. launch digs the
 * web view, splash and that object out of the view tree and installs a security manager so
 * System.exit throws; allowExit removes it. Tests call the page's methods directly, then check
 * started intents, the splash or files, sleeping where work runs on other threads.
 */
package com.beldato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.Permission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import rocks.funkykarts.FunkyKartsActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private WebView webView;
  private TextView splash;
  private MainActivity.MyJavaScriptInterface page;

  @Before
  public void launch() {
    // System.exit(0) would end the test JVM: it throws here instead.
    System.setSecurityManager(new SecurityManager() {
      // Every other permission is granted, so only exit is refused.
      @Override public void checkPermission(Permission permission) { }
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    });
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Content holds one layout whose first child is the frame: web view at index 0, splash text at
    // 1.
    ViewGroup frame = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    webView = (WebView) frame.getChildAt(0);
    splash = (TextView) frame.getChildAt(1);
    page = (MainActivity.MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("JsCallJava");
  }

  @After
  public void allowExit() {
    System.setSecurityManager(null);
  }

  private Intent nextStarted() {
    return shadowOf(activity).getNextStartedActivity();
  }

  /**
   * Passes only when the call ends in System.exit(0) and the activity was already finishing before
   * it.
   */
  private void assertExits(Runnable call) {
    try {
      call.run();
      fail("the process did not end");
    } catch (SecurityException expected) {
      assertEquals("exit 0", expected.getMessage());
    }
    assertTrue(activity.isFinishing());
  }

  @Test
  public void launchShowsSplashOverStartPage() {
    assertTrue(splash.getText().toString().startsWith("游 戏 启 动 中"));
    assertEquals(View.VISIBLE, splash.getVisibility());
    // The start page is requested with the app's package name as a query parameter.
    assertEquals("https://play.example/sdkStartPage.html?namepackage=com.beldato",
        shadowOf(webView).getLastLoadedUrl());
    assertNotNull(shadowOf(webView).getJavascriptInterface("JavaCallJs"));
  }

  @Test
  public void gameStartsAfterSixSecondsUnlessThePageLoaded() throws Exception {
    // This launcher's page loads at 0 s; a second launcher, built at 3 s, never loads, so its 6 s
    // fallback starts the game at 9 s. At 6.5 s nothing has started, showing the load cancelled
    // this launcher's fallback; the 9.5 s check then sees the second one's start.
    page.loadOk();
    page.ajaxLoadOk();
    Thread.sleep(3000);
    Robolectric.buildActivity(MainActivity.class).setup(); // its page never loads
    Thread.sleep(3500);
    assertNull(nextStarted());
    Thread.sleep(3000);
    assertEquals(FunkyKartsActivity.class.getName(), nextStarted().getComponent().getClassName());
  }

  @Test
  public void pageCallsHideSplashStartAndQuit() {
    page.loadOk();
    // loadOk hides the splash through the main looper, so the looper must run before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.GONE, splash.getVisibility());
    page.startGame();
    assertEquals(FunkyKartsActivity.class.getName(), nextStarted().getComponent().getClassName());
    assertExits(page::QuitGame);
  }

  @Test
  public void portalAppStartsWhenInstalled() {
    assertFalse(page.isHasGugu());
    PackageInfo gugu = new PackageInfo();
    gugu.packageName = "com.gugugame.gugu";
    ComponentName main = new ComponentName(gugu.packageName, gugu.packageName + ".Main");
    // The portal counts as installed only with a launchable activity, hence this MAIN and LAUNCHER
    // filter.
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(activity.getPackageManager()).installPackage(gugu);
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
    assertTrue(page.isHasGugu());
    // Port 1 is unreachable, so this passes only if the installed app is opened instead of
    // downloaded.
    page.moreGame("http://127.0.0.1:1/never.apk", "10");
    assertEquals(main, nextStarted().getComponent());
  }

  @Test
  public void portalAppIsDownloadedAndInstalledWhenMissing() throws Exception {
    page.loadOk();
    page.ajaxLoadOk();
    byte[] apk = new byte[70000];
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/gugu.apk", exchange -> {
      exchange.sendResponseHeaders(200, apk.length);
      exchange.getResponseBody().write(apk);
      exchange.close();
    });
    server.start();
    // The download is saved under a name carrying the size the page gives; both files start
    // owner-only so the check below can tell that only the package is opened to others.
    File saved = new File(activity.getFilesDir(), "gugugame70000.apk");
    File privateFile = new File(activity.getFilesDir(), "settings");
    for (File file : new File[] { saved, privateFile }) {
      file.createNewFile();
      Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
    }
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/gugu.apk";
      // Declaring 70001 bytes while 70000 are sent makes the stream end early; progress stops at
      // 70000/70001, about 0.99999, which the loop below waits for.
      page.moreGame(url, "" + (apk.length + 1)); // the stream ends before this size: the download fails
      for (int i = 0; i < 100 && page.getProgress() < apk.length / (apk.length + 1f); i++) {
        Thread.sleep(100);
      }
      // A short pause lets the failed download finish before the page retries.
      Thread.sleep(200);
      Intent install = null;
      for (int i = 0; i < 100 && install == null; i++) {
        Thread.sleep(100);
        // Repeated with the true size until the install intent appears, at most 100 tries.
        page.moreGame(url, "" + apk.length); // the page asks again
        install = nextStarted();
      }
      // After a complete download progress reads exactly 1.
      assertEquals(1f, page.getProgress(), 0f);
      assertEquals(Intent.ACTION_VIEW, install.getAction());
      assertEquals("application/vnd.android.package-archive", install.getType());
      assertEquals(saved.getPath(), install.getData().getPath()); // in the app's own folder
      assertEquals(apk.length, saved.length());
      // the installer may read the package; the app's other files stay its own
      for (int i = 0; i < 50 && !Files.getPosixFilePermissions(saved.toPath()).contains(PosixFilePermission.OTHERS_READ); i++) {
        Thread.sleep(100);
      }
      assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(saved.toPath())));
      assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(privateFile.toPath())));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void remoteKeysReachThePageAndBackQuitsOnSecondPress() throws Exception {
    Object javaCallJs = shadowOf(webView).getJavascriptInterface("JavaCallJs");
    // Called by reflection, as the test holds the object only as Object; the argument names the
    // page function that receives keys.
    javaCallJs.getClass().getMethod("SetKeyCallbackFunction", String.class).invoke(javaCallJs, "onKey");
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 20));
    // Key code 20 is DPAD_DOWN and ACTION_UP is 1, so the page gets the code and the action as
    // strings.
    assertEquals("javascript:onKey('20','1');", shadowOf(webView).getLastLoadedUrl());
    // Code 103, BUTTON_R1, reloads the start page.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 103));
    assertEquals("https://play.example/sdkStartPage.html?namepackage=com.beldato",
        shadowOf(webView).getLastLoadedUrl());
    // The first back press only shows a toast and keeps the activity; the second, below, exits.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    assertExits(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
  }
}
