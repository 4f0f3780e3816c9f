package cz.renvelin.pixelman.shared.gui;

import cz.renvelin.pixelman.shared.gui.validation.AbstractInputValidator;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Rozsireni komponenty {@link JFormattedTextField} o hlidani rozsahu, nastaveni formatteru
 * a implementace rozhrani Observable. Hodnota je notifikovana pri opusteni zameni nebo stisknuti
 * klavesy Enter. Zadavane hodnoty je takto mozne jednoduse formatovat a validovat.
 * 
 */
public class JIntTextField extends JFormattedTextField {
  /**
   * Observable objekt.
   */
  private Observable<Integer> mObservable = new Observable<Integer>();
  /**
   * Validator.
   */
  private IntRangeValidator mValidator;

  /**
   * Konstruktor textoveho pole
   * 
   * @param value Pocatecni hodnota
   * @param min  Minimalni hodnota rozsahu
   * @param max  Maximalni hodnota rozsahu
   */
  public JIntTextField(int value, JFrame parentFrame, int min, int max) {
    super(value);

    // The pattern "#0" shows whole numbers with at least one digit and no grouping separators.
    setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
    mValidator = new IntRangeValidator(parentFrame, this, min, max);
    setInputVerifier(mValidator);

    EditFocusListener listener = new EditFocusListener(this);
    addFocusListener(listener);
    addKeyListener(listener);
  }

  /**
   * Pridani noveho observeru.
   * 
   * @param o Observer
   */
  public void addObserver(Observer<Integer> o) {
    mObservable.addObserver(o);
  }

  /**
   * Pozastavi notifikace
   * 
   * @param pause Pozastavit ano/ne
   */
  public void pauseObservableNotifications(boolean pause) {
    mObservable.pauseNotifications(pause);
  }

  /**
   * Ziska aktualni hodnotu.
   * 
   * @return Aktualni hodnota
   */
  public int getIntValue() {
    // Integer.valueOf throws NumberFormatException on empty or non-numeric text; inside focusLost
    // that exception is swallowed.
    return Integer.valueOf(getText());
  }

  /**
   * Nastavi hodnotu.
   * 
   * @param value Hodnota
   */
  public void setIntValue(int value) {
    setText(String.valueOf(value));
  }

  /**
   * Nastavi rozsah.
   * 
   * @param min Min
   * @param max Max
   */
  public void setRange(int min, int max) {
    // The range lives only in the validator, so the min/max getters read it back from there.
    mValidator.setFromTo(min, max);
  }

  /**
   * Vrati minimalni hodnotu rozsahu.
   * 
   * @return Minimalni hodnota rozsahu
   */
  public int getMinRange() {
    return mValidator.getFrom();
  }

  /**
   * Vrati maximalni hodnotu rozsahu.
   * 
   * @return Maximalni hodnota rozsahu
   */
  public int getMaxRange() {
    return mValidator.getTo();
  }

  /**
   * Listener pro notifikaci observeru-
   * 
   */
  @SuppressWarnings("unchecked")
  class EditFocusListener implements FocusListener, KeyListener {

    private String     mOld = "";
    private JTextField mField;

    public EditFocusListener(JTextField field) {
      mField = field;
    }

    public void focusGained(FocusEvent e) {
      // Snapshot of the text taken on focus gain, compared in focusLost to decide whether to
      // notify.
      mOld = mField.getText().toUpperCase();
    }

    public void focusLost(FocusEvent e) {

      try {
        if (mField instanceof JFormattedTextField) {
          ((JFormattedTextField) mField).commitEdit();
        }

        // Notification happens only when the text differs from the focus-gain snapshot. The whole
        // block is wrapped so parse failures are silent.
        if (!mOld.equals(mField.getText().toUpperCase())) {
          mObservable.notifyObservers(getIntValue());
        }
      }
      catch (Exception ex) {
      }
    }

    @Override
    public void keyReleased(KeyEvent e) {
      // Only Enter triggers a commit, and only when the verifier accepts the text. Unlike
      // JDoubleTextField, there is no key-press validation mode.
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        if (mField.getInputVerifier().verify(mField)) {
          focusLost(null);
        }
      }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }
  }
  
  /**
   * Range validator for integer text fields. Both bounds are inclusive, e.g. with from 1 and to
   * 10, both 1 and 10 pass and 11 fails.
   */
  public class IntRangeValidator extends AbstractInputValidator {

    public static final String INVALID_NUMBER = "Entered text is not a number. ";
    public static final String OUT_OF_RANGE = "Value must be in a range from %s to %s. ";

    private int mFrom;
    private int mTo;

    public IntRangeValidator(JDialog parent, JComponent component, int from, int to) {
      super(parent, component, INVALID_NUMBER);
      mFrom = from;
      mTo = to;
    }

    public IntRangeValidator(JFrame parent, JComponent component, int from, int to) {
      super(parent, component, INVALID_NUMBER);
      mFrom = from;
      mTo = to;
    }

    @Override
    protected boolean validationCriteria(JComponent c) {
      if (c instanceof JTextField) {
        try {
          // Text that is not a number drops into the catch below and is reported as
          // INVALID_NUMBER. Out-of-range values set the range message instead.
          int value = Integer.valueOf(((JTextField) c).getText());

          if (value < mFrom || value > mTo) {
            mMessageLabel.setText(String.format(OUT_OF_RANGE, mFrom, mTo));
            return false;
          }
          return true;
        }
        catch (Exception ex) {
        }
        mMessageLabel.setText(INVALID_NUMBER);
        return false;
      }
      else {
        // Components that are not text fields always fail validation.
        return false;
      }
    }

    public void setFromTo(int from, int to) {
      mFrom = from;
      mTo = to;
    }

    public int getFrom() {
      return mFrom;
    }

    public int getTo() {
      return mTo;
    }
  };
}
