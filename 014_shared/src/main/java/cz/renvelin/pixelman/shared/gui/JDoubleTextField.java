package cz.renvelin.pixelman.shared.gui;

import cz.renvelin.pixelman.shared.gui.validation.DecimalRangeValidator;
import cz.renvelin.pixelman.shared.gui.validation.ExponentialFormat;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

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
public class JDoubleTextField extends JFormattedTextField {

  /**
   * Observable objekt.
   */
  private Observable<Double> mObservable = new Observable<Double>();
  /**
   * Formater.
   */
  private ExponentialFormat  mExpFormat  = new ExponentialFormat();
  /**
   * Minimalni hodnota rozsahu.
   */
  private double             mMinValue;
  /**
   * Maximalni hodnota rozsahu.
   */
  private double             mMaxValue;
  /**
   * Priznak pro validaci pri stisknuti klavesy.
   */
  private boolean            mValidateOnKeypress = false;
  /**
   * Validator.
   */
  private DecimalRangeValidator mValidator;

  /**
   * Konstruktor textoveho pole
   * 
   * @param value Pocatecni hodnota
   * @param min  Minimalni hodnota rozsahu
   * @param max  Maximalni hodnota rozsahu
   */
  public JDoubleTextField(double value, JFrame parentFrame, double min, double max) {
    // The field starts with the raw Double value; the exponential formatter installed below
    // governs how it is shown and parsed from then on.
    super(value);

    mMinValue = min;
    mMaxValue = max;

    // The range is also kept in mMinValue/mMaxValue so the getters can return it without querying
    // the validator; setRange updates both copies.
    mValidator = new DecimalRangeValidator(parentFrame, this, min, max);

    setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(mExpFormat)));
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
  public void addObserver(Observer<Double> o) {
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
  public double getDoubleValue() {
    // Text is upper-cased before parsing, so a lowercase exponent letter is read the same as an
    // uppercase one. Parsing starts at offset 0.
    return mExpFormat.parse(getText().toUpperCase(), 0).doubleValue();
  }

  /**
   * Nastavi hodnotu.
   * 
   * @param value Hodnota
   */
  public void setDoubleValue(double value) {
    setText(mExpFormat.format(value));
  }

  /**
   * Nastavi rozsah.
   * 
   * @param min Min
   * @param max Max
   */
  public void setRange(double min, double max) {
    mMinValue = min;
    mMaxValue = max;
    mValidator.setFromTo(min, max);
  }

  /**
   * Vrati minimalni hodnotu rozsahu.
   * 
   * @return Minimalni hodnota rozsahu
   */
  public double getMinRange() {
    return mMinValue;
  }

  /**
   * Vrati maximalni hodnotu rozsahu.
   * 
   * @return Maximalni hodnota rozsahu
   */
  public double getMaxRange() {
    return mMaxValue;
  }

  /**
   * Nastavi priznak pro validaci textu vstupujiciho pres klavesnici.
   * 
   * @param enabled Ano/ne
   */
  public void setValidateOnKeyPress(boolean enabled) {
    mValidateOnKeypress = enabled;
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

    @Override
    public void focusGained(FocusEvent e) {
      // Snapshot of the text when focus arrives; observers are told only if the text differs from
      // it when focus leaves.
      mOld = mField.getText().toUpperCase();
    }

    @Override
    public void focusLost(FocusEvent e) {

      // Any exception from commitEdit or parsing is swallowed, so invalid text produces no
      // notification and no error.
      try {
        if (mField instanceof JFormattedTextField) {
          ((JFormattedTextField) mField).commitEdit();
        }

        // The comparison ignores case, so changing only the case of the exponent letter does not
        // count as a change.
        if (!mOld.equals(mField.getText().toUpperCase())) {
          mObservable.notifyObservers(getDoubleValue());
        }
      }
      catch (Exception ex) {
      }
    }

    @Override
    public void keyReleased(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        if (mField.getInputVerifier().verify(mField)) {
          // focusLost is reused with a null event; it never reads the event, so Enter commits and
          // notifies without leaving the field.
          focusLost(null);
        }
      }
      // With key-press validation on, every released key that leaves valid text commits and may
      // notify. This can fire twice for one Enter, but the second call compares against an
      // unchanged snapshot.
      if (mValidateOnKeypress) {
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
}
