/*
 * Robolectric tests for MainActivity's start page and its back handling. launch stands in for the
 * device and builds the activity, keeping its WebView shadow in page. back reports a history depth
 * through the page's JalbeTecBack interface, fires the topmost back callback and returns the
 * script sent to the WebView. finishesWhenPageAnswers passes a result to that script's pending
 * callback, so it must follow a back that evaluated one.
 */
package app.jalbetec.diary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private ShadowWebView page;

  /** Plays the device's part (an installed WebView, back callbacks on), then launches. */
  private void launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ShadowApplication.setEnableOnBackInvokedCallback(true);
    // setup drives the activity through create, start and resume, so the URL is loaded and the
    // interface registered before tests read page.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    page = shadowOf(activity.getBridge().getWebView());
  }

  /** The page reports its depth, then back is gestured; gives the script that back ran. */
  private String back(int depth) throws Exception {
    Object bridge = page.getJavascriptInterface("JalbeTecBack");
    Method setDepth = bridge.getClass().getMethod("setDepth", int.class);
    // getMethod finds only public methods, but the bridge's class may itself be non-public, in
    // which case invoke would throw IllegalAccessException without this.
    setDepth.setAccessible(true);
    setDepth.invoke(bridge, depth);
    activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
        .getTopCallback().onBackInvoked();
    return page.getLastEvaluatedJavascript();
  }

  private boolean finishesWhenPageAnswers(String value) {
    page.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    // Runs work queued on the main looper so any finish the answer triggers has happened before
    // isFinishing is read.
    ShadowLooper.idleMainLooper();
    return activity.isFinishing();
  }

  @Test
  public void launchLoadsStartUrlWithBackInterface() {
    launch();
    assertEquals("http://localhost", page.getLastLoadedUrl());
    assertNotNull(page.getJavascriptInterface("JalbeTecBack"));
  }

  @Test
  public void backWithHistoryCallsPageHandlerAndStaysOpen() throws Exception {
    launch();
    assertTrue(back(2).contains("if(window.__jalbetecBack)window.__jalbetecBack()"));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void backAtRootFinishesUnlessPageHandledIt() throws Exception {
    launch();
    // Depth -3 already gets the root script, which returns whether the page's handler ran; a true
    // answer keeps the activity open.
    assertTrue(back(-3).contains("return !!(window.__jalbetecBack"));
    assertFalse(finishesWhenPageAnswers("true"));
    back(0);
    assertTrue(finishesWhenPageAnswers("false"));
  }

  @Test
  public void backBeforeAndroid13FinishesAtRoot() {
    // Set before launch so the activity is created as on API 32, below Android 13.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
    launch();
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(finishesWhenPageAnswers("null"));
  }
}
