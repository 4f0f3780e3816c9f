package cz.renvelin.pixelman.shared.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Menu item that passes an optional argument of type T to observers on each click.
 */
public class ObservableJMenuItem<T> extends JMenuItem {

  /**
   * Observable objekt zajistujici "notify".
   */
  private Observable<T> mObservable;
  private T mArgument = null;

  /**
   * Konstruktor.
   * 
   * @param text Text tlacitka
   */
  public ObservableJMenuItem(String text) {
    super(text);
    mObservable = new Observable<T>();
    addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        // The argument may be null; observers receive it as is.
        getObservable().notifyObservers(mArgument != null ? mArgument : null);
      }
    });
  }
  
  /**
   * Konstruktor.
   * 
   * @param text Text tlacitka
   * @param data Objekt navic
   */
  public ObservableJMenuItem(String text, T data) {
    // The argument is assigned after the listener is created; because the listener reads the field
    // at click time, it still sees this value.
    this(text);
    mArgument = data;
  }

  /**
   * Prida observer.
   * 
   * @param o Observer
   */
  public void addObserver(Observer<T> o) {
    mObservable.addObserver(o);
  }

  /**
   * Odstrani observer.
   * 
   * @param o Observer
   */
  public void deleteObserver(Observer<T> o) {
    mObservable.deleteObserver(o);
  }
  
  /**
   * Vrati objekt tridy {@link Observable}.
   * 
   * @return Observable
   */
  public Observable<T> getObservable() {
    return mObservable;
  }
  
  /**
   * Nastavi data - argument ktery pri vyvolani notify
   * je predan jako argument updatu obsserververu.
   * 
   * @param obj Objekt.
   */
  public void setArgument(T obj) {
    mArgument = obj;
  }
  
  /**
   * Vrati data.
   * 
   * @return Data
   */
  public T getArgument() {
    return mArgument;
  }
}
