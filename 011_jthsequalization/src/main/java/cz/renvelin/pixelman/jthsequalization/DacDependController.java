/*
 * Sweeps each selected DAC of a device over a value range and records the analog value read back
 * from every chip. init reads the DAC names and bit precisions from the device and sizes the
 * result table from the widest precision. It also loads saved parameters into the view and
 * attaches the view's start and abort observers. startScan runs scanFunc on a new thread, and
 * abortScan only sets a flag that the sweep checks between device calls. Once scanFunc has saved
 * the pixel configuration and DACs, a finally block writes them back, passes the collected table
 * to onFinished for file output and tells the view the scan ended.
 */
package cz.renvelin.pixelman.jthsequalization;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.jplugininterface.structs.IntArrayRef;
import cz.renvelin.jplugininterface.structs.MpxDacs;
import cz.renvelin.jplugininterface.structs.StringArrayRef;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.multidevmgr.DevControllerWithView;
import cz.renvelin.pixelman.shared.multidevmgr.DockViewInterface;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.util.List;

import javax.swing.JOptionPane;

public class DacDependController
extends DevControllerWithView<DacDependView> {
   private static final String DAC_DEPEND_NAME = "DACs Dependency Scan";
   private int mMpxType;
   private int mChipCount;
   private int mDacsCount;
   private int[] mDacsPrecisions;
   /**
    * Set by abortScan from the view's observer and read by the scan thread, which clears it again
    * at the start of each scan.
    */
   private boolean mAborting = false;
   private String[] mDacNames;
   /**
    * Slot count per DAC in the result table: 2 raised to the widest DAC precision, not the
    * precision itself.
    */
   private int mMaxDacVal;

   public void init(PixelmanFuncsInterface pixelmanFuncs, int devID, DevInfo deviceInfo) {
      // createView reads these two fields, so they are assigned before super.init is called.
      this.mMpxType = deviceInfo.mpxType;
      this.mChipCount = deviceInfo.numberOfChips;
      super.init(pixelmanFuncs, devID, deviceInfo);
      StringArrayRef ref = new StringArrayRef();
      IntArrayRef iref = new IntArrayRef();
      int[] rval = new int[1];
      this.mFuncs.mpxCtrlGetDACsNames(devID, ref, iref, rval);
      this.mView.setDACNames(ref.array);
      this.mDacsCount = ref.array.length;
      this.mDacsPrecisions = iref.array;
      this.mMaxDacVal = 0;

      for(int i = 0; i < this.mDacsPrecisions.length; ++i) {
         if(this.mMaxDacVal < this.mDacsPrecisions[i]) {
            this.mMaxDacVal = this.mDacsPrecisions[i];
         }
      }

      // For example, precisions of 8 and 14 bits give 1 << 14 = 16384 slots for every DAC,
      // including the narrower ones.
      this.mMaxDacVal = 1 << this.mMaxDacVal;
      this.mDacNames = ref.array;
      DacDependParams params = new DacDependParams();
      params.loadFromSettings(this.mSettings);
      this.mView.setDacParams(params);
      this.mView.registerAbortObserver(new Observer<Object>() {
         public void update(Observable<Object> o, Object arg) {
            DacDependController.this.abortScan();
         }
      });
      this.mView.registerStartObserver(new Observer<Object>() {
         public void update(Observable<Object> o, Object arg) {
            DacDependController.this.startScan();
         }
      });
   }

   public void startScan() {
      Thread t = new Thread(new Runnable() {
         public void run() {
            DacDependController.this.mAborting = false;
            // The parameters are read from the view when the thread starts, so later edits in the
            // view do not affect a running scan.
            DacDependController.this.scanFunc(((DacDependView)DacDependController.this.mView).getDacParams());
         }
      });
      t.start();
   }

   public void abortScan() {
      this.mAborting = true;
   }

   public void scanFunc(DacDependParams params) {
      this.mView.onStart();
      // For example, two chips of type 4 give 2 * 2 * 65536 = 262144 bytes.
      int size = this.mChipCount * (this.mMpxType == 4?2:1) * 65536;
      ByteBuffer pixcfg = ByteBuffer.allocateDirect(size);
      // The sweep addresses one chip's entry for a DAC as chip * mDacsCount + dac.
      short[] dacs_orig = new short[MpxDacs.getDACsCount(this.mMpxType) * this.mChipCount];
      short[] dacs_def = new short[dacs_orig.length];
      short[] dacs = new short[dacs_orig.length];
      double[] values = new double[this.mChipCount];
      // Flat table indexed chip * mDacsCount * mMaxDacVal + dac * mMaxDacVal + value; with 3 DACs
      // and 256 slots, chip 1, DAC 2, value 10 lands at 768 + 512 + 10 = 1290.
      double[] sv_all = new double[this.mDacsCount * this.mChipCount * this.mMaxDacVal];
      // If either read fails, nothing on the device has been changed yet and no file is written.
      if(0 != this.mFuncs.mpxCtrlGetPixelsCfg(this.mDevID, pixcfg, size, -1)) {
         JOptionPane.showMessageDialog(this.mView.getFrame(), "Could not get pixels configuration.");
      } else if(0 != this.mFuncs.mpxCtrlGetDACs(this.mDevID, dacs_orig, dacs_orig.length, -1)) {
         JOptionPane.showMessageDialog(this.mView.getFrame(), "Could not get DACs.");
      } else {
         // Everything after the state has been saved runs inside try, so every return, abort or
         // exception below still restores the device and reaches onFinished.
         try {
            SharedFuncsNative.resetPixCfgBits(0, this.mDevID);
            if(params.setDefaults) {
               this.mFuncs.mpxCtrlSetDACsDefault(this.mDevID);
               // The defaults are read back once so that each DAC's sweep can start from them.
               if(0 != this.mFuncs.mpxCtrlGetDACs(this.mDevID, dacs_def, dacs_def.length, -1)) {
                  JOptionPane.showMessageDialog(this.mView.getFrame(), "Could not get DACs.");
                  return;
               }
            }

            for(int dac = 0; dac < this.mDacsCount; ++dac) {
               // Bit dac of selectedDACs selects the DAC; the default mask of -1 selects all of
               // them.
               if((params.selectedDACs & (long)(1 << dac)) != 0L) {
                  if(params.setDefaults) {
                     // The working array is reset before each DAC so the last value of the
                     // previous DAC's sweep does not carry over.
                     System.arraycopy(dacs_def, 0, dacs, 0, dacs_def.length);
                  } else {
                     System.arraycopy(dacs_orig, 0, dacs, 0, dacs_orig.length);
                  }

                  this.mView.newDAC(dac, this.mDacNames[dac]);

                  for(int i = params.from; i <= params.to; i += params.step) {
                     if(this.mAborting) {
                        return;
                     }

                     // values of an n-bit DAC lie in 0 .. 2^n - 1
                     if(i >= 1 << this.mDacsPrecisions[dac]) {
                        // Only this DAC's sweep ends here; the outer loop continues with the next
                        // selected DAC.
                        break;
                     }

                     for(int chip = 0; chip < this.mChipCount; ++chip) {
                        // Every chip gets the same value for this DAC.
                        dacs[chip * this.mDacsCount + dac] = (short)i;
                     }

                     // Abort is checked between device calls, so a scan stops after the call in
                     // progress and the finally block then restores the saved state.
                     if(this.mAborting) {
                        return;
                     }

                     if(0 != this.mFuncs.mpxCtrlSetDACs(this.mDevID, dacs, dacs.length, -1)) {
                        JOptionPane.showMessageDialog(this.mView.getFrame(), "Could not set DACs.");
                        return;
                     }

                     if(this.mAborting) {
                        return;
                     }

                     // Fills values with one reading of this DAC per chip.
                     if(0 != this.mFuncs.mpxCtrlGetSingleDACAnalog(this.mDevID, values, values.length, dac, -1, 1)) {
                        JOptionPane.showMessageDialog(this.mView.getFrame(), "Could not get analog values of DACs.");
                        return;
                     }

                     this.mView.scanResult(dac, i, values);

                     // Values outside the swept range stay 0 in the table.
                     for(int chip = 0; chip < values.length; ++chip) {
                        sv_all[chip * this.mDacsCount * this.mMaxDacVal + dac * this.mMaxDacVal + i] = values[chip];
                     }
                  }
               }
            }
         } finally {
            // Pixel configuration and original DACs go back to the device before the file is
            // written and before the view is told the scan finished.
            this.mFuncs.mpxCtrlSetPixelsCfg(this.mDevID, pixcfg, pixcfg.capacity(), -1);
            this.mFuncs.mpxCtrlSetDACs(this.mDevID, dacs_orig, dacs_orig.length, -1);
            this.onFinished(params, sv_all);
            this.mView.onFinish();
         }
      }
   }

   /**
    * Writes one block per chip: a line of selected DAC names, then one tab-separated row per swept
    * value.
    */
   public void onFinished(DacDependParams params, double[] sv_all) {
      // Without the output file box or with an empty path no file is written.
      if(params.fileOutput && !params.filePath.equals("")) {
         String fn = params.filePath;
         if(params.append) {
            // With append set, the name comes from SharedFuncs.getFileNameIdx, which is given the
            // step and a suffix such as "_0-255_step" for the range 0 to 255.
            fn = SharedFuncs.getFileNameIdx(fn, params.step, 1, "_" + params.from + "-" + params.to + "_step", "", 512);
         }

         try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(fn));

            for(int chip = 0; chip < this.mChipCount; ++chip) {
               // Multi-chip devices get a header line per chip.
               if(this.mChipCount > 1) {
                  writer.write("Chip: " + chip + "\n");
               }

               for(int dac = 0; dac < this.mDacsCount; ++dac) {
                  if((params.selectedDACs & (long)(1 << dac)) != 0L) {
                     // Columns are right-aligned to 10 characters and separated by tabs.
                     writer.write(String.format("%10s\t", new Object[]{this.mDacNames[dac]}));
                  }
               }

               writer.write("\n");

               // Rows run over the requested range without the precision limit; values never
               // measured stay 0, and rows stop before the widest DAC's value count.
               for(int value = params.from; value <= params.to && value < this.mMaxDacVal; value += params.step) {
                  for(int dac = 0; dac < this.mDacsCount; ++dac) {
                     if((params.selectedDACs & (long)(1 << dac)) != 0L) {
                        writer.write(String.format("%10f\t", new Object[]{Double.valueOf(sv_all[chip * this.mDacsCount * this.mMaxDacVal + dac * this.mMaxDacVal + value])}));
                     }
                  }

                  writer.write("\n");
               }

               writer.write("\n");
            }

            writer.flush();
            writer.close();
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   public void loadSettings() {
      super.loadSettings();
   }

   public void saveSettings() {
      super.saveSettings();
      // The view's current parameters are stored, and init loads them back on the next start.
      this.mView.getDacParams().saveToSettings(this.mSettings);
   }

   public void exit() {
      super.exit();
   }

   protected DacDependView createView() {
      return new DacDependView(this.mMpxType, this.mChipCount);
   }

   protected List<DockViewInterface> getDockDevViewsList() {
      // This controller supplies no docked views.
      return null;
   }

   protected void viewVisibleChanged(boolean visible) {
   }

   protected String getPluginShortName() {
      return "thsequalization";
   }

   protected String getPluginLongName() {
      return "DACs Dependency Scan";
   }

   /**
    * Names this controller's settings file, which is separate from the plugin short name.
    */
   public String getSettingsFileNamePrefix() {
      return "dacdepend";
   }

   protected void onViewCloseAction() {
   }
}
