/*
 * Hands page media requests to the WebView's chrome client and plays the user's answer to
 * Android's runtime permission dialog. Each test checks which resources the page gets. A resource
 * Android already allows must be granted at once, while the rest are asked for with request code
 * 1301. Only what the user allowed is granted, and a newer request denies an older waiting one. A
 * refusal Android won't ask about again denies the page and shows a hint that opens the app's
 * settings.
 */
package ru.dravatec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.PermissionRequest;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WebMediaPermissionTest extends AppTest {
  static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
  static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
  static final int GRANTED = PackageManager.PERMISSION_GRANTED;
  static final int DENIED = PackageManager.PERMISSION_DENIED;

  /** A page's request, as the WebView hands it to the chrome client. */
  static class Request extends PermissionRequest {
    /**
     * Grant and deny only record their arguments, so tests can read the outcome; granted stays
     * null and denied false until the activity answers.
     */
    final String[] resources;
    String[] granted;
    boolean denied;
    Request(String... resources) { this.resources = resources; }
    @Override public Uri getOrigin() { return Uri.parse("https://localhost"); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  private Request ask(String... resources) {
    Request request = new Request(resources);
    webView.getWebChromeClient().onPermissionRequest(request);
    shadowOf(Looper.getMainLooper()).idle();
    return request;
  }

  /** The user answers Android's permission dialog, which grants what the user allowed. */
  private String[] answerDialog(int... results) {
    Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
    // Results pair with names by index, so callers pass one result per permission, in the dialog's
    // order.
    String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    for (int i = 0; i < names.length; i++) {
      // Only allowed entries become real grants, so later permission checks by the activity agree
      // with the dialog's answer.
      if (results[i] == GRANTED) shadowOf(activity.getApplication()).grantPermissions(names[i]);
    }
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    shadowOf(Looper.getMainLooper()).idle();
    return names;
  }

  @Before
  public void userAllowsCameraAtStart() {
    // The start asks for camera, microphone and notifications in that order; allowing only the
    // first leaves camera granted and the others refused for every test.
    answerDialog(GRANTED, DENIED, DENIED);
  }

  @Test
  public void grantsAtOnceWhatAndroidAlreadyAllows() {
    Request request = ask(VIDEO);
    assertArrayEquals(new String[] {VIDEO}, request.granted);
    // Nothing was asked of Android, so no permission dialog is queued.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void asksAndroidAndGrantsOnlyWhatItAllowed() {
    // Camera is withdrawn again, so both resources must be asked for.
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    Request request = ask(VIDEO, AUDIO);
    assertEquals(1301, shadowOf(activity).getLastRequestedPermission().requestCode);
    // A result for another request code is not the page's answer.
    activity.onRequestPermissionsResult(1201, new String[0], new int[0]);
    // Neither answer has happened, so the page's request is still open.
    assertNull(request.granted);
    assertFalse(request.denied);

    // With a rationale to show, the microphone refusal isn't permanent, so no settings hint should
    // appear.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
    String[] asked = answerDialog(GRANTED, DENIED);
    assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked);
    // Video is granted and audio dropped, since only CAMERA was allowed.
    assertArrayEquals(new String[] {VIDEO}, request.granted);
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void newRequestDeniesTheOlderWaitingOne() {
    Request first = ask(AUDIO);
    assertFalse(first.denied);
    ask(AUDIO);
    // Two requests can't wait together; the second ask denies the first before asking again.
    assertTrue(first.denied);
  }

  @Test
  public void permanentRefusalDeniesAndSettingsHintOpensAppDetails() {
    Request request = ask(AUDIO);
    // With no rationale set for RECORD_AUDIO, its refusal counts as permanent: the page is denied
    // at once and the hint dialog is shown.
    answerDialog(DENIED);
    assertTrue(request.denied);

    AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(hint.isShowing());
    hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // The positive button opens the app's details page, addressed as "package:" followed by the
    // application id.
    assertEquals(Uri.parse("package:ru.dravatec.app"), settings.getData());
  }
}
