/*
 * Holds test pulse parameters with built-in defaults and copies them to and from a Settings store
 * under one section, each field under its own key.
 */
package cz.renvelin.pixelman.shared.dialogs;

import cz.renvelin.pixelman.shared.Settings;

public class TestPulsesSettings {

  private static final String STG_SPACING = "Spacing";
  private static final String STG_HEIGHT1 = "Height1";
  private static final String STG_HEIGHT2 = "Height2";
  private static final String STG_PERIOD = "Period";
  private static final String STG_COUNT = "Count";
  private static final String STG_MANUALTP = "ManualTPBits";

  public int spacing = 4;
  /**
   * Two heights, stored as Height1 and Height2; both save and load index entries 0 and 1, so the
   * array must keep at least two entries.
   */
  public double[] height = new double[]{0.5, 0.5};
  public double period = 1e-6;
  public int count = 100;
  public boolean manualTpBits = false;

  public void saveSettings(Settings settings, String section) {
    settings.putIntegerValue(section, STG_SPACING, spacing);
    settings.putDoubleValue(section, STG_HEIGHT1, height[0]);
    settings.putDoubleValue(section, STG_HEIGHT2, height[1]);
    settings.putDoubleValue(section, STG_PERIOD, period);
    settings.putIntegerValue(section, STG_COUNT, count);
    settings.putBooleanValue(section, STG_MANUALTP, manualTpBits);
  }

  /**
   * Each current field value is passed as the fallback, so a key missing from the section leaves
   * that field unchanged, for example count stays 100 on a first load.
   */
  public void loadSettings(Settings settings, String section) {
    spacing = settings.getIntegerValue(section, STG_SPACING, spacing);
    height[0] = settings.getDoubleValue(section, STG_HEIGHT1, height[0]);
    height[1] = settings.getDoubleValue(section, STG_HEIGHT2, height[1]);
    period = settings.getDoubleValue(section, STG_PERIOD, period);
    count = settings.getIntegerValue(section, STG_COUNT, count);
    manualTpBits = settings.getBooleanValue(section, STG_MANUALTP, manualTpBits);
  }
}
