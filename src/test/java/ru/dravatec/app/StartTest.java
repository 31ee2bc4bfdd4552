/*
 * Checks what MainActivity's start, as AppTest builds it, leaves in place. Both Klyro plugins must
 * be on the Capacitor bridge; the WebView must hold the KlyroNative interface, a download listener
 * and the bridge's own chrome client. Camera, microphone and notification permissions must be
 * asked.
 */
package ru.dravatec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.getcapacitor.BridgeWebChromeClient;

import org.junit.Test;

public class StartTest extends AppTest {

  @Test
  public void startsWithBridgePluginsAndWebPageHooks() {
    assertEquals("Klyro", activity.getString(R.string.app_name));
    assertNotNull(bridge.getPlugin("KlyroAppIcon"));
    assertNotNull(bridge.getPlugin("KlyroScreenShare"));
    assertTrue(shadowOf(webView).getJavascriptInterface("KlyroNative") instanceof MainActivity.NativeBridge);
    assertNotNull(shadowOf(webView).getDownloadListener());
    // The bridge's chrome client must stay installed; it is the one receiving the page's media
    // permission requests in WebMediaPermissionTest.
    assertTrue(webView.getWebChromeClient() instanceof BridgeWebChromeClient);
    // SDK 35: notifications are asked, storage is not.
    assertArrayEquals(
      new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
      shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }
}
