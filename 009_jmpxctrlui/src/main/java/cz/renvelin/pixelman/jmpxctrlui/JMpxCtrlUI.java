/*
 * Runs the device-control plugin for Pixelman. A multi-device manager creates one
 * MpxDeviceController per device, and this class wires extra behaviour onto each controller. It
 * attaches the preview dock view published by the jpreview plugin and hands over the event IDs it
 * registered. It routes native acquisition and message callbacks, which carry a device ID, to the
 * matching controller. It also supplies a per-device frame comment attribute and offers to exit
 * Pixelman when the last control window closes. setPluginsManagerInterface must be called before
 * initializePlugin for the observables to be published, and initializePlugin must run before
 * startPlugin.
 */
package cz.renvelin.pixelman.jmpxctrlui;

import cz.renvelin.jplugininterface.JPluginInfoInterface;
import cz.renvelin.jplugininterface.JPluginInterface;
import cz.renvelin.jplugininterface.JPluginsManagerInterface;
import cz.renvelin.jplugininterface.ObjectInfo;
import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;
import cz.renvelin.jplugininterface.callbacks.FrameAttribFuncInterface;
import cz.renvelin.jplugininterface.structs.ExtCBEventInfo;
import cz.renvelin.jplugininterface.structs.ExtFrameAttribInfo;
import cz.renvelin.pixelman.shared.Settings;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.multidevmgr.DockView;
import cz.renvelin.pixelman.shared.multidevmgr.DockViewInterface;
import cz.renvelin.pixelman.shared.multidevmgr.MultiDevMgrWithDockView;
import cz.renvelin.pixelman.shared.multidevmgr.NewControllerInterface;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;

import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

public class JMpxCtrlUI implements JPluginInterface 
{
	public final static String PLUGIN_NAME="jmpxctrlui";
	public final static String DOCK_ID=PLUGIN_NAME+"dock";
	public final static String PREVIEW_CTRLUI_DOCK_ID="previewctrluidock";
	public final static String PLUGIN_NAME_LONG="Device Control";
	protected final static String PREVIEW_PLUGIN_NAME="jpreview"; 
	
	public final static String PREVIEW_CTRLUI_DOCKVIEW="PreviewCtrlUiDockView";
	
	public final static String NEW_PREVIEW_OBSERVABLE="NewPreviewObservable";	

	public final static String CTRLUI_DEVSPECIFIC_DOCKVIEW="DevSpecificCtrlUiDockView";
	public final static String CTRLUI_DEVSPECIFIC_DOCKVIEW_DSC="DockView of Device Control Panel for DevSpecific";
	
	public final static String NEW_CTRLUI_OBSERVABLE="NewCtrlUIObservable";
	public final static String NEW_CTRLUI_OBSERVABLE_DSC = "Observable for New Device Control Panel (parameter devID)";
	
	
	public final static String MISC_SETTINGS_FILE="misc.ini";
	
	
	private PixelmanFuncsInterface mPixelmanFuncs;
	
	private JPluginsManagerInterface mPluginsMgr=null;
	
	/**
	 * Holds one controller per device ID; getController returns null for a device it does not
	 * know, and every lookup below checks for that.
	 */
	private MultiDevMgrWithDockView<MpxDeviceController, DockView> mManager ;
	private DockView mDockView=new DockView(DOCK_ID, "");
	
	/**
	 * A single observer shared by all controllers, so closing any controller's view runs the same
	 * last-window check.
	 */
	private CloseViewObserver mCloseViewObserver=new CloseViewObserver();
	
	/**
	 * Published to other plugins under NEW_CTRLUI_OBSERVABLE; it is notified with the device ID
	 * only after the controller has started.
	 */
	private Observable<Integer> mNewCtrlUIObservable=new Observable<Integer>(); // informs other plugins that a new controller is fully started
	
	//events IDs
	private long mDevStgChangedEventID = -1;
	/**
	 * Stays -1 if registering the event fails; controllers receive whatever value is stored here.
	 */
	private long mAcqStartedEventID = -1;
	private long mAcqFinishedEventID = -1;
	
	
	// if set, Pixelman exits without confirmation when the last Device Control window is closed
	private boolean mClosePixelmanWithoutAsking=false;
	
