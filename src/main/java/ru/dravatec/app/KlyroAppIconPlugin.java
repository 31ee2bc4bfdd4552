package ru.dravatec.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.List;

/**
 * Смена иконки Klyro прямо с устройства пользователя.
 *
 * Как это работает: иконка лаунчера на Android задаётся конкретным component'ом
 * ({@code activity-alias}). Alias'ы включаются/выключаются с флагом DONT_KILL_APP,
 * поэтому процесс приложения не перезапускается.
 *
 * JS: window.Capacitor.Plugins.KlyroAppIcon.setIcon({ name: 'halloween' })
 */
@CapacitorPlugin(name = "KlyroAppIcon")
public class KlyroAppIconPlugin extends Plugin {

  private static final String PREFS = "klyro_app_icon";
  // Ключи соответствуют суффиксам алиасов (Icon<Key>).
  private static final List<String> ICONS = Arrays.asList("default", "halloween", "newyear");

  @PluginMethod
  public void setIcon(PluginCall call) {
    String requested = call.getString("name", "default");
    // Unknown or missing names fall back to "default", so setState only ever builds alias names
    // from keys in ICONS.
    final String target = ICONS.contains(requested) ? requested : "default";

    Context ctx = getContext();
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String current = prefs.getString("current", "default");
    if (target.equals(current)) {
      call.resolve();
      return;
    }

    PackageManager pm = ctx.getPackageManager();
    String pkg = ctx.getPackageName();
    try {
      // Сначала включаем выбранный alias, потом выключаем остальные — так
      // пользователь не остаётся вообще без иконки.
      setState(pm, pkg, target, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
      for (String key : ICONS) {
        if (!key.equals(target)) {
          setState(pm, pkg, key, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        }
      }
      // Stored only after every alias call succeeded. If one throws, the old name stays, so
      // retrying the same target is not skipped by the check above.
      prefs.edit().putString("current", target).apply();
      call.resolve();
    } catch (Exception e) {
      call.reject("Не удалось сменить иконку: " + e.getMessage());
    }
  }

  @PluginMethod
  public void getIcon(PluginCall call) {
    JSObject res = new JSObject();
    // Returns the last stored choice, not the live component state. It is "default" until setIcon
    // first succeeds.
    res.put("name", getContext()
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString("current", "default"));
    call.resolve(res);
  }

  private static void setState(PackageManager pm, String pkg, String key, int state) {
    // For example "halloween" becomes pkg + ".IconHalloween". Any key other than newyear or
    // halloween maps to IconDefault.
    ComponentName cn = new ComponentName(pkg, pkg + ".Icon" + capitalize(key));
    pm.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
  }

  private static String capitalize(String key) {
    return key.equals("newyear") ? "NewYear"
      : key.equals("halloween") ? "Halloween"
      : "Default";
  }
}
