package cz.renvelin.pixelman.shared.gui;

import java.awt.Color;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Komponenta JSpinner zajistujici Int hodnotu s podporou pro Observable.
 * Doporucuje se pouzivat om model {@link SpinnerNumberModel}.
 * 
 * V pripade pouziti tohoto objektu nadale pouzijte pro ziskani nebo nastaveni hodnoty
 * metody ciste pro Int tyo. Tyto metody jsou {@link #setIntValue(int)} a {@link #getIntValue()}.
 * 
 * Dale je nastaven ChangeListener, ktery pri zmene hodnoty takove JSpinneru provede notifikaci
 * observeru [oprovanych touto tridou.
 * 
 */
public class ObservableJIntSpinner extends JSpinner {

  /**
   * Observable objekt.
   */
  protected Observable<Integer> mObservable = new Observable<Integer>();

  /**
   * SpinnerNumberModel requires min <= value <= max; otherwise it throws IllegalArgumentException.
   */
  public ObservableJIntSpinner(int value, int min, int max, int step) {
    super(new SpinnerNumberModel(value, min, max, step));

    addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        // Every model change notifies, including those made through setIntValue, setMin or setMax.
        // Use pauseObservableNotifications to suppress them.
        mObservable.notifyObservers(getIntValue());
      }
    });
  }

  /**
   * Prida noveho observeru.
   * 
   * @param o Observer
   */
  public void addObserver(Observer<Integer> o) {
    mObservable.addObserver(o);
  }

  /**
   * Pozastavi notifikace observeru.
   * 
   * @param pause Pozastavit ano/ne
   */
  public void pauseObservableNotifications(boolean pause) {
    mObservable.pauseNotifications(pause);
  }

  /**
   * Vrati aktualni hodnotu spinneru.
   * 
   * @return Int hodnota
   */
  public int getIntValue() {
    // The cast assumes the model holds an Integer. The setters here only pass int, which is boxed
    // to Integer.
    return (Integer) getModel().getValue();
  }

  /**
   * Nastavi hodnotu spinneru.
   * 
   * @param value Nova hodnota
   */
  public void setIntValue(int value) {
    getModel().setValue(value);
  }
  
  /**
   * Nastavi maximum.
   * 
   * @param max Nova maximalni hodnota
   */
  public void setMax(int max) {
    ((SpinnerNumberModel) getModel()).setMaximum(max);
  }
  
  /**
   * Nastavi minimum.
   * 
   * @param min Nova minimalni hodnota
   */
  public void setMin(int min) {
    ((SpinnerNumberModel) getModel()).setMinimum(min);
  }

  /**
   * Nastavi krok.
   * 
   * @param step Novy krok
   */
  public void setStep(int step) {
    ((SpinnerNumberModel) getModel()).setStepSize(step);
  }
  
  /**
   * Colours only the editor's text field. Casting fails if a custom editor is not a
   * JSpinner.DefaultEditor.
   */
  @Override
  public void setBackground(Color color) {
    ((JSpinner.DefaultEditor) getEditor()).getTextField().setBackground(color);
  }
  
  @Override
  public Color getBackground() {
    // The value comes from the editor's text field, matching setBackground.
    return ((JSpinner.DefaultEditor) getEditor()).getTextField().getBackground();
  }

}