	@Override
	public int initializePlugin(PixelmanFuncsInterface pixelmanFuncsInterface, String temporaryDirectory,
			String nativeLibDirectory)
	{
		// Returning -1 here aborts initialisation before any field is set.
		if(!SharedFuncs.checkSharedVersion(19,PLUGIN_NAME)) return -1;
		checkExtDepencies(); // throws NoClassDefFoundError
		
		mPixelmanFuncs=pixelmanFuncsInterface;
		
		// Runs before the manager exists, so the event IDs are already set when newController
		// passes them to each controller.
		addEvents();
		
		
		mManager=new MultiDevMgrWithDockView<MpxDeviceController, DockView>(MpxDeviceController.class,mDockView,mPixelmanFuncs);
		// The first hook runs when a controller is created; the second runs after it has started.
		mManager.setNewControllerInterface(new NewCtrlUIControllerObserver());
		mManager.setNewControllerStarted(new CtrlUIControllerStartedObserver());
		mManager.initialize();
		
		// register acquisition callbacks
		pixelmanFuncsInterface.registerCallback("mpxctrl", "AcqStarted", new AcqStartedHandler(),0 );
		// Each handler reads callbackParam as the device ID and forwards to that device's
		// controller.
		pixelmanFuncsInterface.registerCallback("mpxctrl", "AcqCompleted", new AcqCompletedHandler(),0 );
		pixelmanFuncsInterface.registerCallback("mpxctrl", "AcqSerCompleted", new AcqSerCompletedHandler(),0 );
		pixelmanFuncsInterface.registerCallback("mpxctrl", "AcqPreReadData", new AcqPrereadHandler(),0 );
		pixelmanFuncsInterface.registerCallback("mpxctrl", "InfoMsg", new MessagesHandler(),0 );
		
		addCommentAttribHandler();
		
		// register referenced objects
		if (mPluginsMgr!=null)
		{
			// Skipped when no plugins manager was set beforehand, in which case other plugins
			// cannot find the observable.
			ObjectInfo objectInfo=new ObjectInfo(NEW_CTRLUI_OBSERVABLE,NEW_CTRLUI_OBSERVABLE,mNewCtrlUIObservable);
			mPluginsMgr.registerPluginObject(PLUGIN_NAME,objectInfo,-1);
		}
		
		JMpxCtrlUIAPI.initialize(mPixelmanFuncs,mManager);
		
		// load other settings
		if ((new File(MISC_SETTINGS_FILE)).exists())
		{
			// MISC_SETTINGS_FILE is a relative path resolved against the working directory;
			// without it the default of false is kept.
			Settings settings = new Settings(MISC_SETTINGS_FILE);
			mClosePixelmanWithoutAsking=settings.getBooleanValue(null, "CloseWithoutAsking", mClosePixelmanWithoutAsking);
		}
		
		return 0;
	}

	@Override
	public void finalizePlugin()
	{
		mManager.exit();
	}

	@Override
	public void startPlugin()
	{
		// Without a plugins manager there is no way to reach jpreview, so the controllers start
		// with no preview.
		if (mPluginsMgr==null) { mManager.start(); return; }
		
		JPluginInfoInterface jpreview = mPluginsMgr.getPluginInfo(PREVIEW_PLUGIN_NAME);
		if (jpreview != null)
		{	
			ObjectInfo objInfo=jpreview.getObject(NEW_PREVIEW_OBSERVABLE);
			// Hooks into jpreview so that previews created after this point are attached through
			// NewPreviewObserver.
			if (objInfo!=null && objInfo.object instanceof Observable)
			{
				((Observable) objInfo.object).addObserver(new NewPreviewObserver());
			}	
			
			// if jpreview is loaded, start its view for existing controllers (new will be added later)
			for (MpxDeviceController controller : mManager.getControllers())
			{
				// Looked up per device; a device for which jpreview has published no dock view
				// keeps running without a preview.
				objInfo=jpreview.getObject(controller.getDevID(),PREVIEW_CTRLUI_DOCKVIEW);
				
				if (objInfo==null || objInfo.object==null) continue;
				Object obj=objInfo.object;
				if(obj instanceof DockViewInterface)
				{
					DockViewInterface dockView = (DockViewInterface) obj;
					controller.setPreview(dockView);
				}
			}
			
		} // jpreview is active

		// Runs after the previews are attached to the controllers that already exist.
		mManager.start();
	}
	
	@Override
	public void setPluginsManagerInterface(JPluginsManagerInterface pluginsManagerInterface)
	{
		mPluginsMgr=pluginsManagerInterface;
	}
	
	@Override
	public String getPluginName()
	{
		return PLUGIN_NAME;
	}

