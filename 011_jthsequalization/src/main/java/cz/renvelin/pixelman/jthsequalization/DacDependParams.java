/*
 * Holds the scan range, step, output options and a bitmask of selected DACs. The values are stored
 * in the "DACsDependencyScan" settings section, and the mask is copied to and from a checkbox
 * list.
 */
package cz.renvelin.pixelman.jthsequalization;

import cz.renvelin.pixelman.shared.Settings;
import cz.renvelin.pixelman.shared.gui.CheckBoxList;

public class DacDependParams {
   /**
    * By default values 0 to 255 are scanned in steps of 1.
    */
   public int from = 0;
   public int to = 255;
   public int step = 1;
   public boolean setDefaults = false;
   public boolean fileOutput = false;
   public boolean append = false;
   public boolean holdLines = false;
   public String filePath = "";
   /**
    * Bit i selects DAC i; -1 has every bit set, so all DACs start selected.
    */
   public long selectedDACs = -1L;

   public void saveToSettings(Settings settings) {
      settings.putIntegerValue("DACsDependencyScan", "From", this.from);
      settings.putIntegerValue("DACsDependencyScan", "To", this.to);
      settings.putIntegerValue("DACsDependencyScan", "Step", this.step);
      settings.putBooleanValue("DACsDependencyScan", "SetDefaults", this.setDefaults);
      settings.putBooleanValue("DACsDependencyScan", "FileOutput", this.fileOutput);
      settings.putBooleanValue("DACsDependencyScan", "Append", this.append);
      settings.putBooleanValue("DACsDependencyScan", "HoldLines", this.holdLines);
      settings.putStringValue("DACsDependencyScan", "FilePath", this.filePath);
      settings.putLongValue("DACsDependencyScan", "SelectedDACs", this.selectedDACs);
   }

   public void loadFromSettings(Settings settings) {
      // Each field's current value is passed as the default, so keys missing from the settings
      // leave the field unchanged.
      this.from = settings.getIntegerValue("DACsDependencyScan", "From", this.from);
      this.to = settings.getIntegerValue("DACsDependencyScan", "To", this.to);
      this.step = settings.getIntegerValue("DACsDependencyScan", "Step", this.step);
      this.setDefaults = settings.getBooleanValue("DACsDependencyScan", "SetDefaults", this.setDefaults);
      this.fileOutput = settings.getBooleanValue("DACsDependencyScan", "FileOutput", this.fileOutput);
      this.append = settings.getBooleanValue("DACsDependencyScan", "Append", this.append);
      this.holdLines = settings.getBooleanValue("DACsDependencyScan", "HoldLines", this.holdLines);
      this.filePath = settings.getStringValue("DACsDependencyScan", "FilePath", this.filePath);
      this.selectedDACs = settings.getLongValue("DACsDependencyScan", "SelectedDACs", this.selectedDACs);
   }

   public void getFromCheckBoxList(CheckBoxList cbl) {
      // Checkbox i sets bit i; for example, boxes 0 and 2 checked give 1 | 4 = 5, and unchecked
      // boxes clear any bit set before.
      long value = 0L;

      for(int i = 0; i < cbl.getCheckboxesCount(); ++i) {
         value |= cbl.isCheckBoxSelected(i)?(long)(1 << i):0L;
      }

      this.selectedDACs = value;
   }

   public void setCheckBoxList(CheckBoxList cbl) {
      for(int i = 0; i < cbl.getCheckboxesCount(); ++i) {
         // Each checkbox is ticked only when its bit is set in the mask.
         cbl.setChecboxSelected(i, (this.selectedDACs & (long)(1 << i)) > 0L);
      }

   }
}
