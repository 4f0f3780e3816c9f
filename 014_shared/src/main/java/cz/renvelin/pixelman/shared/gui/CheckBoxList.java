/*
 * A JList whose model holds JCheckBox objects, which the renderer returns as they are, so each box
 * is both the stored state and the drawn row. A mouse press on a row flips its box and sends the
 * row index to the observers. Setting a box from code does not notify them.
 */
package cz.renvelin.pixelman.shared.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * List of check boxes. A click toggles a box and notifies the observers with its index.
 */
public class CheckBoxList extends JList<JCheckBox> {

    private DefaultListModel<JCheckBox> mModel = new DefaultListModel<JCheckBox>();
    private Observable<Integer> mObservable = new Observable<Integer>();
    /** Row i gets colour i modulo the length; null keeps the list's colours. */
    private Color[] mBgColors;

    public CheckBoxList() {
        setModel(mModel);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new ListCellRenderer<JCheckBox>() {
            @Override
            public Component getListCellRendererComponent(JList<? extends JCheckBox> list, JCheckBox box,
                    int index, boolean isSelected, boolean cellHasFocus) {
                // The box gets the list's enabled state, font and colours on every render; the
                // list's selection highlight is not drawn.
                box.setEnabled(list.isEnabled());
                box.setFont(list.getFont());
                box.setForeground(list.getForeground());
                if (mBgColors != null && mBgColors.length > 0) {
                    // Example: with three colours, row 4 gets colour 1.
                    box.setBackground(mBgColors[index % mBgColors.length]);
                } else {
                    box.setBackground(list.getBackground());
                }
                return box;
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int index = locationToIndex(e.getPoint());
                // locationToIndex also returns the nearest row for a press below the last row, so
                // the bounds check drops presses outside every row; a disabled list ignores all
                // presses.
                if (!isEnabled() || index < 0 || !getCellBounds(index, index).contains(e.getPoint())) {
                    return;
                }
                JCheckBox box = mModel.get(index);
                box.setSelected(!box.isSelected());
                repaint();
                // Observers run after the box has flipped, so they read its new state.
                mObservable.notifyObservers(index);
            }
        });
    }

    public CheckBoxList(String[] labels) {
        this();
        addCheckBoxes(labels);
    }

    public void addCheckBoxes(String[] labels) {
        for (String label : labels) {
            addCheckbox(label);
        }
    }

    public void addCheckbox(String label) {
        mModel.addElement(new JCheckBox(label));
    }

    public void removeAllCheckBoxes() {
        mModel.clear();
    }

    public int getCheckboxesCount() {
        return mModel.getSize();
    }

    public boolean isCheckBoxSelected(int index) {
        return mModel.get(index).isSelected();
    }

    /**
     * Changes the box without notifying the observers.
     */
    public void setChecboxSelected(int index, boolean selected) {
        mModel.get(index).setSelected(selected);
        repaint();
    }

    public void registerObserver(Observer<Integer> observer) {
        mObservable.addObserver(observer);
    }

    public void setBgColors(Color[] colors) {
        mBgColors = colors;
        repaint();
    }
}
