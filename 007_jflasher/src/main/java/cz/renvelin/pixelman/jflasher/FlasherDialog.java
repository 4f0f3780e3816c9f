/*
 * Shows a window for opening a USB device through the native library, typing text commands to it
 * and flashing a .hex firmware file onto it, with all feedback written to a colored log.
 * showDialog first asks the host interface for every USB device it holds, maps each device's
 * "Name+SN" text to its "FuncsTable" handle, then fills the device combo from the native list.
 * Opening a device that appears in that map first releases it from the host's hardware library
 * through closeMpxDevice. Native messages reach callbackFunction through the static target in
 * NativeFunctions. The two flags mOpened and mFlashing decide which controls setEnableState
 * enables.
 */
package cz.renvelin.pixelman.jflasher;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.jplugininterface.structs.HwInfoItem;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.SharedFuncsNative;
import cz.renvelin.pixelman.shared.dialogs.JFrameWithIcon;
import cz.renvelin.pixelman.shared.dialogs.OpenSaveFileDialog;
import cz.renvelin.pixelman.shared.gui.ExtFileFilter;
import cz.renvelin.pixelman.shared.logging.FileLogger;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Registers itself as the NativeFunctions callback target, so native messages are written to its
 * own log.
 */
public class FlasherDialog extends JFrameWithIcon implements CallbackInterface {
    /**
     * Message types the native side passes to callbackFunction: 0 is logged indented in dark gray,
     * 1 in black, 2 in red with an "ERROR: " prefix.
     */
    public static final int CBTYPE_RX = 0;
    public static final int CBTYPE_MSG = 1;
    public static final int CBTYPE_ERROR = 2;

    /**
     * A relative path, so it resolves against the process working directory; the Flash button
     * falls back to "." when it does not exist.
     */
    public static final String FIRMWARE_DIR = "./_other_/usb_firmware/";

    /**
     * Becomes true only after openDevice returns 0, and false again on Close or when the window is
     * closing.
     */
    private boolean mOpened = false;
    private boolean mFlashing = false; //when flashing firmware, doesn't allow to do anything else

    private PixelmanFuncsInterface mFuncs;
    /**
     * Maps a device's "Name+SN" hardware-info text to its parsed FuncsTable handle; it is rebuilt
     * only in showDialog, not when the combo refreshes.
     */
    private HashMap<String, Long> mDevFuncTable = new HashMap<String, Long>();

