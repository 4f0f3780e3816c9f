/*
 * Wraps a modeless Swing dialog holding a status label, a progress bar and a Cancel button. The
 * constructor builds it; showDialog shows it at once or after a delay, and closeDialog cancels any
 * pending show before disposing it.
 */
package cz.renvelin.pixelman.shared.dialogs;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.gui.ObservableJButton;
import cz.renvelin.pixelman.shared.gui.Observer;

import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

public class ProgressDialog {

  private JDialog mDialog;
  private Timer mTimer;

  public ProgressDialog(JFrame owner, String title, int maxValue) {
    mDialog = new JDialog(owner, title);
    SharedFuncs.setDialogIconImage(mDialog);
    mDialog.setResizable(false);
    layoutDialog();
    mDialog.pack();
    mDialog.setAlwaysOnTop(true);
    // Passing null centers the dialog on the screen rather than on the owner.
    mDialog.setLocationRelativeTo(null);

    // For maxValue == 0, the progress is indeterminate
    if (maxValue > 0) {
      jPbProgress.setMaximum(maxValue);
    } else {
      // A negative maxValue leaves the bar determinate with its default range of 0 to 100.
      jPbProgress.setIndeterminate(maxValue == 0);
    }
  }

  public void showDialog(int delay) {
    if (delay == 0) {
      mDialog.setVisible(true);
    } else {
      // The delay is in milliseconds; the timer is kept so closeDialog can stop a show that has
      // not fired yet.
      mTimer = new Timer();
      mTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          mDialog.setVisible(true);
        }

      }, delay);
    }
  }
  
  public void closeDialog() {
    if (mTimer != null) {
      mTimer.cancel();
    }
    mDialog.dispose();
  }

  public void registerCancelObserver(Observer<Object> o) {
    jBtnCancel.addObserver(o);
  }
  
  public void setProgress(int value) {
    jPbProgress.setValue(value);
  }
  
  public void setStatusText(String text) {
    jLblNote.setText(text);
  }

  /**
   * Field initializers run before the constructor body, so these components already exist when
   * layoutDialog adds them.
   */
  private JLabel jLblNote = new JLabel("-");
  private JProgressBar jPbProgress = new JProgressBar(0);
  private ObservableJButton jBtnCancel = new ObservableJButton("Cancel");

  private void layoutDialog() {
    mDialog.setLayout(new MigLayout("", "r [center] r", "r [] r []  [] r"));
    mDialog.add(jLblNote, "wrap");
    mDialog.add(jPbProgress, "w 200::,wrap");
    mDialog.add(jBtnCancel, "wrap");
  }

}
