package cz.renvelin.pixelman.shared.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * Rozsireni tridy {@link JComboBox}, kde se pri prepnuti hodnoty ComboBoxu
 * zaroven provede notifikace observeru.
 * 
 */
public class ObservableJComboBox extends JComboBox {

  /**
   * Observable objekt zajistujici "notify".
   */
  protected Observable<Integer> mObservable;
  /**
   * Index ze kteri je posledni prepnuti v ComboBoxu.
   */
  protected int                 mOldIndex = -1;

  /**
   * Konstruktor.
   */
  public ObservableJComboBox() {
    super();
    // Every constructor has to call this; otherwise mObservable stays null.
    addObservable();
  }

  /**
   * Konstruktor.
   * 
   * @param aModel Model ComboBoxu
   */
  public ObservableJComboBox(ComboBoxModel aModel) {
    super(aModel);
    addObservable();
  }

  /**
   * Konstruktor.
   * 
   * @param items Hodnoty ComboBoxu
   */
  public ObservableJComboBox(Object[] items) {
    super(items);
    addObservable();
  }

  /**
   * Prida rozhrani Observable.
   */
  private void addObservable() {
    mObservable = new Observable<Integer>();

    addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent e) {

        // provest "notify" pokud doslo k prepnuti hodnoty v ComboBoxu
        if (mOldIndex != getSelectedIndex()) {
          mObservable.notifyObservers(getSelectedIndex());

          // The index is updated after notifying, so observers run while mOldIndex still holds the
          // previous index. A cleared selection gives -1.
          mOldIndex = getSelectedIndex();
        }
      }
    });
  }

  /**
   * Vrati Observable objekt.
   * 
   * @return the mObservable
   */
  public Observable<Integer> getObservable() {
    return mObservable;
  }

  /**
   * Prida Observer.
   * 
   * @param o Observer
   */
  public void addObserver(Observer<Integer> o) {
    mObservable.addObserver(o);
  }

  /**
   * Odstrani observer.
   * 
   * @param o Observer
   */
  public void deleteObserver(Observer<Integer> o) {
    mObservable.deleteObserver(o);
  }
}
