/*
 * Notifies observers with the field's text when the user leaves the field or presses Enter, but
 * only if the text differs from what it held when focus was gained. One listener handles both
 * focus and key events and shares that saved text.
 */
package cz.renvelin.pixelman.shared.gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class ObservableJTextField extends JTextField {

  /**
   * Observable objekt zajistujici "notify".
   */
  protected Observable<String> mObservable = new Observable<String>();

  public ObservableJTextField() {
    addListeners();
  }

  public ObservableJTextField(String text) {
    super(text);
    addListeners();
  }

  public ObservableJTextField(int columns) {
    super(columns);
    addListeners();
  }

  public ObservableJTextField(String text, int columns) {
    super(text, columns);
    addListeners();
  }

  public ObservableJTextField(Document doc, String text, int columns) {
    super(doc, text, columns);
    addListeners();
  }
  
  /**
   * Prida listenery na udalosti spojene s notifikacemi observeru.
   */
  private void addListeners() {
    EditFocusListener listener = new EditFocusListener(this);
    addFocusListener(listener);
    addKeyListener(listener);
  }

  /**
   * Vrati observable objekt.
   * 
   * @return the mObservable
   */
  public Observable<String> getObservable() {
    return mObservable;
  }

  /**
   * Prida observer.
   * 
   * @param o Observer
   */
  public void addObserver(Observer<String> o) {
    mObservable.addObserver(o);
  }

  /**
   * Odstrani observer.
   * 
   * @param o Observer
   */
  public void deleteObserver(Observer<String> o) {
    mObservable.deleteObserver(o);
  }


  class EditFocusListener implements FocusListener, KeyListener {

    /**
     * Starts empty, so Enter before any focus gain notifies whenever the field holds text.
     */
    private String     mOld = "";
    private JTextField mField;

    public EditFocusListener(JTextField field) {
      mField = field;
    }

    @Override
    public void focusGained(FocusEvent e) {
      // Upper-casing makes the check ignore case: editing "abc" to "ABC" sends no notification.
      mOld = mField.getText().toUpperCase();
    }

    @Override
    public void focusLost(FocusEvent e) {
      try {
        // mOld is not refreshed here, so each further Enter after an edit notifies again until
        // focus is regained.
        if (!mOld.equals(mField.getText().toUpperCase()))
          mObservable.notifyObservers(getText());
      }
      catch (Exception ex) {
      }
    }
 
    @Override
    public void keyReleased(KeyEvent e) {
      // focusLost never reads its event, so passing null is fine.
      if (e.getKeyCode() == KeyEvent.VK_ENTER)
        focusLost(null);
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }
  };
}
