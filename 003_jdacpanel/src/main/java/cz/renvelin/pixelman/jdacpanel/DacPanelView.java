/*
 * Builds the Swing window for one device's DAC panel, with a left column of controls and a
 * scrollable JDacsPanel on the right. A controller pushes state in through the set methods and
 * listens through the register methods. User actions flow back out through three Observables and
 * the relative checkbox. Setters that change the combo box or the chip selection suppress echoes:
 * the combo box setters pause its Observable, and the chip setter uses setSelected, which fires no
 * action. setChipNumber has nothing to select until setChipCount has created the chip buttons.
 */
package cz.renvelin.pixelman.jdacpanel;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.ObservableJCheckBox;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.multidevmgr.DevView;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class DacPanelView extends DevView {

    private static final String STATUS_READY = "Ready";
    private static final String STATUS_SETDACS = "Waiting to set DACs";
    private static final String STATUS_GETDACS = "Waiting to get DACs";

    /**
     * Codes accepted by setStatusType; any other value leaves the status label unchanged.
     */
    public static final int ST_READY = 0, ST_GETDACS = 1, ST_SETDACS = 2;

    private static final String NONE = "None";

    /**
     * Layout and handlers are built before pack, so the frame is sized to its full content;
     * setLocationRelativeTo(null) then centres it on screen.
     */
    public DacPanelView() {
        super();
        mFrame.setIconImage(SharedFuncs.getPixelmanIcon());

        layoutPanels();
        addHandlers();

        mFrame.pack();
        mFrame.setLocationRelativeTo(null);
    }

    /**
     * Rebuilds the external DAC choices as "None" followed by DAC names, so combo row r stands for
     * DAC index r - 1. Notifications stay paused while the model is cleared and refilled, because
     * these model changes can fire ItemEvents. The loop takes names at indices 0 to size - 2: with
     * four DACs the rows are None, DAC 0, DAC 1, DAC 2.
     */
    public void setDacInfo(List<DacInfo> dacs) {

        jPnlDacs.setDacsInfo(dacs);

        // External DAC combobox
        mExtDacIndexObservable.pauseNotifications(true);
        mExtDacIndexModel.removeAllElements();
        mExtDacIndexModel.addElement(NONE);
        for (int i = 0; i < dacs.size() - 1; ++i) {
            mExtDacIndexModel.addElement(dacs.get(i).dacName);
        }
        mExtDacIndexObservable.pauseNotifications(false);
    }

    public void relayoutDacs(List<DacInfo> dacsInfo) {
        jPnlDacs.layoutDacs(dacsInfo);
    }

    public void setDacsPanelObvers(JDacsPanelObserver observer) {
        jPnlDacs.setDacPanelObeserver(observer);
    }

    /**
     * Rebuilds the chip toolbar with one toggle button per chip, labelled from 1 but carrying a
     * zero-based action command, and selects the first. Lock controls are shown only for more than
     * one chip. A fresh ButtonGroup makes only the new buttons mutually exclusive. With chipCount
     * 3 the buttons read 1, 2, 3, and pressing "2" notifies chip observers with 1.
     */
    public void setChipCount(int chipCount) {

        jPnlDacs.setLocksVisible(chipCount > 1);

        // Create chip buttons
        jTlbChips.removeAll();
        mBtnGroup = new ButtonGroup();
        for (int i = 0; i < chipCount; ++i) {
            JToggleButton btn = new JToggleButton(String.valueOf(i + 1));
            if (i == 0) {
                btn.setSelected(true);
            }
            btn.setActionCommand(String.valueOf(i));
            btn.setMargin(new Insets(2, 4, 2, 4));
            btn.setFocusPainted(false);
            jTlbChips.add(btn);
            mBtnGroup.add(btn);

            btn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The group selection is the pressed button, because a toggle button becomes
                    // selected before its ActionEvent fires, so this yields the pressed button's
                    // zero-based index.
                    mChipObservable
                            .notifyObservers(Integer.valueOf(mBtnGroup.getSelection().getActionCommand()));
                }
            });
        }
        // Re-adding the left panel's components makes the chip row appear or disappear with the
        // new button count; revalidate then recomputes the layout.
        layoutLeftPanel();
        jPnlLeft.revalidate();
    }

    public void registerExtDacObserver(Observer<Integer> o) {
        mExtDacIndexObservable.addObserver(o);
    }

    public void registerChipNumberObserver(Observer<Integer> o) {
        mChipObservable.addObserver(o);
    }

    public void registerSettingsObserver(Observer<Object> o) {
        mSettingsObservable.addObserver(o);
    }

    /**
     * The relative-change checkbox is itself observable, so observers attach to it directly.
     */
    public void registerRelativeObserver(Observer<Boolean> o) {
        jChbRelative.addObserver(o);
    }

    /**
     * Accepts -1 for "None" up to the last listed DAC and ignores anything else. Example: with
     * rows None, DAC 0, DAC 1, getSize is 3, so -1 to 1 is valid, and index 1 selects row 2.
     */
    public void setExtDac(int index) {
        if (index < -1 || index > mExtDacIndexModel.getSize() - 2) {
            return;
        }
        // There is aditional "None" in combobox -- increase index by 1
        index = index + 1;

        // JComboBox.setSelectedIndex fires ItemEvent, which must not propagate this change --
        // - so pause observable.
        mExtDacIndexObservable.pauseNotifications(true);
        jCmbExtDac.setSelectedIndex(index);
        mExtDacIndexObservable.pauseNotifications(false);
    }

    /**
     * Selects a chip button by zero-based index; setSelected raises no ActionEvent, so chip
     * observers are not notified. Out-of-range indices, including any index before buttons exist,
     * are ignored.
     */
    public void setChipNumber(int index) {
        if (index < 0 || index > jTlbChips.getComponentCount() - 1) {
            return;
        }

        mChipObservable.pauseNotifications(true);
        mChipObservable.pauseNotifications(false);

        JToggleButton button = (JToggleButton) jTlbChips.getComponent(index);
        if (button != null) {
            button.setSelected(true);
        }
    }

    public void setDacValue(int dacIndex, double value) {
        jPnlDacs.setDacValue(dacIndex, value);
    }

    public void setDacLock(int dacIndex, boolean locked) {
        jPnlDacs.setDacLock(dacIndex, locked);
    }

    public void setRelative(boolean relative) {
        jChbRelative.setSelected(relative);
    }

    /**
     * "Ready" is shown in black and both waiting states in red.
     */
    public void setStatusType(int statusType) {

        if (statusType == ST_READY) {
            jLblStatus.setForeground(Color.black);
            jLblStatus.setText(STATUS_READY);
        }

        if (statusType == ST_GETDACS) {
            jLblStatus.setForeground(Color.red);
            jLblStatus.setText(STATUS_GETDACS);
        }

        if (statusType == ST_SETDACS) {
            jLblStatus.setForeground(Color.red);
            jLblStatus.setText(STATUS_SETDACS);
        }

    }

    /**
     * thl picks the THL row of the effective-threshold box, false picks the THH row; the same
     * choice applies to setTresholdValues below.
     */
    public void setTresholdLabel(boolean thl, String label) {

        if (thl) {
            jLblThlFbkLabel.setText(label);
        } else {
            jLblThhFbkLabel.setText(label);
        }

    }

    public void setTresholdValues(boolean thl, String value) {

        if (thl) {
            jLblThlFbk.setText(value);
        } else {
            jLblThhFbk.setText(value);
        }

    }

    @Override
    protected JPanel getMainPanel() {
        return jPnlMainPanel;
    }

    @Override
    protected JMenuBar getMainMenuBar() {
        return mMenuBar;
    }

    @Override
    public void setDockViewID(String dockViewID) {
        super.setDockViewID(dockViewID);
    }

    // ############ PRIVATE AND PROTECTED METHODS #################################################

    private void addHandlers() {

        jCmbExtDac.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Subtracting 1 turns the combo row back into a DAC index, so choosing "None" at
                // row 0 reports -1.
                mExtDacIndexObservable.notifyObservers(Integer.valueOf(jCmbExtDac
                        .getSelectedIndex() - 1));
            }
        });

        jBtnSettings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The settings request carries no argument.
                mSettingsObservable.notifyObservers();
            }
        });

    }

    /**
     * The placeholder entry is shown until setDacInfo replaces the model contents.
     */
    String[] strDefs = { "-" };
    private DefaultComboBoxModel mExtDacIndexModel = new DefaultComboBoxModel(strDefs);
    private JPanel jPnlMainPanel;
    private JPanel jPnlLeft;
    private JLabel jLblChipNumber = new JLabel("Chip:");
    private JLabel jLblExtDac = new JLabel("Ext. DAC:");
    private JComboBox jCmbExtDac = new JComboBox(mExtDacIndexModel);
    private JPanel jPnlEffTreshold;
    private JLabel jLblThlFbkLabel = new JLabel("THL-FBK:");
    private JLabel jLblThlFbk = new JLabel("0.000 (0.000)");
    private JLabel jLblThhFbkLabel = new JLabel("THH-FBK:");
    private JLabel jLblThhFbk = new JLabel("0.000 (0.000)");
    private ObservableJCheckBox jChbRelative = new ObservableJCheckBox("Relative change when locked");
    private JButton jBtnSettings = new JButton("Settings");
    private JLabel jLblStatus = new JLabel(STATUS_READY);
    private JScrollPane jScpDacs;
    private JDacsPanel jPnlDacs;
    // Menu
    private JMenuBar mMenuBar = new JMenuBar();

    // Toolbar with chips
    private JToolBar jTlbChips = new JToolBar(JToolBar.HORIZONTAL);

    /**
     * setChipCount replaces this group; the initial one holds no buttons.
     */
    private ButtonGroup mBtnGroup = new ButtonGroup();

    /**
     * Outbound events: the chip index, the external DAC index (-1 for None) and settings requests.
     */
    private Observable<Integer> mChipObservable = new Observable<Integer>();
    private Observable<Integer> mExtDacIndexObservable = new Observable<Integer>();
    private Observable<Object> mSettingsObservable = new Observable<Object>();

    /**
     * The main panel has a left column and a growing right column for the DAC scroll pane; mFrame
     * and mDockingMenu are inherited.
     */
    private void layoutPanels() {

        mFrame.add(jPnlMainPanel = new JPanel(new MigLayout("", "10 [fill] [grow, fill] 10",
                "10 [t, grow, fill] 10")));

        // layoutLeftPanel installs its own MigLayout each time, replacing this one.
        jPnlLeft = new JPanel(new MigLayout("", "r [fill] r [fill]  r",
                " 0[nogrid] r [] r [] r [] r [] r"));
        jPnlMainPanel.add(jPnlLeft, "");

        // Init toolbars and small panels
        jTlbChips.setFloatable(false);
        jTlbChips.setRollover(true);
        jTlbChips.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

        jPnlEffTreshold = new JPanel(new MigLayout("", "r [] []  r", "r [] r []  [] r []  r "));
        jPnlEffTreshold.setBorder(new TitledBorder("Effective threshold"));
        jPnlEffTreshold.add(jLblThlFbkLabel, "");
        jPnlEffTreshold.add(jLblThlFbk, "wrap");
        jPnlEffTreshold.add(jLblThhFbkLabel, "");
        jPnlEffTreshold.add(jLblThhFbk, "wrap");

        // At this point the chip toolbar is empty, so the chip row is left out until setChipCount
        // adds more than one button.
        layoutLeftPanel();

        // Right panel with DACs
        jPnlDacs = new JDacsPanel(new MigLayout("", "r [] r [] r [] r [] r [] r", "r [] r"));
        jScpDacs = new JScrollPane(jPnlDacs);
        jPnlMainPanel.add(jScpDacs, "");

        // Menu
        mMenuBar.add(mDockingMenu);
        mFrame.setJMenuBar(mMenuBar);
    }

    /**
     * Sets a fresh MigLayout and adds components in row order. The chip label and toolbar come
     * first only when the toolbar holds more than one button, so a single-chip device shows no
     * chip selector. Adding a component that is already in the panel moves it to the end, so
     * repeated calls rebuild the order.
     */
    private void layoutLeftPanel() {

        // More than 1 chip -> show chip toolbar in layout
        if (jTlbChips.getComponentCount() > 1) {
            jPnlLeft.setLayout(new MigLayout("", "r [fill] r [fill]  r",
                    " 0[nogrid] r [] r [] r [] r [] r"));
            jPnlLeft.add(jLblChipNumber);
            jPnlLeft.add(jTlbChips, "wrap");
        } else {
            jPnlLeft.setLayout(new MigLayout("", "r [fill] r [fill]  r",
                    " r [] r [] r [] r [] r [] r"));
        }

        jPnlLeft.add(jLblExtDac, "");
        // Caps the combo width at 100 so long DAC names do not widen the left column.
        jPnlLeft.add(jCmbExtDac, "w ::100, wrap");
        jPnlLeft.add(jPnlEffTreshold, "span2, wrap");

        jPnlLeft.add(jChbRelative, "span 2, wrap");
        jPnlLeft.add(jBtnSettings, "wrap");

        jChbRelative.setBorder(BorderFactory.createEmptyBorder());

        jPnlLeft.add(jLblStatus, "span 2");
    }
}
