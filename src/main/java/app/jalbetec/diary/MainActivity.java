package app.jalbetec.diary;

import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends BridgeActivity {
  /**
   * Mirrors the JS in-app back-history depth, reported via {@link DepthBridge}. When
   * depth > 0 the JS handler takes care of back; Java only finishes the activity when
   * back is pressed at the root and nothing handles it.
   */
  private final AtomicInteger backDepth = new AtomicInteger(0);

  private final class DepthBridge {
    @JavascriptInterface
    public void setDepth(int depth) {
      // JS calls this off the UI thread, hence the AtomicInteger. Negative depths are stored as 0,
      // so a bad report only sends back down the root path.
      backDepth.set(Math.max(0, depth));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without a WebView no bridge or back callback is registered, so back keeps the default
    // behaviour.
    if (getBridge() == null || getBridge().getWebView() == null) return;
    getBridge().getWebView().addJavascriptInterface(new DepthBridge(), "JalbeTecBack");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Android 13+: register via the OnBackInvokedDispatcher so back invokes our callback.
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_OVERLAY, this::onPhoneBack);
    } else {
      getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() { onPhoneBack(); }
      });
    }
  }

  /** The single back path: app navigates when depth>0, activity closes at the root. */
  private void onPhoneBack() {
    WebView wv = getBridge() == null ? null : getBridge().getWebView();
    if (wv == null) { finish(); return; }
    // The result arrives as a JSON string, so only a literal "true" keeps the activity open. A
    // missing handler, "false" or a caught error all finish it.
    if (backDepth.get() > 0) {
      // App has in-app history; let the JS handler navigate back. The return value is ignored.
      wv.evaluateJavascript(
        "(function(){try{if(window.__jalbetecBack)window.__jalbetecBack()}catch(e){}})()", null);
    } else {
      // No in-app history: if JS handled it leave it alone, otherwise exit the app.
      wv.evaluateJavascript(
        "(function(){try{return !!(window.__jalbetecBack&&window.__jalbetecBack())}catch(e){return false}})()",
        value -> { if (!"true".equals(value)) runOnUiThread(this::finish); });
    }
  }
}
