/*
 * A JDialog that closes on the Esc key through the same window-closing event as its close button.
 * Every constructor calls installEscAction after the superclass constructor has built the root
 * pane.
 */
package cz.renvelin.pixelman.shared.dialogs;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Dialog that closes on Esc as if its close button was pressed, so the default close operation
 * set by the caller applies.
 */
public class JEscDialog extends JDialog {

    private static final String ESC_ACTION = "JEscDialog.close";

    public JEscDialog() {
        super();
        installEscAction();
    }

    public JEscDialog(Frame owner) {
        super(owner);
        installEscAction();
    }

    public JEscDialog(Frame owner, String title) {
        super(owner, title);
        installEscAction();
    }

    public JEscDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
        installEscAction();
    }

    private void installEscAction() {
        // WHEN_IN_FOCUSED_WINDOW makes Esc work whichever component inside the dialog has the
        // focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESC_ACTION);
        getRootPane().getActionMap().put(ESC_ACTION, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Unlike a plain dispose, a WINDOW_CLOSING event goes through the default close
                // operation and any window listeners.
                dispatchEvent(new WindowEvent(JEscDialog.this, WindowEvent.WINDOW_CLOSING));
            }
        });
    }
}