	@Override
	public int getAPIVersion()
	{
		return 222;
	}
	
	private void addEvents()
	{
		// A one-element array serves as the out-parameter for the new ID. cbEventInfo is reused,
		// so pluginName set once carries over to all three events.
		long[] eventID = new long[1];
		ExtCBEventInfo cbEventInfo = new ExtCBEventInfo();
		cbEventInfo.cbEventName = "DevStgChanged";
		cbEventInfo.description = "Device Settings Changed";
		cbEventInfo.pluginName = PLUGIN_NAME;
		// The ID is stored only when addCBEvent returns 0; otherwise it stays -1.
		if(mPixelmanFuncs.addCBEvent(cbEventInfo, eventID)==0) mDevStgChangedEventID = eventID[0];
		
		cbEventInfo.cbEventName = "AcqSerStarted";
		cbEventInfo.description = "Acquisition series started";
		if(mPixelmanFuncs.addCBEvent(cbEventInfo, eventID)==0) mAcqStartedEventID = eventID[0];
		
		cbEventInfo.cbEventName = "AcqSerFinished";
		cbEventInfo.description = "Acquisition series finished";
		if(mPixelmanFuncs.addCBEvent(cbEventInfo, eventID)==0) mAcqFinishedEventID = eventID[0];
	}
	
	private void checkExtDepencies() throws NoClassDefFoundError
	{
		// referencing MigLayout fails with NoClassDefFoundError if the library is missing
	   	Object x;
	   	boolean result;
		x=new String();
		result=x instanceof MigLayout;
	}
	
	/**
	 * Called both when a controller is created and when jpreview reports a new preview. Whichever
	 * call happens first attaches the view, and hasPreview makes the later call a no-op. It
	 * returns silently if jpreview, the controller or a DockViewInterface object is missing.
	 */
	private void addPreviewDockView(int deviceID)
	{
		if (mPluginsMgr==null) return;
		JPluginInfoInterface jpreview = mPluginsMgr.getPluginInfo(PREVIEW_PLUGIN_NAME);
		if (jpreview != null)
		{	
			MpxDeviceController controller=mManager.getController(deviceID);
			if( controller==null) return;
			if(controller.hasPreview()) return;
			
			ObjectInfo objInfo=jpreview.getObject(deviceID,PREVIEW_CTRLUI_DOCKVIEW);
			
			if (objInfo==null || objInfo.object==null) return;
			Object obj=objInfo.object;
			if(obj instanceof DockViewInterface)
			{
				DockViewInterface dockView = (DockViewInterface) obj;
				controller.setPreview(dockView);
				
			}
		}
		
	}
	
	private void addCommentAttribHandler()
	{
		ExtFrameAttribInfo attribInfo=new ExtFrameAttribInfo();
		attribInfo.attribName="FrameComment";
		attribInfo.description="Measurement description";
		attribInfo.pluginName=PLUGIN_NAME;
		attribInfo.type=1;
		attribInfo.userData=0;
		attribInfo.getFrameAttribInterface=new FrameAttribFuncInterface()
		{
			@Override
			public int frameAttribFunction(long userData, int deviceId, long data, int[] size)
			{
				MpxDeviceController controller=mManager.getController(deviceId);
				if(controller==null) return 1;
				if(controller.getFrameComment().equals("")) return 1;
				
				int length=size[0];
				byte[] commentBytes;
				try
				{
					// Characters that US-ASCII cannot encode are replaced by the encoder's
					// replacement byte, so the byte count always equals the character count.
					commentBytes=controller.getFrameComment().getBytes("US-ASCII");
					if(commentBytes.length<size[0]) length=commentBytes.length;
				}
				catch(UnsupportedEncodingException ex) { return 1; }

				// The buffer holds the whole comment, but only length bytes are passed on with the
				// target address data.
				ByteBuffer buff=ByteBuffer.allocateDirect(commentBytes.length);
				buff.put(commentBytes);
				mPixelmanFuncs.setBufferAtAddress(buff, length, data);
				size[0]=length;

				return 0;
			}
		};
		mPixelmanFuncs.addFrameAttribTempl(attribInfo);
	}
	
