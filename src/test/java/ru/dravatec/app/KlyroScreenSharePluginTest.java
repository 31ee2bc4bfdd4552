/*
 * Drives the KlyroScreenShare plugin through the bridge while playing both parties around it.
 * Android's screen-capture consent arrives as an activity result; the LiveKit server is played
 * through the Room objects that LiveKit.create records in LiveKit.rooms. A share needs start(url,
 * token), a granted consent, a room that connects and setScreenShareEnabled with the consent's
 * Intent. The tests check the room's settings and the stopped event sent to the page. They also
 * check that stopping, replacing, failing, server disconnect, Android ending the capture and
 * destroying the activity release their room.
 */
package ru.dravatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import io.livekit.android.LiveKit;
import io.livekit.android.room.Room;
import io.livekit.android.room.track.screencapture.ScreenCaptureParams;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class KlyroScreenSharePluginTest extends AppTest {
  static final String WS = "{\"url\":\"wss://livekit.klyro.test\",\"token\":\"t0k\"}";

  @Before
  public void noRoomsYet() {
    // LiveKit.rooms is a single list kept across tests, so it is cleared first; index 0 and 1 then
    // mean this test's first and second room.
    LiveKit.INSTANCE.getRooms().clear();
  }

  private String call(String method, String options) throws InterruptedException {
    return callPlugin("KlyroScreenShare", method, options);
  }

  /** Android's screen-capture consent dialog answers; the room starts to connect. */
  private void answerConsent(int resultCode, Intent data) throws InterruptedException {
    // Taking the intent removes it from the queue, so each call answers one start; the test
    // expects the consent screen to belong to the system UI package.
    ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("com.android.systemui", asked.intent.getComponent().getPackageName());
    shadowOf(activity).receiveResult(asked.intent, resultCode, data);
    // settle() runs what the result queued on the plugin thread and the main looper, but the
    // room's connect is still inside its 100 ms delay.
    settle();
  }

  /** The consent dialog answers and the server too; returns the page's answer to start(). */
  private String consent(int resultCode, Intent data) throws InterruptedException {
    answerConsent(resultCode, data);
    // Advancing the main looper's clock by one second lets that 100 ms join delay pass, so connect
    // finishes and the page's answer to start is evaluated.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  private Room share(Intent data) throws InterruptedException {
    call("start", WS);
    String answer = consent(Activity.RESULT_OK, data);
    assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"data\":{\"ok\":true}"));
    // The room this share created is the last one added to LiveKit.rooms.
    return LiveKit.INSTANCE.getRooms().get(LiveKit.INSTANCE.getRooms().size() - 1);
  }

  @Test
  public void startSharesTheScreenInALiveKitRoomUntilStop() throws Exception {
    assertTrue(call("isAvailable", "{}").contains("{\"available\":true,\"active\":false}"));
    Intent data = new Intent("projection");
    Room room = share(data);
    assertEquals("wss://livekit.klyro.test", room.getUrl());
    assertEquals("t0k", room.getToken());
    // The plugin is expected to connect with autoSubscribe false.
    assertFalse(room.getOptions().getAutoSubscribe());
    // assertSame: the consent Intent must reach the capture parameters as the very object the
    // result carried.
    assertSame(data, room.getLocalParticipant().getScreenCaptureParams().getMediaProjectionPermissionResultData());
    assertTrue(call("isAvailable", "{}").contains("{\"available\":true,\"active\":true}"));

    assertTrue(call("stop", "{}").contains("\"success\":true"));
    assertTrue(room.getReleased());
    assertTrue(call("isAvailable", "{}").contains("\"active\":false"));
  }

  @Test
  public void startWithoutUrlOrTokenIsRejectedWithoutAskingAndroid() throws Exception {
    // A start without url or token must fail before asking for consent; had it asked, the next
    // started activity would be a consent request instead of request 1201.
    assertTrue(call("start", "{\"url\":\"wss://livekit.klyro.test\"}").contains("\"success\":false"));
    assertTrue(call("start", "{\"token\":\"t0k\"}").contains("\"success\":false"));
    // The last thing asked of Android is still the start's permissions.
    assertEquals(1201, shadowOf(activity).getNextStartedActivityForResult().requestCode);
  }

  @Test
  public void refusedConsentRejectsWithDenied() throws Exception {
    call("start", WS);
    String answer = consent(Activity.RESULT_CANCELED, null);
    assertTrue(answer, answer.contains("\"success\":false") && answer.contains("\"code\":\"DENIED\""));
    assertTrue(LiveKit.INSTANCE.getRooms().isEmpty());
  }

  @Test
  public void newStartReleasesTheOldRoomAndFailedStartReleasesItsOwn() throws Exception {
    Room first = share(new Intent());
    // The ftp URL fails the room's URL check in connect, so this start fails only after consent,
    // yet starting it must already have released the first room.
    call("start", "{\"url\":\"ftp://livekit.klyro.test\",\"token\":\"t0k\"}");
    assertTrue(first.getReleased());
    String answer = consent(Activity.RESULT_OK, new Intent());
    assertTrue(answer, answer.contains("\"success\":false"));
    // Index 1 is the room made for the failed start; a failed connect must release it too.
    assertTrue(LiveKit.INSTANCE.getRooms().get(1).getReleased());
    assertTrue(call("isAvailable", "{}").contains("\"active\":false"));
  }

  @Test
  public void olderStartFailingWhileConnectingLeavesTheNewerShare() throws Exception {
    call("start", WS);
    // This start gets consent but not the one-second idle, so its room is still waiting inside
    // connect when share() starts again.
    answerConsent(Activity.RESULT_OK, new Intent());
    // The first room is still connecting when the page starts again; it fails once released.
    Room second = share(new Intent());
    // Releasing the older room makes its pending connect fail; the newer share must keep its
    // capture and stay active despite that failure.
    assertTrue(LiveKit.INSTANCE.getRooms().get(0).getReleased());
    assertTrue(second.getLocalParticipant().getScreenCaptureParams() != null);
    assertTrue(call("isAvailable", "{}").contains("\"active\":true"));
  }

  @Test
  public void serverDisconnectSendsStoppedOnce() throws Exception {
    // The stopped event reaches the page as a callback on this addListener call, which is why
    // later checks look for its methodName.
    call("addListener", "{\"eventName\":\"stopped\"}");
    Room room = share(new Intent());
    ScreenCaptureParams capture = room.getLocalParticipant().getScreenCaptureParams();
    // A server disconnect emits Disconnected and clears the capture; the plugin must then notify
    // the page and release the room.
    room.disconnectByServer();
    shadowOf(Looper.getMainLooper()).idle();
    String event = shadowOf(webView).getLastEvaluatedJavascript();
    assertTrue(event, event.contains("\"methodName\":\"addListener\"") && event.contains("\"success\":true"));
    assertTrue(room.getReleased());

    String answer = call("isAvailable", "{}");
    // The capture's onStop still fires after the disconnect; the last script staying equal to the
    // isAvailable answer shows no second stopped event is sent.
    capture.getOnStop().invoke();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(answer, shadowOf(webView).getLastEvaluatedJavascript());
  }

  @Test
  public void captureStoppedByAndroidSendsStopped() throws Exception {
    call("addListener", "{\"eventName\":\"stopped\"}");
    Room room = share(new Intent());
    // Ending the capture runs its onStop, as when the user stops sharing from the status bar; the
    // page must get stopped and the room be released.
    room.getLocalParticipant().stopCapture();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"methodName\":\"addListener\""));
    assertTrue(room.getReleased());
  }

  @Test
  public void destroyReleasesTheRoom() throws Exception {
    Room room = share(new Intent());
    // Destroying the activity has to release a room still sharing.
    controller.pause().stop().destroy();
    assertTrue(room.getReleased());
  }
}
