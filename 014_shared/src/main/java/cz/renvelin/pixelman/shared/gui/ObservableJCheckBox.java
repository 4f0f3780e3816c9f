package cz.renvelin.pixelman.shared.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * Check box that notifies observers with its selected state whenever that state changes.
 */
public class ObservableJCheckBox extends JCheckBox {

  /**
   * Observable objekt zajistujici "notify".
   */
  protected Observable<Boolean> mObservable = new Observable<Boolean>();

  /**
   * Konstruktor.
   * 
   * @param text Text zatrzitka
   */
  public ObservableJCheckBox(String text) {
    super(text);

    addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e) {
        // Programmatic changes of the state also notify; pause or remove observers to avoid this.
        getObservable().notifyObservers(isSelected());
      }
    });
  }

  /**
   * Vrati objekt tridy {@link Observable}.
   * 
   * @return the mObservable
   */
  public Observable<Boolean> getObservable() {
    return mObservable;
  }

  /**
   * Prida observer.
   * 
   * @param o Observer
   */
  public void addObserver(Observer<Boolean> o) {
    mObservable.addObserver(o);
  }

  /**
   * Odstrani observer.
   * 
   * @param o Observer
   */
  public void deleteObserver(Observer<Boolean> o) {
    mObservable.deleteObserver(o);
  }
}
