package cz.renvelin.pixelman.shared.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Objekt tlacitka, ktery je nadesle tridou {@link JButton} a implementuje rozhrani {@link Observable}.
 * Pri udalosti Click je provedeno "notify" jednotlivych observeru.
 * 
 */
public class ObservableJButton extends JButton {

  /**
   * Observable objekt zajistujici "notify".
   */
  protected Observable<Object> mObservable = new Observable<Object>();

  /**
   * Konstruktor.
   */
  public ObservableJButton(String text) {
    // Every click notifies all observers, with no argument.
    super(text);
    addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Goes through getObservable, so a subclass overriding it receives the notifications.
        getObservable().notifyObservers();
      }
    });
  }

  /**
   * Vrati objekt tridy {@link Observable}.
   * 
   * @return Observable
   */
  public Observable<Object> getObservable() {
    return mObservable;
  }

  /**
   * Prida observer.
   * 
   * @param o Observer
   */
  public void addObserver(Observer<Object> o) {
    mObservable.addObserver(o);
  }

  /**
   * Odstrani observer.
   * 
   * @param o Observer
   */
  public void deleteObserver(Observer<Object> o) {
    mObservable.deleteObserver(o);
  }

  /**
   * Vyvola metodat update vsech observeru.
   */
  public void notifyObservers() {
    mObservable.notifyObservers();
  }

  /**
   * Vyvola metodat update vsech observeru.
   * 
   * @param arg Argument
   */
  public void notifyObservers(Object arg) {
    mObservable.notifyObservers(arg);
  }
}
