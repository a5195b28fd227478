package app.jalbetec.diary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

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
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    page = shadowOf(activity.getBridge().getWebView());
  }

  @Test
  public void launchLoadsStartUrlWithBackInterface() {
    launch();
    assertEquals("http://localhost", page.getLastLoadedUrl());
    assertNotNull(page.getJavascriptInterface("JalbeTecBack"));
  }
}