    public FlasherDialog(PixelmanFuncsInterface pixelmanFuncs) {
        mFuncs = pixelmanFuncs;
        setIconImage(SharedFuncs.getPixelmanIcon());
        // Points this thread's context class loader at the plugin's loader, so lookups made
        // through the context loader find the plugin's classes.
        Thread.currentThread().setContextClassLoader(FlasherDialog.class.getClassLoader());

        // Must be created before layoutPanels, because this field has no initializer and
        // layoutPanels wraps it in a scroll pane.
        jTxtLog = new JTextPane();
        layoutPanels();
        addHandlers();

        pack();
        setTitle("Firmware Flasher");
        setLocationRelativeTo(null);
        // Only one static target is held, so a later dialog would replace this one.
        NativeFunctions.setCallbackInterface(this);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Calls closeDevice even when no device was opened.
                NativeFunctions.closeDevice();
                mOpened = false;
                setEnableState();
            }
        });
    }

    /**
     * Rebuilds the handle map before listing devices, so the Open button can find a handle for any
     * device shown.
     */
    public void showDialog() {
        getDevicesWithFuncTable();
        loadDeviceList();
        setVisible(true);
        setEnableState();
    }

    public void addHandlers() {
        final JFrame frame = this;
        jCmbDevice.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Rebuilds the list each time the drop-down opens, as the tooltip tells the user.
                loadDeviceList();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });


        jBtnOpen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                String deviceName = (String) jCmbDevice.getSelectedItem();
                // An empty combo has no selection, and the click then does nothing.
                if (deviceName == null) return;

                //closing Pixelman devices
                if (mDevFuncTable.get((String) jCmbDevice.getSelectedItem()) != null) {
                    FlasherDialog.this.append(Color.black, "Releasing device from USB Hw Library...\n");
                    long funcTable = mDevFuncTable.get((String) jCmbDevice.getSelectedItem());
                    if (NativeFunctions.closeMpxDevice(funcTable) != 0) {
                        FlasherDialog.this.append(Color.red, "Could not release USB device from USB Hw Library.\n");
                        return;
                    }
                    FlasherDialog.this.append(Color.black, "Device released from USB Hw Library.\n");
                }

                // A nonzero result leaves mOpened false and the controls as they were.
                if (NativeFunctions.openDevice(deviceName) != 0) return;
                mOpened = true;
                setEnableState();
            }});

        jBtnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                NativeFunctions.closeDevice();
                mOpened = false;
                setEnableState();
            }});

        jBtnFlash.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {

                OpenSaveFileDialog openLoad = new OpenSaveFileDialog();
                File dir = new File(FIRMWARE_DIR);
                if (dir.exists()) {
                    openLoad.setCurrentDirectory(FIRMWARE_DIR);
                } else {
                    openLoad.setCurrentDirectory(".");
                }
                // Only files matching the ".hex" filter are offered; a null result skips flashing.
                final String fileName = openLoad.show(true, frame, "Load firmware", new ExtFileFilter("Firmware", ".hex"));
                if (fileName != null) {
                    // Flashing runs on its own thread so the window stays responsive. mFlashing
                    // disables Close, Flash and the command field until it ends, and the restart
                    // notice is logged whether or not flashing succeeded.
                    Thread flashThread = new Thread(new Runnable() {
                        public void run() {
                            mFlashing = true;
                            setEnableState();
                            if (NativeFunctions.flashFirmware(fileName) != 0) {
                                FlasherDialog.this.append(Color.red, "Firmware flashing failed !\n");
                            } else {
                                FlasherDialog.this.append(Color.black, "Firmware flashed.\n");
                            }
                            FlasherDialog.this.append(Color.red, "You must now restart Pixelman for firmware to work properly !\n\n");
                            mFlashing = false;
                            setEnableState();
                        }
                    });
                    flashThread.start();
                }
            }});


        jBtnSend.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Empty text is not sent; the field is cleared after sending, whatever sendText
                // returns.
                if (!jEdtCommand.getText().equals("")) {
                    NativeFunctions.sendText(jEdtCommand.getText());
                    jEdtCommand.setText("");
                }
            }
        });

        jEdtCommand.addKeyListener(new java.awt.event.KeyListener() {
            public void keyTyped(java.awt.event.KeyEvent e) {
            }

            public void keyPressed(java.awt.event.KeyEvent e) {
                // Enter does the same as the Send button.
                if (e.getKeyCode() == e.VK_ENTER) {
                    if (!jEdtCommand.getText().equals("")) {
                        NativeFunctions.sendText(jEdtCommand.getText());
                        jEdtCommand.setText("");
                    }
                }
            }

            public void keyReleased(java.awt.event.KeyEvent e) {
            }
        });
    }

    private void loadDeviceList() {
        // Replaces the whole combo contents with the native list, so an entry that is gone
        // disappears.
        String[] devices = NativeFunctions.getDevicesList();
        mDeviceModel.removeAllElements();
        for (String s : devices) {
            mDeviceModel.addElement(s);
        }
    }

    @Override
    public void callbackFunction(int type, String message) {
        if (type == CBTYPE_ERROR) {
            append(Color.red, "ERROR: " + message + "\n");
        }
        if (type == CBTYPE_MSG) {
            append(Color.BLACK, message + "\n");
        }
        if (type == CBTYPE_RX) {
            append(Color.darkGray, "    " + message + "\n");
        }
    }

    /**
     * Example: mOpened true and mFlashing true enables only Send. Close, Flash and the command
     * field need an open device that is not flashing, while Open and the combo need a closed
     * device.
     */
    private void setEnableState() {
        jBtnClose.setEnabled(mOpened && !mFlashing);
        jBtnFlash.setEnabled(mOpened && !mFlashing);
        jBtnOpen.setEnabled(!mOpened);
        jBtnSend.setEnabled(mOpened);
        jEdtCommand.setEnabled(mOpened && !mFlashing);
        jCmbDevice.setEnabled(!mOpened);
    }

    /**
     * Moving the caret to the end and setting its attributes there makes replaceSelection insert s
     * in color c after all existing text.
     */
    public void append(Color c, String s) {
        StyleContext sc = StyleContext.getDefaultStyleContext();
        AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, c);
        int len = jTxtLog.getDocument().getLength(); // same value as
        // getText().length();
        jTxtLog.setCaretPosition(len); // place caret at the end (with no
        // selection)
        jTxtLog.setCharacterAttributes(aset, false);
        jTxtLog.replaceSelection(s); // there is no selection, so inserts at
        // caret
    }

    /**
     * Only devices whose interface name is "USB" are scanned. For each one it remembers the latest
     * "Name+SN" value, and on "FuncsTable" it parses that value as a long, stores it under the
     * remembered name and stops scanning that device. If "FuncsTable" comes first, the key is the
     * empty initial name. A parse failure is logged and the scan continues.
     */
    public void getDevicesWithFuncTable() {
        mDevFuncTable.clear();
        List<Integer> devices = mFuncs.mpxCtrlGetMpxsList();
        for (int i = 0; i < devices.size(); i++) {
            int devID = devices.get(i);

            DevInfo devInfo = new DevInfo();
            mFuncs.mpxCtrlGetDevInfo(devID, devInfo);
            if (devInfo.ifaceName.equals("USB")) {

                //read hwinfo
                int[] hwInfoCount = new int[1];
                int[] hwInfoValueSize = new int[1];
                hwInfoValueSize[0] = 0;
                String devName = "";

                mFuncs.mpxCtrlGetHwInfoCount(devID, hwInfoCount);
                for (int j = 0; j < hwInfoCount[0]; j++) {
                    hwInfoValueSize[0] = 0;

                    HwInfoItem hwInfo = new HwInfoItem();
                    hwInfo.data = null;
                    hwInfo.count = 0;
                    // This call passes no data buffer and is used for the item's name and for the
                    // value size that getValue then allocates.
                    mFuncs.mpxCtrlGetHwInfoItem(devID, j, hwInfo, hwInfoValueSize);

                    if (hwInfo.name.equals("Name+SN")) {
                        devName = getValue(devID, j, hwInfo, hwInfoValueSize);
                    }

                    if (hwInfo.name.equals("FuncsTable")) {
                        String strItemValue = getValue(devID, j, hwInfo, hwInfoValueSize);
                        try {
                            mDevFuncTable.put(devName, Long.valueOf(strItemValue.trim()));
                            break;
                        } catch (Exception e) {
                            FileLogger.logException(e);
                        }
                    }

                }

            }

        }

    }

    /**
     * Allocates a direct buffer of the size reported by the earlier query, queries item j again to
     * fill it, then converts it by the item's type and count into a string returned through a
     * one-element array.
     */
    private String getValue(int devID, int j, HwInfoItem hwInfo, int[] hwInfoValueSize) {
        hwInfo.data = ByteBuffer.allocateDirect(hwInfoValueSize[0]);
        mFuncs.mpxCtrlGetHwInfoItem(devID, j, hwInfo, hwInfoValueSize);

        String[] strItemValue = new String[1];
        SharedFuncsNative.getStringFromData(hwInfo.type, hwInfo.data, (int) hwInfo.count, strItemValue, false);
        return strItemValue[0];
    }

    /**
     * Shared by jCmbDevice; loadDeviceList empties and refills it.
     */
    private DefaultComboBoxModel mDeviceModel = new DefaultComboBoxModel();
    private javax.swing.JPanel jPnlMainPanel;

    private javax.swing.JLabel jLblDevice = new javax.swing.JLabel("Device:");
    private javax.swing.JLabel jLblCommand = new javax.swing.JLabel("Command:");
    private javax.swing.JComboBox jCmbDevice = new javax.swing.JComboBox(mDeviceModel);

    private javax.swing.JButton jBtnOpen = new javax.swing.JButton("Open");
    private javax.swing.JButton jBtnClose = new javax.swing.JButton("Close");
    private javax.swing.JButton jBtnSend = new javax.swing.JButton("Send");
    private javax.swing.JTextPane jTxtLog;

    private javax.swing.JTextField jEdtCommand = new javax.swing.JTextField("");

    private javax.swing.JButton jBtnFlash = new javax.swing.JButton("Flash");

    private void layoutPanels() {
        // The layout has three columns, with the first one growing, and rows for the device label,
        // the combo row, the growing log, the command label and the command row.
        add(jPnlMainPanel = new javax.swing.JPanel(new net.miginfocom.swing.MigLayout("", "10 [grow, fill] [] []  10", " 10 [] r [] [grow, fill] r [nogrid] r []  10 ")));
        jPnlMainPanel.add(jLblDevice, "wrap");
        jPnlMainPanel.add(jCmbDevice, "w 250::");
        jPnlMainPanel.add(jBtnOpen, "");
        jPnlMainPanel.add(jBtnClose, "wrap");

        // The log spans all three columns and is at least 200 pixels high.
        jPnlMainPanel.add(new JScrollPane(jTxtLog), "span 3, grow x, grow y, h 200::, wrap");

        jPnlMainPanel.add(jLblCommand, "wrap");
        jPnlMainPanel.add(jEdtCommand, "");
        jPnlMainPanel.add(jBtnSend, "");
        jPnlMainPanel.add(jBtnFlash, "wrap");

        jCmbDevice.setToolTipText("Open Box to refresh device list. If device is not shown in the list, try to disconnect the cable and connect again.");
    }

}
