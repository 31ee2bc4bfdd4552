/*
 * Calls the KlyroAppIcon plugin through Capacitor's bridge, as the page would, and checks the
 * launcher aliases that switch the app icon. After setIcon, exactly one of IconDefault,
 * IconHalloween and IconNewYear must be enabled, and each change must be made with DONT_KILL_APP.
 * getIcon must then report the chosen name. Answers are read from the script the bridge evaluates
 * once callPlugin has settled.
 */
package ru.dravatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;

public class KlyroAppIconPluginTest extends AppTest {
  static final int ENABLED = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
  static final int DISABLED = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

  /**
   * States come in the order default, halloween, newyear; MATCH_DISABLED_COMPONENTS lets a
   * disabled alias be looked up as well.
   */
  private void assertAliases(int defaultState, int halloweenState, int newYearState) throws Exception {
    PackageManager pm = activity.getPackageManager();
    String[] aliases = {"IconDefault", "IconHalloween", "IconNewYear"};
    int[] states = {defaultState, halloweenState, newYearState};
    for (int i = 0; i < aliases.length; i++) {
      ComponentName alias = new ComponentName(activity, "ru.dravatec.app." + aliases[i]);
      // The manifest declares each alias; ids of its icon come from the app's resources.
      assertTrue(pm.getActivityInfo(alias, PackageManager.MATCH_DISABLED_COMPONENTS).getIconResource() != 0);
      assertEquals(aliases[i], states[i], pm.getComponentEnabledSetting(alias));
      // DONT_KILL_APP lets the icon change without the package manager ending the running app's
      // process.
      assertEquals(PackageManager.DONT_KILL_APP, shadowOf(pm).getComponentEnabledSettingFlags(alias));
    }
  }

  private void assertAnswer(String script, String data) {
    // A successful answer is a call to window.Capacitor.fromNative with success true; data is a
    // fragment of that JSON, such as the method name or the data object.
    assertTrue(script, script.startsWith("window.Capacitor.fromNative("));
    assertTrue(script, script.contains("\"success\":true"));
    assertTrue(script, script.contains(data));
  }

  @Test
  public void setIconSwitchesLauncherAliasAndGetIconAnswersIt() throws Exception {
    assertAnswer(callPlugin("KlyroAppIcon", "setIcon", "{\"name\":\"halloween\"}"), "\"methodName\":\"setIcon\"");
    assertAliases(DISABLED, ENABLED, DISABLED);
    assertAnswer(callPlugin("KlyroAppIcon", "getIcon", "{}"), "\"data\":{\"name\":\"halloween\"}");

    callPlugin("KlyroAppIcon", "setIcon", "{\"name\":\"newyear\"}");
    assertAliases(DISABLED, DISABLED, ENABLED);
    assertAnswer(callPlugin("KlyroAppIcon", "getIcon", "{}"), "\"data\":{\"name\":\"newyear\"}");
  }

  @Test
  public void unknownNameMeansDefault() throws Exception {
    callPlugin("KlyroAppIcon", "setIcon", "{\"name\":\"halloween\"}");
    // Halloween is set first so the check shows that the unknown name "summer" switches back to
    // the default alias instead of leaving halloween enabled.
    assertAnswer(callPlugin("KlyroAppIcon", "setIcon", "{\"name\":\"summer\"}"), "\"methodName\":\"setIcon\"");
    assertAliases(ENABLED, DISABLED, DISABLED);
    assertAnswer(callPlugin("KlyroAppIcon", "getIcon", "{}"), "\"data\":{\"name\":\"default\"}");
  }
}
