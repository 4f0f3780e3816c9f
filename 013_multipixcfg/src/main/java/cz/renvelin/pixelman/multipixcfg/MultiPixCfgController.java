/*
 * Loads binary pixel configuration files into the chips of one device. init sizes the view's table
 * to the device's chip count and registers SetToDeviceObserver. When the view's load button fires,
 * the observer walks the list of file names row by row, reads each non-empty entry through
 * loadPixCfg and sends the buffer to the chip with the same index. Size, read and send errors are
 * shown in dialogs on the view's frame and only that row is skipped, so later rows still load.
 */
package cz.renvelin.pixelman.multipixcfg;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.logging.FileLogger;
import cz.renvelin.pixelman.shared.multidevmgr.DevControllerWithView;
import cz.renvelin.pixelman.shared.multidevmgr.DockViewInterface;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * 
 * Controller for loading individual pixel configuration into one device.
 * It is responsible for loading the pixel configuration file to device.
 *
 */
public class MultiPixCfgController extends DevControllerWithView<MultiPixCfgView> {
    
    /** Required size of a binary pixel configuration file in bytes. */
    private static final int BPC_FILE_SIZE = 65536;
    
    /**
     * Receives the view's list of file names, where index i is chip i; for example, a name in row
     * 2 is sent as chip 2 with a 65536-byte buffer.
     */
    class SetToDeviceObserver implements Observer<List<String>> {
        public void update(Observable<List<String>> observable, List<String> pixCfgs) {
            
            for (int i = 0; i < pixCfgs.size(); i++) {
                String pixCfg = pixCfgs.get(i);
                // Rows left empty are skipped, so nothing is sent to chips without a chosen file.
                if (!pixCfg.equals("")) {
                    ByteBuffer buf = loadPixCfg(pixCfg);
                    if (buf != null) {
                        // Any non-zero result from the device call counts as failure, and the loop
                        // still continues with the next chip.
                        if (mFuncs.mpxCtrlSetPixelsCfg(mDevID, buf, BPC_FILE_SIZE, i) != 0) {
                            JOptionPane.showMessageDialog(mView.getFrame(), "Loading pixel configuration  \"" + pixCfg + "\" to device failed.");
                        }   
                    }
                }
                
            }
        }        
    }
    
    @Override
    public void init(PixelmanFuncsInterface funcs, int devID, DevInfo deviceInfo) {
        // For mpxType 4, init returns before super.init, so none of the view setup or observer
        // registration below happens for that device.
        if (deviceInfo.mpxType == 4) {
            return;
        }
        super.init(funcs, devID, deviceInfo);
        
        mView.setChipCount(deviceInfo.numberOfChips);
        mView.registerSetToDeviceObserver(new SetToDeviceObserver());    
    }
    
    @Override
    protected MultiPixCfgView createView() {
        return new MultiPixCfgView();
    }
    
    protected List<DockViewInterface> getDockDevViewsList() {
        return null;
    }
    
    @Override
    protected void onViewCloseAction() {}
    
    @Override
    protected String getPluginShortName() {
        return MultiPixCfg.PLUGIN_NAME;
    }

    @Override
    protected String getPluginLongName() {
        return MultiPixCfg.PLUGIN_NAME_LONG;
    }

	@Override
	protected void viewVisibleChanged(boolean visible) {
		
	}
	
    private ByteBuffer loadPixCfg(String fileName) {
        File f = new File(fileName);
        
        // The size check runs before any read, and File.length returns 0 for a missing file, so a
        // missing path is also reported as having the wrong size.
        if (f.length() != BPC_FILE_SIZE) {
            JOptionPane.showMessageDialog(mView.getFrame(), "Invalid pixel configuration file " + fileName + ".\n File must have size of " + 
                                          BPC_FILE_SIZE + " bytes !");
            return null;
        }
        
        // Direct buffer of exactly 65536 bytes, filled by a single channel read.
        ByteBuffer buf = ByteBuffer.allocateDirect((int) f.length());
        
        FileInputStream io;
        try {
            io = new FileInputStream(fileName);
            FileChannel fc = io.getChannel(); 
            fc.read(buf);
            
            fc.close();            
        } catch (Exception ex) {
            // The error is logged and shown, and null tells the observer to skip this chip.
            FileLogger.logException(ex);
            JOptionPane.showMessageDialog(mView.getFrame(), "Loading pixel configuration from file \"" + fileName + "\" failed.");
            return null;
        }
        
        return buf;
    }
}
