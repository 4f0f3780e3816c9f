package cz.renvelin.pixelman.shared.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * Menu check item that notifies observers with its new selected state.
 */
public class ObservableJChbMenuItem extends JCheckBoxMenuItem {

  /**
   * Observable objekt zajistujici "notify".
   */
  protected Observable<Boolean> mObservable = new Observable<Boolean>();

  /**
   * Konstruktor.
   * 
   * @param text Text tlacitka
   */
  public ObservableJChbMenuItem(String text) {
    super(text);

    addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e) {
        // Fires on both select and deselect, including programmatic setSelected calls that change
        // the state.
        getObservable().notifyObservers(isSelected());
      }
    });
  }

  /**
   * Vrati objekt tridy {@link Observable}.
   * 
   * @return Observable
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
