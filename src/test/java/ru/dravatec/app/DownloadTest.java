/*
 * Drives the two download hooks MainActivity installs on the WebView and checks what reaches
 * Android. The download listener should hand http(s) links to DownloadManager and blob: links to a
 * script evaluated in the page. KlyroNative.saveBase64 should write files to MediaStore Downloads.
 * Every test starts from the activity AppTest builds; page() takes both hooks from the shadow
 * WebView. Results are read back through Robolectric: the recorded download request, the last
 * evaluated script, the latest toast and a MediaStore query.
 */
package ru.dravatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTest {
  DownloadListener listener;
  /**
   * The object the page reaches as window.KlyroNative; the tests call its Java methods directly,
   * with no page script in between.
   */
  MainActivity.NativeBridge klyroNative;

  @Before
  public void page() {
    listener = shadowOf(webView).getDownloadListener();
    klyroNative = (MainActivity.NativeBridge) shadowOf(webView).getJavascriptInterface("KlyroNative");
    // Extension lookups for .txt and .pdf must resolve, because the expected MIME types in the
    // saveBase64 tests come from the file name's extension.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
  }

  private String lastToast() {
    // Toasts are posted to the main looper, so it is idled first; otherwise the toast for the call
    // just made could still be queued.
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowToast.getTextOfLatestToast();
  }

  private static String base64(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
  }

  /** Each file in MediaStore's Downloads: its name, MIME type and content. */
  private List<String> downloads() throws IOException {
    ContentResolver resolver = activity.getContentResolver();
    Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    List<String> files = new ArrayList<>();
    // Sorting by _ID keeps the list in insertion order, which the expected list in
    // saveBase64WritesFilesToMediaStoreDownloads depends on.
    try (Cursor row = resolver.query(downloads, new String[] {MediaStore.Downloads._ID,
        MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.MIME_TYPE}, null, null, MediaStore.Downloads._ID)) {
      while (row.moveToNext()) {
        // Each row is opened by its _ID URI and read whole as UTF-8, giving entries such as
        // "a_b_c.txt text/plain hello".
        try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(downloads, row.getLong(0)))) {
          files.add(row.getString(1) + " " + row.getString(2) + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
      }
    }
    return files;
  }

  @Test
  public void httpLinkGoesToDownloadManagerWithCookieAndUserAgent() {
    String url = "https://klyro.test/files/report.pdf";
    // The cookie is stored for this exact URL, so the Cookie header can only match if the activity
    // reads CookieManager for the download's URL; the user agent passed to onDownloadStart must
    // come back as User-Agent.
    CookieManager.getInstance().setCookie(url, "session=abc");
    listener.onDownloadStart(url, "KlyroUA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10);

    DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    // Index 0 is the first request enqueued in this test's activity, so the test relies on no
    // earlier download in the same run.
    ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
    assertEquals(Uri.parse(url), request.getUri());
    List<Pair<String, String>> headers = request.getRequestHeaders();
    assertTrue(headers.contains(Pair.create("Cookie", "session=abc")));
    assertTrue(headers.contains(Pair.create("User-Agent", "KlyroUA/1")));
    assertEquals("application/pdf", request.getMimeType());
    assertEquals("report.pdf", request.getTitle());
    // Only the end of the path is checked, since the storage root in front of /Download is not
    // fixed by the test.
    assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
    assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
    assertEquals("Скачивание: report.pdf", lastToast());
  }

  @Test
  public void httpLinkWithoutStorageGivesFailureToast() {
    // Any state other than mounted leaves no external storage to download to; the test then
    // expects the failure toast.
    ShadowEnvironment.setExternalStorageState("unknown");
    listener.onDownloadStart("https://klyro.test/a.pdf", "KlyroUA/1", null, "application/pdf", 1);
    assertEquals("Не удалось скачать файл", lastToast());
  }

  @Test
  public void blobLinkIsReadByThePageAndHandedToKlyroNative() {
    // The URL and the file name hold a quote and a backslash, which the script must escape inside
    // single-quoted JavaScript strings: ' becomes \' and \ becomes \\, so filename it's\a.txt
    // turns into 'it\'s\\a.txt'.
    listener.onDownloadStart("blob:https://localhost/it's", "KlyroUA/1",
      "attachment; filename=\"it's\\a.txt\"", "text/plain", 3);
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    assertTrue(js, js.contains("fetch('blob:https://localhost/it\\'s')"));
    // The page fetches the blob, reads it as a data URL and passes only the text after the first
    // comma, the base64 payload. The blob's own type is used, with the given MIME type as
    // fallback.
    assertTrue(js, js.contains("KlyroNative.saveBase64('it\\'s\\\\a.txt',b.type||'text/plain',"
      + "s.substring(s.indexOf(',')+1))"));
  }

  @Test
  public void saveBase64WritesFilesToMediaStoreDownloads() throws Exception {
    // 130 x's plus .PDF is 134 characters; the expected stored name keeps only the last 120,
    // dropping 14 from the front, so the extension survives. The upper-case .PDF still yields
    // application/pdf.
    String longName = "x".repeat(130) + ".PDF";
    assertEquals(1, klyroNative.version());
    // Slash and colon are each replaced by an underscore, and the empty MIME type falls back to
    // the type of the .txt extension.
    assertTrue(klyroNative.saveBase64("a/b:c.txt", "", base64("hello")));
    // An empty name becomes "file", and with no type and no extension the type becomes
    // application/octet-stream.
    assertTrue(klyroNative.saveBase64("", null, base64("1")));
    assertTrue(klyroNative.saveBase64(longName, null, base64("2")));
    // A name that is only an extension gets "file" in front of it, giving file.pdf.
    assertTrue(klyroNative.saveBase64(".pdf", "application/pdf", base64("%PDF")));
    // Only the last save's toast is checked; each save replaces the latest toast.
    assertEquals("Сохранено в «Загрузки»: file.pdf", lastToast());
    // MediaStore adds .bin to a name without extension, as on a device.
    assertEquals(List.of("a_b_c.txt text/plain hello", "file.bin application/octet-stream 1",
      longName.substring(longName.length() - 120) + " application/pdf 2", "file.pdf application/pdf %PDF"), downloads());
  }

  @Test
  public void saveBase64RefusesBadData() throws Exception {
    // "not base64!" holds a space and '!', outside the Base64 alphabet, so it can't be decoded:
    // the call must answer false, show the failure toast and store nothing.
    assertFalse(klyroNative.saveBase64("a.txt", "text/plain", "not base64!"));
    assertEquals("Не удалось сохранить файл", lastToast());
    assertTrue(downloads().isEmpty());
  }
}
