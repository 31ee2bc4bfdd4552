/*
 * Connects the Capacitor bridge activity to native Android features: plugin registration, camera
 * and microphone access for the WebView, and file downloads. onCreate registers plugins before
 * super.onCreate builds the bridge, then asks for runtime permissions and installs a download
 * listener and a chrome client on the bridge WebView. A WebView media request waits in
 * pendingWebRequest while the system dialog is open, and onRequestPermissionsResult settles it
 * from the real OS permission state. http(s) links go to DownloadManager, while blob: links are
 * read by injected JavaScript and come back as base64 through NativeBridge, which writes them to
 * the public Downloads folder.
 */
package ru.dravatec.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Регистрируем ДО super.onCreate(): Capacitor поднимает мост/вебвью внутри
    // super.onCreate(), и плагин должен быть уже известен ему на этом этапе.
    registerPlugin(KlyroAppIconPlugin.class);
    registerPlugin(KlyroScreenSharePlugin.class);
    super.onCreate(savedInstanceState);
    requestRuntimePermissions();   // камера/микрофон/уведомления при запуске
    setupDownloads(); // нативное скачивание файлов
    // These setup calls come after super.onCreate because they use getBridge(), which is only
    // ready once the bridge has been created there.
    setupMediaPermissions(); // камера/микрофон для WebView
  }

  // === РАЗРЕШЕНИЯ МЕДИА/УВЕДОМЛЕНИЙ =====================================

  /** Разрешения WebView (камера/микрофон) — Android 6+ требует рантайм-запроса. */
  private static final int REQ_WEB_MEDIA = 1301;
  /**
   * Holds at most one WebView request while the system dialog is open. handleWebMediaRequest sets
   * it, and onRequestPermissionsResult clears it.
   */
  private PermissionRequest pendingWebRequest;

  /**
   * Подключаем стоковый WebChromeClient Capacitor и перехватываем ТОЛЬКО
   * onPermissionRequest, чтобы запросы камеры/микрофона проходили через
   * рантайм-разрешения Android.
   */
  private void setupMediaPermissions() {
    Bridge bridge = getBridge();
    if (bridge == null) return;
    bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // Moves the work to the UI thread, which is where onRequestPermissionsResult also runs, so
        // pendingWebRequest is only read and written on one thread.
        runOnUiThread(() -> handleWebMediaRequest(request));
      }
    });
  }

  /** Маппинг ресурса WebKit → нужное Android-разрешение (или null). */
  private static String permFor(String resource) {
    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) return Manifest.permission.CAMERA;
    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) return Manifest.permission.RECORD_AUDIO;
    // Other resources, such as protected media ID, map to null. Callers then grant them as they
    // are, with no Android permission check.
    return null;
  }

  private boolean has(String perm) {
    return ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
  }

  private void handleWebMediaRequest(PermissionRequest request) {
    List<String> need = new ArrayList<>();
    for (String r : request.getResources()) {
      String p = permFor(r);
      // Each missing Android permission is listed once. Example: a request for video and audio,
      // with CAMERA already granted, gives need = [RECORD_AUDIO].
      if (p != null && !has(p) && !need.contains(p)) need.add(p);
    }
    // Уже всё есть в ОС — просто отдаём WebView.
    if (need.isEmpty()) { request.grant(request.getResources()); return; }
    // A newer request replaces an older unanswered one, and the older one is denied so the page
    // still gets an answer. deny() can throw if that request was already settled, so the exception
    // is ignored.
    if (pendingWebRequest != null) {
      try { pendingWebRequest.deny(); } catch (Exception ignored) {}
    }
    pendingWebRequest = request;
    // Показываем родной системный диалог Android.
    ActivityCompat.requestPermissions(this, need.toArray(new String[0]), REQ_WEB_MEDIA);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode != REQ_WEB_MEDIA) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // The field is cleared before the request is settled, so a repeated callback finds null and
    // returns at once.
    PermissionRequest req = pendingWebRequest;
    pendingWebRequest = null;
    if (req == null) return;

    List<String> grant = new ArrayList<>();
    boolean hasPermanentDeny = false;
    for (String r : req.getResources()) {
      String p = permFor(r);
      // Resources are granted one by one. Example: if the user allows the camera but refuses the
      // microphone, only the video resource is granted.
      if (p == null || has(p)) {            // реальное состояние ОС — не доверяем массиву
        grant.add(r);
      } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
        hasPermanentDeny = true;            // «Больше не спрашивать»
      }
    }
    if (grant.isEmpty()) req.deny(); else req.grant(grant.toArray(new String[0]));
    // Только для постоянного запрета.
    if (hasPermanentDeny) showSettingsHint();
  }

  /** Единственный кастомный диалог — ТОЛЬКО если пользователь запретил окончательно. */
  private void showSettingsHint() {
    new AlertDialog.Builder(this)
      .setTitle("Нет доступа к камере или микрофону")
      .setMessage("Klyro не может включить камеру или микрофон: доступ запрещён в настройках Android. Откройте «Разрешения» и разрешите камеру и микрофон.")
      .setPositiveButton("Открыть настройки", (d, w) -> {
        // Opens this app's details page in system settings, chosen by its package: URI.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
      })
      .setNegativeButton("Не сейчас", null)
      .show();
  }

  /** Запрашивает рантайм-разрешения при запуске. */
  private void requestRuntimePermissions() {
    List<String> need = new ArrayList<>();
    need.add(Manifest.permission.CAMERA);
    need.add(Manifest.permission.RECORD_AUDIO);
    if (Build.VERSION.SDK_INT >= 33) need.add(Manifest.permission.POST_NOTIFICATIONS);
    if (Build.VERSION.SDK_INT < 29) need.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Code 1201 does not match REQ_WEB_MEDIA, so its result goes straight to super.
    // WRITE_EXTERNAL_STORAGE is requested only below API 29, where saveBase64 writes the file
    // directly.
    ActivityCompat.requestPermissions(this, need.toArray(new String[0]), 1201);
  }

  // === НАТИВНОЕ СКАЧИВАНИЕ ==============================================
  //
  // Два пути:
  //   1) Ссылки http(s) → системный DownloadManager: качает в общую папку
  //      «Загрузки» с уведомлением. Cookies WebView подцепляем, чтобы сервер
  //      видел авторизованного пользователя.
  //   2) Ссылки blob: → JS читает blob и шлёт содержимое через
  //      window.KlyroNative.saveBase64() (base64). Нативно пишем в MediaStore
  //      Downloads (Android 10+) или в папку «Загрузки» (Android 9 и ниже).
  private void setupDownloads() {
    if (getBridge() == null) return;
    final WebView wv = getBridge().getWebView();
    // The name "KlyroNative" must match the object that the script injected below calls.
    wv.addJavascriptInterface(new NativeBridge(getApplicationContext()), "KlyroNative");

    wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, length) -> {
      try {
        if (url.startsWith("blob:")) {
          String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
          // The page fetches the blob itself and reads it as a data URL. It drops everything up to
          // the first comma, which is the data-URL header, and passes the base64 rest to
          // saveBase64. The MIME type is the blob type, or the listener's mimetype if that is
          // empty.
          String js = "(function(){fetch(" + jsStr(url) + ").then(function(r){return r.blob();})"
            + ".then(function(b){var fr=new FileReader();fr.onload=function(){"
            + "var s=String(fr.result);KlyroNative.saveBase64("
            + jsStr(fileName) + ",b.type||" + jsStr(mimetype == null ? "" : mimetype)
            + ",s.substring(s.indexOf(',')+1));};fr.readAsDataURL(b);});})();";
          // The result callback is null, so success or failure is reported only by the toast shown
          // in NativeBridge.
          wv.evaluateJavascript(js, null);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
          String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
          DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
          // Cookies are copied because DownloadManager sends its own request, outside the WebView
          // session. URLs with any other scheme match neither branch and are ignored.
          String cookie = CookieManager.getInstance().getCookie(url);
          if (cookie != null) req.addRequestHeader("Cookie", cookie);
          req.addRequestHeader("User-Agent", userAgent);
          if (mimetype != null && !mimetype.isEmpty()) req.setMimeType(mimetype);
          req.setTitle(fileName);
          req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
          DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
          dm.enqueue(req);
          Toast.makeText(this, "Скачивание: " + fileName, Toast.LENGTH_SHORT).show();
        }
      } catch (Exception e) {
        Toast.makeText(this, "Не удалось скачать файл", Toast.LENGTH_SHORT).show();
      }
    });
  }

  /** Безопасный string-литерал для подстановки в JS (без переносов/кавычек). */
  private static String jsStr(String s) {
    // Backslashes are escaped first, so the backslashes added before quotes are not doubled again.
    // Line breaks are removed rather than escaped. Example: a'b becomes 'a\'b'.
    String v = s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "").replace("\r", "");
    return "'" + v + "'";
  }

  /** Мост для JS: window.KlyroNative.saveBase64(name, mime, base64). */
  static final class NativeBridge {
    private final Context ctx;
    NativeBridge(Context ctx) { this.ctx = ctx; }

    @JavascriptInterface
    public int version() { return 1; }

    @JavascriptInterface
    public boolean saveBase64(String name, String mime, String base64) {
      String fn = name == null ? "" : name;
      // Path separators, reserved characters and control characters become underscores. Example:
      // "../x" becomes ".._x", and the next step turns it into "file.._x".
      fn = fn.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
      // Names that are empty or start with a dot get a "file" prefix. Example: "" becomes "file",
      // and ".pdf" becomes "file.pdf".
      if (fn.isEmpty() || fn.startsWith(".")) fn = "file" + fn;
      // Keeps the last 120 characters, so the extension survives the cut.
      if (fn.length() > 120) fn = fn.substring(fn.length() - 120);
      String m = (mime == null || mime.isEmpty()) ? guessMime(fn) : mime;
      try {
        // Invalid base64 makes decode throw, and the catch below then returns false.
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        // On API 29 and later, the file is a new MediaStore Downloads row. Older versions write
        // straight to the public folder, using the storage permission requested at launch.
        if (Build.VERSION.SDK_INT >= 29) {
          ContentValues cv = new ContentValues();
          cv.put(MediaStore.Downloads.DISPLAY_NAME, fn);
          cv.put(MediaStore.Downloads.MIME_TYPE, m);
          cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
          ContentResolver cr = ctx.getContentResolver();
          Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
          // A null URI from insert is turned into an exception, so it takes the same failure path
          // as the other errors.
          if (uri == null) throw new IllegalStateException("insert");
          try (OutputStream out = cr.openOutputStream(uri)) { out.write(data); }
        } else {
          File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
          //noinspection ResultOfMethodCallIgnored
          dir.mkdirs();
          // FileOutputStream truncates any existing file with the same name, so that file is
          // replaced.
          try (OutputStream out = new FileOutputStream(new File(dir, fn))) { out.write(data); }
        }
        toast("Сохранено в «Загрузки»: " + fn);
        return true;
      } catch (Exception e) {
        toast("Не удалось сохранить файл");
        return false;
      }
    }

    private static String guessMime(String fn) {
      int dot = fn.lastIndexOf('.');
      // A name with no dot gives an empty extension, which finds no type and falls back to
      // octet-stream. Example: "report.PDF" gives "pdf", then "application/pdf".
      String ext = dot >= 0 ? fn.substring(dot + 1).toLowerCase() : "";
      String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
      return mt != null ? mt : "application/octet-stream";
    }

    private void toast(String s) {
      // JavascriptInterface methods run on a WebView background thread, so the toast is posted to
      // the main looper.
      new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show());
    }
  }
}
