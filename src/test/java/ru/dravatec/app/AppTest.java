package ru.dravatec.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does, and plays the web page through the WebView. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  ActivityController<MainActivity> controller;
  MainActivity activity;
  Bridge bridge;
  WebView webView;
  private int callbackId;

  @Before
  public void start() {
    // Every device has a WebView package; Capacitor reads its version when it starts.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    bridge = activity.getBridge();
    webView = bridge.getWebView();
  }

  /** Posts what window.Capacitor.Plugins.{plugin}.{method}(options) sends; returns the answer. */
  String callPlugin(String plugin, String method, String options) throws InterruptedException {
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"callbackId\":\"" + (++callbackId) + "\",\"pluginId\":\"" + plugin
      + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    settle();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  /** Waits for Capacitor's plugin thread, then runs what it posted to the main thread. */
  void settle() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    bridge.execute(done::countDown);
    done.await(5, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