	// this will be called early, so we can simple give him the observer object
	class NewCtrlUIControllerObserver implements NewControllerInterface
	{
		@Override
		public void newController(Object controller, int devID)
		{
			// Attaches the preview now if jpreview has already published one for this device;
			// otherwise NewPreviewObserver attaches it later.
			addPreviewDockView(devID);
			
			MpxDeviceController cntrl=(MpxDeviceController)controller;
			cntrl.registerCloseViewObserver(mCloseViewObserver);
			// Passes the IDs set by addEvents; any that failed to register arrive as -1.
			cntrl.setEventsIDs(mDevStgChangedEventID, mAcqStartedEventID, mAcqFinishedEventID);

			// register referenced objects
			if (mPluginsMgr!=null)
			{
				// Registered under devID so other plugins can fetch this device's device-specific
				// dock view by device ID.
				ObjectInfo objectInfoDevSpec=new ObjectInfo(CTRLUI_DEVSPECIFIC_DOCKVIEW,CTRLUI_DEVSPECIFIC_DOCKVIEW_DSC,cntrl.getDevSpecificDockView());
				mPluginsMgr.registerPluginObject(PLUGIN_NAME,objectInfoDevSpec,devID);
			}
		}
	}
	
	// this will be called after a new controller has been started;
	// it informs observers of other plugins about the new device ID
	class CtrlUIControllerStartedObserver implements NewControllerInterface
	{
		@Override
		public void newController(Object controller, int devID)
		{
			// Observers receive only the integer device ID and must look up the controller
			// themselves.
			mNewCtrlUIObservable.notifyObservers(devID);
		}
	}
	
	class NewPreviewObserver implements Observer<Integer>
	{
		@Override
		public void update(Observable observable, Integer devID) // observable from jpreview not used
		{
			
			// The hasPreview check in addPreviewDockView prevents a second attachment if
			// newController already attached this view.
			addPreviewDockView(devID);
		}
	}
	
//================= Acquisitions callbacks ================
	class AcqStartedHandler implements CallbackFuncInterface
	{
		@Override
		public void callbackFunction(long callbackParam, long userData)
		{
			// The cast keeps the low 32 bits as the device ID; callbacks for devices without a
			// controller are ignored.
			MpxDeviceController controller=mManager.getController((int)callbackParam);
			if(controller!=null) controller.onAcqStarted();
		}
	}
	
	class AcqPrereadHandler implements CallbackFuncInterface
	{
		@Override
		public void callbackFunction(long callbackParam, long userData)
		{
			MpxDeviceController controller=mManager.getController((int)callbackParam);
			if(controller!=null) controller.onAcqPreread();
		}
	}
	
	class AcqCompletedHandler implements CallbackFuncInterface
	{
		@Override
		public void callbackFunction(long callbackParam, long userData)
		{
			MpxDeviceController controller=mManager.getController((int)callbackParam);
			if(controller!=null) controller.onAcqCompleted();
		}
	}
	
	class AcqSerCompletedHandler implements CallbackFuncInterface
	{
		@Override
		public void callbackFunction(long callbackParam, long userData)
		{
			MpxDeviceController controller=mManager.getController((int)callbackParam);
			if(controller!=null) controller.onAcqSerCompleted();
		}
	}
	
	class MessagesHandler implements CallbackFuncInterface
	{
		@Override
		public void callbackFunction(long callbackParam, long userData)
		{
			MpxDeviceController controller=mManager.getController((int)callbackParam);
			// InfoMsg callbacks are routed to the controller's error/info message handling.
			if(controller!=null) controller.onErrorInfoMessage();
		}
	}
		
	class CloseViewObserver implements Observer<Object>
	{
		@Override
		public void update(Observable<Object> observable, Object arg)
		{
			// if there is no active device controller, ask for exit Pixelman
			List <MpxDeviceController> controllers=mManager.getControllers();
			
			// Counts the visible views across all controllers; the view just closed is expected to
			// be already hidden.
			int visible=0;
			for (MpxDeviceController controller : controllers)
				if(controller.isViewVisible()) visible++;
			
			// Short-circuit evaluation means the dialog appears only when no view is visible and
			// CloseWithoutAsking is false; with the flag set, Pixelman exits without a prompt.
			if (visible==0 && ( 
					mClosePixelmanWithoutAsking ||
				JOptionPane.showConfirmDialog(null,
						"The last Device Control window was closed.\n"+
				"Do you want to exit Pixelman ?","Exit Pixelman",JOptionPane.YES_NO_OPTION) 
					==JOptionPane.YES_OPTION))
			{
				// Asks the loader plugin to exit Pixelman; no arguments are passed.
				mPixelmanFuncs.callFuncItem("jmpxloader","Exit", null, null);
			}
		}
	}
}
