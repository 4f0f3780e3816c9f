package cz.renvelin.pixelman.jframebrowser;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.jplugininterface.structs.HwInfoItem;
import cz.renvelin.pixelman.shared.PreviewWndHelper;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.buffersutils.AbstractParameter;
import cz.renvelin.pixelman.shared.buffersutils.CHAR;
import cz.renvelin.pixelman.shared.buffersutils.Parameters;
import cz.renvelin.pixelman.shared.dialogs.OpenSaveFileDialog;
import cz.renvelin.pixelman.shared.dialogs.SaveFrameDialog;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;
import cz.renvelin.pixelman.shared.preview.JMpxPicture;
import cz.renvelin.pixelman.shared.preview.MpxFrame;
import cz.renvelin.pixelman.shared.singlemgr.SingleControllerWithView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FrameBrowserController extends SingleControllerWithView<FrameBrowserView>
{
	private static final String STG_FRAMES_AUTOUPDATE = "FramesAutoUpdate";
	private static final String STG_ATTRIBS_AUTOUPDATE = "AttribsAutoUpdate";
	private static final String STG_HOLD_NEW_FRAMES = "HoldNewFrames";
	private static final String STG_HIDE_DSC = "HideDsc";
	private static final String STG_RANGE_TYPE = "RangeType";
	
	private static final String FILE_DEVICE = "filedevice";
	private static final String DUMMY_DEVICE = "dummy";
	private static final String DUMMY_DEVICE_FILE_ITEM = "Data file name";
	private static final String FILE_DEVICE_FILE_ITEM = "Data file name";

	private MpxFrame mFrame;
	private FrameAttrTreeModel mAttrModel;
	private FramesTreeModel mFramesModel; //model for frame browser tree list
	/**
	 * 0 means that no file frame is open.
	 */
	private int mOpendFileFrameID; //ID of frame loaded from disk in singleframe mode opened in pixelman
	private int mOpenedFileFrameIndex; //index within its file of the frame loaded from disk
	private int mLastSelectedFrameID; //last selected frame ID (in singleframe mode)
	private String mCurFileName; //current filename (in multiframe mode)
	private boolean mHoldNewFrames;
	private boolean mAttrAutoUpdate;
	private boolean mFramesAutoUpdate;
	private boolean mHideDsc;
	private int mRangeType;
	private double mMinRange = 0;
	private double mMaxRange = 1;
	private ConvertDialog mConvertDialog;

	private ArrayList<Integer> mOpenedFrames = new ArrayList<>(); //opened frames in pixelman (frame IDs)

	private HashMap<String, Integer> mDummyDevices = new HashMap<>(); //list of dummy devices
	private HashMap<String, Integer> mFileDevices = new HashMap<>(); //list of filedevices

	private int mDummyFileItemIndex = -1;
	private int mFileDeviceFileItemIndex = -1;

	private int mFrameWidth = 0;
	private int mFrameHeight = 0;
	private int mPreviewID = 0;
	/**
	 * This field initializer calls getPluginShortName, so the name must not depend on subclass
	 * state.
	 */
	private String mPreviewIniFile = "configs/" + getPluginShortName() + "_preview" + ".ini";

	class LoadFilesHandler implements Runnable
	{
		private File[] mFiles;
		private AddFilesFinishInterface mFinishInterface;

		public LoadFilesHandler(File[] files, AddFilesFinishInterface finishInterface)
		{
			mFiles = files;
			mFinishInterface = finishInterface;
		}

		public void run()
		{
			addFiles(mFiles);
			if (mFinishInterface != null)
			{
				mFinishInterface.finished();
			}
		}
	}

	class LoadFilesFromDirHandler implements Runnable
	{
		private String mDir;
		private AddFilesFinishInterface mFinishInterface;

		public LoadFilesFromDirHandler(String directory, AddFilesFinishInterface finishInterface)
		{
			mDir = directory;
			mFinishInterface = finishInterface;
		}

		public void run()
		{
			addFilesInDir(mDir);
			if (mFinishInterface != null)
			{
				mFinishInterface.finished();
			}
		}
	}

	class ExportImageshandler implements Runnable
	{
		private List<Integer> mIDs;
		private String mBaseName;
		private AddFilesFinishInterface mFinishInterface;

		public ExportImageshandler(List<Integer> ids, String baseName, AddFilesFinishInterface finishInterface)
		{
			mIDs = ids;
			mBaseName = baseName;
			mFinishInterface = finishInterface;
		}

		public void run()
		{
			exportFrames(mIDs, mBaseName);
			if (mFinishInterface != null)
			{
				mFinishInterface.finished();
			}
		}
	}

	class ConvertFramesHandler implements Runnable
	{
		private File[] mFiles;
		private String mDestName;
		private String mDestFolder;
		private int mDestFormat;
		private int mDestType;
		private boolean mSingleFile;
		private AddFilesFinishInterface mFinishInterface;

		public ConvertFramesHandler(File[] files, String destName, String destFolder, int destFormat, int destType, boolean singleFile, AddFilesFinishInterface finishInterface)
		{
			mFiles = files;
			mDestFolder = destFolder;
			mDestName = destName;
			mDestFormat = destFormat;
			mDestType = destType;
			mSingleFile = singleFile;
			mFinishInterface = finishInterface;
		}

		public void run()
		{
			convertFiles(mFiles, mDestName, mDestFolder, mDestFormat, mDestType, mSingleFile);
			if (mFinishInterface != null)
			{
				mFinishInterface.finished();
			}
		}
	}

	//***************************************** INITIALIZATION/DEINITIALIZATION  *****************************************

	//creates view
	@Override
	protected FrameBrowserView createView()
	{
		return new FrameBrowserView();
	}

	//before view is open and visible
	protected void onViewOpen()
	{
		initialize();
	}

	//before view is closed and invisible
	protected void onViewClose()
	{
		deinitialize();
	}

	//process variuos view settings after all containers and objects are initialize
	public void initialize()
	{
		//initialize preview window tools
		PreviewWndHelper.initialize(mFuncs);

		//load list of devices
		loadDevicesList();
		mView.setDummyDeviceList(mDummyDevices.keySet());
		mView.setFileDeviceList(mFileDevices.keySet());

		//set trees
		mAttrModel = new FrameAttrTreeModel(mFuncs);
		mView.setFrameAttribTreeModel(mAttrModel);

		//Auto update flags
		mView.setAttribsAutoUpdate(mAttrAutoUpdate);
		mView.setFramesAutoUpdate(mFramesAutoUpdate);

		//Miscelaneous
		mView.setHideDsc(mHideDsc);
		mView.setHoldNewFrames(mHoldNewFrames);

		//Range type
		mView.setFramePreviewRangeType(mRangeType);

		//files tasks
		mFramesModel = new FramesTreeModel();
		// Observers are registered before loadFrames. The models they use must exist by then.
		registerObservers();

		//Initialize picture panel
		mFrame = new MpxFrame(mFuncs);
		mFrame.setPicturesPanelInterface(mView.getPicturesPanel());
		// A 256x256 blank picture is drawn until the first frame is selected.
		mFrame.initialize(256, 256);
		mFrame.updatePicture(0, 0, false, false);
		mFrame.setSaveRange(true);
		mFrame.setLoadRange(true);

		//load frames to model
		loadFrames();
		mView.setFramesTreeModel(mFramesModel);
	}

	//clear all resources, close all frames,clear all data
	private void deinitialize()
	{
		// Settings are saved while the fields still hold the view's latest choices. mView is
		// cleared before releaseAll, which needs only the frames model.
		saveSettings();
		mView = null;
		releaseAll();
		mDummyDevices.clear();
		mFileDevices.clear();
		mFramesModel = null;
		mAttrModel = null;
	}

	private void loadDevicesList()
	{
		mDummyDevices.clear();
		mFileDevices.clear();
		List<Integer> devIDs = mFuncs.mpxCtrlGetMpxsList();
		DevInfo devInfo = new DevInfo();
		// One holder array is reused for every device and overwritten by each name lookup.
		String[] name = new String[] {""};
		//iterate through all devices
		for (int devID : devIDs)
		{
			mFuncs.mpxCtrlGetDevInfo(devID, devInfo);
			if (devInfo.ifaceName.equals(DUMMY_DEVICE))
			{
				mFuncs.mpxCtrlGetCustomName(devID, name);
				// An unnamed device is listed as interface name plus chipboard ID. Devices with
				// equal names overwrite each other in the map.
				if (name[0].equals(""))
					name[0] = devInfo.ifaceName + " " + devInfo.chipboardID;
				mDummyDevices.put(name[0], devID);
			}
			if (devInfo.ifaceName.equals(FILE_DEVICE))
			{
				mFuncs.mpxCtrlGetCustomName(devID, name);
				if (name[0].equals(""))
					name[0] = devInfo.ifaceName + " " + devInfo.chipboardID;
				mFileDevices.put(name[0], devID);
			}
		}
	}

	//***************************************** FRAMES BROWSER FUNCTIONS  *****************************************

	//loads all opened frames to mFramesModel
	private void loadFrames()
	{
		List<Integer> frames = mFuncs.getFrameIDsList();
		for (int frameID : frames)
		{
			addFrame(frameID, false);
		}
	}

	//loads frames from file
	private void loadFrameFromDisk(String fileName, int index)
	{
		int[] frameID = new int[] {0};
		int[] count = new int[] {0};
		// A non-zero return means the count could not be read. In that case the combo is told
		// there is exactly one frame, so index 0 still displays.
		if (mFuncs.getFrameCount(fileName, count) != 0)
			count[0] = 1;
		//load frame if doesn't already loaded
		if (!fileName.equals(mCurFileName) || index != mOpenedFileFrameIndex)
		{
			// The new frame is loaded before the previous file frame is closed. If loading fails,
			// the method returns early and the old frame stays open and shown.
			if (mFuncs.loadFrame(frameID, fileName, index) != 0)
				return;
			if (mOpendFileFrameID != 0) //close possible opened frame
				mFuncs.closeFrame(mOpendFileFrameID, null);
			mOpendFileFrameID = frameID[0];
			mOpenedFileFrameIndex = index;
		}

		//update GUI and view
		mView.updateMultiFrameCombo(index, count[0]);
		mAttrModel.loadFrameAttribs(mOpendFileFrameID);
		showFrame(mOpendFileFrameID);
		mLastSelectedFrameID = mOpendFileFrameID;
		mCurFileName = fileName;
	}

	//updates preview for selected frame
	private void loadFrameByID(int frameID)
	{
		mAttrModel.loadFrameAttribs(frameID);
		showFrame(frameID);
		mView.updateMultiFrameCombo(0, 1);
		mLastSelectedFrameID = frameID;
	}

	private void showFrame(int frameID)
	{
		mFrame.loadMpxFrame(frameID);

		//draw frame with stored ranges
		if ((mRangeType == 1) || ((mRangeType == 2) && (!mFrame.isRangeLoaded())))
		{
			mMinRange = mFrame.getMin(0);
			mMaxRange = mFrame.getMax(0);
			mFrame.updatePicture(mMinRange, mMaxRange, false, false);
		}
		else if (mRangeType == 2)
		{
			// This overload draws with the range loaded from the frame itself.
			mFrame.updatePicture(false, false);
		}
		else
			mFrame.updatePicture(mMinRange, mMaxRange, false, false);

		//set min and max values
		mView.setMinRange(mFrame.getMinRange(0));
		mView.setMaxRange(mFrame.getMaxRange(0));
	}

	//adds openedFrame frame to the model
	private void addFrame(int frameID, boolean opened)
	{
		String[] name = new String[] {""};
		String[] path = new String[] {""};
		mFuncs.getFrameLogPath(frameID, path);
		mFuncs.getFrameName(frameID, name);
		mFramesModel.addFrame(frameID, path[0], name[0], opened);
	}

	//opens frame in pixelman
	private void holdFrame(int frameID)
	{
		// This guard keeps a frame from being opened twice. Without it, one release would leave an
		// extra reference behind.
		if (mOpenedFrames.contains(frameID))
			return;
		if(mFuncs.openFrame(frameID, null) == 0)
		{
			mFramesModel.setOpened(frameID, true);
			mOpenedFrames.add(frameID);
		}
	}

	//releases opened frame
	private void releaseFrame(int frameID)
	{
		if (!mOpenedFrames.contains(frameID))
			return;
		mFuncs.closeFrame(frameID, null);
		mFramesModel.setOpened(frameID, false);
		// Remove by position, not by value. Passing the int frameID to remove() would be taken as
		// an index.
		mOpenedFrames.remove(mOpenedFrames.indexOf(frameID));
	}

	//delete frame
	private void deleteFrame(int frameID)
	{
		long[] refCount = new long[] {0};
		while(mFuncs.closeFrame(frameID, refCount) == 0 && refCount[0] > 0);
	}

	//hold all frames listed in pixelman
	private void holdAll()
	{
		List<Integer> list = mFuncs.getFrameIDsList();
		for (int id : list)
		{
			holdFrame(id);
		}
	}

	//release all opened frames
	private void releaseAll()
	{
		for (int frameID : mOpenedFrames)
		{
			mFuncs.closeFrame(frameID, null);
			mFramesModel.setOpened(frameID, false);
		}
		mOpenedFrames.clear();
	}

	//prepares preview window, return 0 if window is correct and ready to be used, otherwise returns error
	private int preparePreviewWindow(int frameID)
	{
		boolean[] exists = new boolean[] {false};
		PreviewWndHelper.exists(mPreviewID, exists); //check if preview still exists
		// If the user closed the preview window, reset the cached size and ID. That way the size
		// check below forces a new window.
		if (!exists[0]) //if doesn't exist, reinitialize values
		{
			mFrameWidth = 0;
			mFrameHeight = 0;
			mPreviewID = 0;
		}
		
		//resize preview if frame size has been changed
		long[] width = new long[] {0};
		long[] height = new long[] {0};
		if (mFuncs.getFrameSize(frameID, width, height) != 0)
			return -1;
		// frameID is reused below as a flag: 0 means "create a new preview". The window is rebuilt
		// whenever the frame size differs from the current one, because the preview is created at
		// a fixed size.
		if (frameID != 0 && (width[0] != (long)mFrameWidth || height[0] != (long)mFrameHeight)) //if there's preview for specified frame, close it and reset values
		{
			if (exists[0])
				PreviewWndHelper.destroyPreview(mPreviewID);
			frameID = 0;
			mFrameWidth = 0;
			mFrameHeight = 0;
		}
		if (frameID == 0) //if there's no preview for this frame create new one
		{
			int[] previewID = new int[] {0};
			// The size is narrowed from long to int for the helper.
			if (PreviewWndHelper.createPreview((int)width[0], (int)height[0], true, mPreviewIniFile, previewID) != 0)
				return -1;
			mPreviewID = previewID[0];
			PreviewWndHelper.show(mPreviewID, true);
			mFrameWidth = (int)width[0];
			mFrameHeight = (int)height[0];
			PreviewWndHelper.setTitle(mPreviewID, "Frame Browser Preview");
		}
		return 0;
	}

	//gets index of HwInfo item from its name
	private int getHwItemIndexFromName(String name, int deviceID)
	{
		int[] count = new int[] {0};
		mFuncs.mpxCtrlGetHwInfoCount(deviceID, count);
		for (int i = 0 ; i < count[0] ; i++)
		{
			HwInfoItem item = new HwInfoItem();
			int[] size = new int[] {0};
			mFuncs.mpxCtrlGetHwInfoItem(deviceID, i, item, size);
			if (item.name.equals(name))
				return i;
		}
		return -1;
	}

	//converts input files to new format
	private void convertFiles(File[] files, String destName, String destFolder, int destFormat, int destType, boolean singleFile)
	{
		int counter = 0; //current counter for filename
		int[] frameID = new int[] {0};

		//set format to save file
		int fileFlags = SharedFuncs.getFileFlagsFromIndex(destFormat);
		// The extra flag bit is added only when the user asked for a single output file.
		if (singleFile)
			fileFlags = fileFlags | 4;

		int index = 0;
		for (File file : files)
		{
			String origName = file.getName();
			int extPos = origName.lastIndexOf('.');
			//remove extension from name
			if (extPos > 0)
				origName = origName.substring(0, extPos);
			//update filepath if saving in source directory
			if (destType == 1)
				destFolder = file.getParent();
			
			//count frames
			int[] frameCount = new int[] {0};
			mFuncs.getFrameCount(file.getAbsolutePath(), frameCount);
			
			for (int i = 0; i < frameCount[0]; i++)
			{
				// [N] becomes the source name without its extension, and [C] becomes the counter.
				// For example, "out_[N]_[C]" with file "run.dat" and counter 3 gives "out_run_3".
				String destName2 = destName.replaceAll("\\[N\\]", origName);
				destName2 = destName2.replaceAll("\\[C\\]", String.valueOf(counter));
				if (mFuncs.loadFrame(frameID, file.getAbsolutePath(), i) == 0) //if frame loaded successfully
				{
					if (mFuncs.saveFrame(frameID[0], destFolder + "/" + destName2, fileFlags) == 0) //saving frame successful
					{
						//increment counter if saving single file or not splitting frames
						if (!singleFile || i == (frameCount[0]-1))
						{
							counter++;
						}
					}
					// The temporary frame is closed whether or not the save worked.
					mFuncs.closeFrame(frameID[0], null);
				}
			}
			index++;
			mView.setProgressDialogProgress(index);
		}
	}

	//saves frame as images
	private void exportFrames(List<Integer> ids, String baseName)
	{
		int digts = SharedFuncs.getDigitsCount(ids.size());
		for (int i = 0 ; i < ids.size(); i++)
		{
			// showFrame must run first, because the view's pictures saved below are filled from
			// mFrame.
			showFrame(ids.get(i));
			
			if (mFrame.getSubFramesCount() > 1)//exporting multiple subframes
			{
				//get digits count
				int digtsSubf = SharedFuncs.getDigitsCount(mFrame.getSubFramesCount());
				String frameIndex = SharedFuncs.getFileNameIdx("", i, digts, "", "", 512);
				String fileNameSubf;
				for (int e = 0 ; e < mFrame.getSubFramesCount() ; e++)
				{
					// Subframe files combine the frame index with "_s" and the subframe index,
					// each padded to its own digit count.
					fileNameSubf = SharedFuncs.getFileNameIdx(baseName, e, digtsSubf, frameIndex+"_s", "", 512);
					JMpxPicture picture = mView.getPicture(e);
					picture.saveImage(fileNameSubf, 512, 512, 3, 0);
				}
			}
			else
			{
				JMpxPicture picture = mView.getPicture(0);
				String fileName = SharedFuncs.getFileNameIdx(baseName, i, digts, "", "", 512);
				picture.saveImage(fileName, 512, 512, 3, 0);
			}
			mView.setProgressDialogProgress(i);
		}
	}

	//if file is folder, adds all files in folder, otherwise adds openedFrame file
	//Recurse through subdirectories.
	private void addFiles(File[] files)
	{
		int[] count = new int[] {0};
		int[] frameID = new int[] {0};
		for (File file : files)
		{
			// A directory is scanned recursively, and then its path is still passed to
			// getFrameCount below. count is shared across files.
			if (file.isDirectory())
			{
				addFilesInDir(file.getAbsolutePath());
			}

			if (mFuncs.getFrameCount(file.getAbsolutePath(), count) == 0)
			{
				//load every frame stored in the file
				for (int i = 0; i < count[0]; i++)
				{
					// Loaded frames are not stored here. They reach the browser through
					// onNewFrame.
					mFuncs.loadFrame(frameID, file.getAbsolutePath(), i);
				}
			}
		}
	}

	//adds files in input directory and in subdirectories
	private void addFilesInDir(String directory)
	{
		//get the files from a directory
		File[] fileList = (new File(directory)).listFiles();
		// listFiles returns null if the path is not a readable directory.
		if (fileList == null) //directory can't be read
			return;
		String fileName = "";
		int[] count = new int[] {0};
		int[] frameID = new int[] {0};
		for (File file : fileList)
		{
			fileName = file.getName();
			if (file.isDirectory())
			{
				// "." and ".." are skipped so the recursion cannot loop back up the tree.
				if (!fileName.equals(".") && !fileName.equals(".."))
					addFilesInDir(file.getAbsolutePath());
			}
			else
			{
				if (mFuncs.getFrameCount(file.getAbsolutePath(), count) == 0)
				{
					//load every frame stored in the file
					for (int i = 0; i < count[0]; i++)
					{
						mFuncs.loadFrame(frameID, file.getAbsolutePath(), i);
					}
				}
			}
		}
	}

	//***************************************** EVENT HANDLERS  *****************************************

	//called after new frame is opened in pixelman
	public void onNewFrame(int frameID)
	{
		// Events can arrive after the view is closed, when deinitialize has nulled the models. In
		// that case they are ignored.
		if (mFramesModel == null)
			return;
		//if is activated "Hold new frames" option hold frame
		if (mHoldNewFrames && frameID != mOpendFileFrameID) //OpendFileFrameID: frame stored in pixelman as file frame, shouldn't be held
		{
			addFrame(frameID, true);
			holdFrame(frameID);
		}
		else
		{
			addFrame(frameID, false);
		}
	}

	//called after frame is closed in pixelman
	public void onDeleteFrame(int frameID)
	{
		if (mFramesModel == null)
			return;
		mFramesModel.removeFrame(frameID);
	}

	//called after frame data are changed in pixelman
	public void onFrameDataChange(int frameID)
	{
		if (mFramesModel == null)
			return;
		if (frameID == mLastSelectedFrameID && mFramesAutoUpdate)
			showFrame(frameID);
	}

	//called after frame attribs are changed in pixelman
	public void onFrameAttrChanged(int frameID)
	{
		if (mFramesModel == null)
			return;
		if (frameID == mLastSelectedFrameID && mAttrAutoUpdate)
			mAttrModel.loadFrameAttribs(frameID);
	}

	//if file format contains multiple frames and user changes selected frame
	private void onMultiFrameChanged(int index)
	{
		if (mCurFileName != null)
			loadFrameFromDisk(mCurFileName, index);
	}

	//called from GUI directory is drag n dropped as directory
	private void onLoadDirectory(String directory)
	{
		// Loading runs off the GUI thread. The progress dialog is shown before start so that
		// finished() has a dialog to close.
		Thread thread = new Thread(new LoadFilesFromDirHandler(directory,
			new AddFilesFinishInterface()
			{
				@Override
				public void finished()
				{
					mView.closeProgressDialog();
				}
			}));

		//show progress dialog with indeterminate progress
		mView.showProgressDialog(0, 0);
		thread.start();
	}

	//called from GUI if files are drag n dropped directly
	private void onLoadFrames(File[] frames)
	{
		Thread thread = new Thread(new LoadFilesHandler(frames,
			new AddFilesFinishInterface()
			{
				public void finished()
				{
					mView.closeProgressDialog();
				}
			}));

		//show progress dialog with indeterminate progress
		mView.showProgressDialog(0, 0);
		thread.start();
	}

	//called when range type is selected from picture pop-up
	private void onPicturePopup(int type)
	{
		mRangeType = type;
		// Type 3 takes the manual range currently entered in the view. It is then kept for every
		// later frame.
		if (type == 3)
		{
			mMinRange = mView.getMinRange();
			mMaxRange = mView.getMaxRange();
		}
		showFrame(mLastSelectedFrameID);
	}

	//called from GUI to save every openedFrame frame to desired folder
	private void onSaveFrames(List<Integer> ids)
	{
		SaveFrameDialog dialog = new SaveFrameDialog();
		String baseName = dialog.show(mView.getFrame());
		// A null base name means the dialog was cancelled.
		if (baseName == null)
			return;
		int digts = SharedFuncs.getDigitsCount(ids.size());
		int flags = dialog.getFileFlags();
		for (int i = 0 ; i < ids.size() ; i++)
		{
			String fileName = SharedFuncs.getFileNameIdx(baseName, i, digts, "", "", 512);
			mFuncs.saveFrame(ids.get(i),  fileName, flags);
		}
	}

	//called from GUI to export frames as images
	private void onExportFrames(List<Integer> ids)
	{
		String baseName = OpenSaveFileDialog.showDialog(false, mView.getFrame(), "Export", OpenSaveFileDialog.IMAGE_FILES);
		if (baseName == null)
			return;

		Thread thread = new Thread(new ExportImageshandler(ids, baseName,
			new AddFilesFinishInterface()
			{
				@Override
				public void finished()
				{
					mView.closeProgressDialog();
				}
			}));

		//show progress dialog with determinate progress
		mView.showProgressDialog(1, ids.size());
		thread.start();
	}

	//called from GUI to convert given frames to new format
	private void onConvertFiles(File[] files)
	{
		if (mConvertDialog == null)
			mConvertDialog = new ConvertDialog(mView.getFrame());
		
		String[] destName = new String[] {null};
		String[] destFolder = new String[] {null};
		int[] destFormat = new int[] {-1};
		int[] destType = new int[] {-1};
		boolean[] singleFile = new boolean[] {false};
		// Returns false when the dialog is cancelled, in which case nothing is converted.
		if (!mConvertDialog.showDialog(destName, destFolder, destFormat, destType, singleFile))
			return;

		Thread thread = new Thread(new ConvertFramesHandler(files, destName[0], destFolder[0], destFormat[0], destType[0], singleFile[0],
			new AddFilesFinishInterface()
			{
				@Override
				public void finished()
				{
					mView.closeProgressDialog();
				}
			}));
		
		//show progress dialog with determinate progress
		mView.showProgressDialog(2, files.length);
		thread.start();
	}

	//add given files to device dummy
	private void onAddToDummy(String device, File[] files)
	{
		Integer deviceID = mDummyDevices.get(device);
		if (deviceID == null)
			return;

		//get hw item index if not set
		if (mDummyFileItemIndex == -1)
			mDummyFileItemIndex = getHwItemIndexFromName(DUMMY_DEVICE_FILE_ITEM, deviceID);

		//set filename to hw item
		Parameters param = new Parameters(new AbstractParameter[]{new CHAR(files[0].getAbsolutePath(), 512)});
		mFuncs.mpxCtrlSetHwInfoItem(deviceID, mDummyFileItemIndex, param.getBuffer(), 512);
	}

	//add give files to filedevice
	private void onAddToFileDevice(String device, File[] files)
	{
		Integer deviceID = mFileDevices.get(device);
		if (deviceID == null)
			return;

		//get hw item index if not set
		if (mFileDeviceFileItemIndex == -1)
			mFileDeviceFileItemIndex = getHwItemIndexFromName(FILE_DEVICE_FILE_ITEM, deviceID);

		//set filename to hw item
		Parameters param = new Parameters(new AbstractParameter[]{new CHAR(files[0].getAbsolutePath(), 512)});
		mFuncs.mpxCtrlSetHwInfoItem(deviceID, mFileDeviceFileItemIndex, param.getBuffer(), 512);
	}

	//***************************************** REGISTER OBSERVERS *****************************************

	private void registerObservers()
	{
		//selected frame in frames browser
		mView.registerFramesSelectedTreeObserver(
		new Observer<Integer>()
		{
			public void update(Observable o, Integer arg)
			{
				loadFrameByID(arg);
			}
		});
	
		//selected frame in multiframe combobox
		mView.registerMultiFrameObserver(
		new Observer<Integer>()
		{
			public void update(Observable o, Integer arg)
			{
				onMultiFrameChanged(arg);
			}
		});
	
		//selected file in file browser
		mView.registerFilesSelectedTreeObserver(
		new Observer<String>()
		{
			public void update(Observable o, String arg)
			{
				loadFrameFromDisk(arg, 0);
			}
		});
	
		//if clicked on Attrib update checkbox
		mView.registerAttrAutoUpdateObserver(
		new Observer<Boolean>()
		{
			public void update(Observable o, Boolean arg)
			{
				mAttrAutoUpdate = arg;
			}
		});
	
		//if user clicked on frame update checkox
		mView.registerFramesAutoUpdateObserver(
		new Observer<Boolean>()
		{
			public void update(Observable o, Boolean arg)
			{
				mFramesAutoUpdate = arg;
			}
		});
	
		//user clicked on hid DSC checkbox
		mView.registerHideDSCObserver(
		new Observer<Boolean>()
		{
			public void update(Observable o, Boolean arg)
			{	
				mHideDsc = arg;
				mView.setHideDsc(mHideDsc);
			}
		});
	
		//user clicked on hold all button
		mView.registerHoldAllObserver(
		new Observer<Object>()
		{
			public void update(Observable o, Object arg)
			{
				holdAll();
			}
		});
	
		//user clicked on release all button
		mView.registerReleaseAllObserver(
		new Observer<Object>()
		{
			public void update(Observable o, Object arg)
			{
				releaseAll();
			}
		});
	
		//user clicked on hold new frames button
		mView.registerHoldNewObserver(
		new Observer<Boolean>()
		{
			public void update(Observable o, Boolean arg)
			{
				mHoldNewFrames = arg;
			}
		});
	
		//user droped directory on files tree
		mView.registerLoadDirectoryObserver(
		new Observer<String>()
		{
			public void update(Observable o, String arg)
			{
				onLoadDirectory(arg);
			}
		});
	
		//user drop frames in files tree
		mView.registerLoadFramesObserver(
		new Observer<File[]>()
		{
			public void update(Observable o, File[] arg)
			{
				onLoadFrames(arg);
			}
		});
	
		//user selects hold frames from frames browser pop-up
		mView.registerPopHoldObserver(
		new Observer<List<Integer>>()
		{
			public void update(Observable<List<Integer>> o, List<Integer> arg)
			{
				for (int id : arg)
					holdFrame(id);
			}
		});
	
		//user selects release frames from frames browser pop-up
		mView.registerPopReleaseObserver(
		new Observer<List<Integer>>()
		{
			public void update(Observable<List<Integer>> o, List<Integer> arg)
			{
				for (int id : arg)
					releaseFrame(id);
			}
		});
	
		//user selects delete frames from frames browser pop-up
		mView.registerPopDeleteObserver(
		new Observer<List<Integer>>()
		{
			public void update(Observable<List<Integer>> o, List<Integer> arg)
			{
				for (int id : arg)
					deleteFrame(id);
			}
		});
	
		//user selects export frames from frames browser pop-up
		mView.registerPopExportObserver(
		new Observer<List<Integer>>()
		{
			public void update(Observable<List<Integer>> o, List<Integer> arg)
			{
				onExportFrames(arg);
			}
		});
	
		//user selects save frames from frames browser pop-up
		mView.registerPopSaveObserver(
		new Observer<List<Integer>>()
		{
			public void update(Observable<List<Integer>> o, List<Integer> arg)
			{
				onSaveFrames(arg);
			}
		});
	
		//user selects add frames from files browser pop-up
		mView.registerPopAddObserver(
		new Observer<File[]>()
		{
			public void update(Observable<File[]> o, File[] arg)
			{
				onLoadFrames(arg);
			}
		});
	
		//user selects convert frames from files browser pop-up
		mView.registerPopConvertObserver(
		new Observer<File[]>()
		{
			public void update(Observable<File[]> o, File[] arg)
			{
				onConvertFiles(arg);
			}
		});
	
		//user selects add files to dummy device
		mView.registerPopAddToDummyObserver(
		new AddToDeviceObserver()
		{
			public void addToDevice(String deviceName, File[] files)
			{
				onAddToDummy(deviceName, files);
			}
		});
	
		//user selects add files to filedevice
		mView.registerPopAddToFileDeviceObserver(
		new AddToDeviceObserver()
		{
			public void addToDevice(String deviceName, File[] files)
			{
				onAddToFileDevice(deviceName, files);
			}
		});
	
		//user clicked on picture
		mView.registerPicturePopup(
		new Observer<Integer>()
		{
			public void update(Observable o, Integer arg)
			{
				onPicturePopup(arg);
			}
		});
	
		//user double clicked on file
		mView.registerFilesDoubleClickObserver(
		new Observer<Object>()
		{
			public void update(Observable o, Object arg)
			{
				// A preview is shown only if a frame has been selected and a window of the
				// matching size is ready.
				if (mLastSelectedFrameID != 0 && preparePreviewWindow(mLastSelectedFrameID) == 0)
				{
					PreviewWndHelper.showMpxFrame(mPreviewID, mLastSelectedFrameID);
				}
			}
		});
	
		//user double clicked on frame
		mView.registerFramesDoubleClickObserver(
		new Observer<Object>()
		{
			public void update(Observable o, Object arg)
			{
				if (mLastSelectedFrameID != 0 && preparePreviewWindow(mLastSelectedFrameID) == 0)
				{
					PreviewWndHelper.showMpxFrame(mPreviewID, mLastSelectedFrameID);
				}
			}
		});
	}

	//***************************************** SETTINGS *****************************************

	//initializes plugin with pixelman functions interface
	@Override
	public void init(PixelmanFuncsInterface pixelmanFuncs)
	{
		super.init(pixelmanFuncs);
	}

	//opens view and initializes members which depends on view
	@Override
	public void initializeView()
	{
		super.initializeView();
	}

	//load settings from ini file
	@Override
	public void loadSettings()
	{
		super.loadSettings();
		// The current field value serves as the default when the key is missing.
		mFramesAutoUpdate = mSettings.getBooleanValue(null, STG_FRAMES_AUTOUPDATE, mFramesAutoUpdate);
		mAttrAutoUpdate = mSettings.getBooleanValue(null, STG_ATTRIBS_AUTOUPDATE, mAttrAutoUpdate);
		mHoldNewFrames = mSettings.getBooleanValue(null, STG_HOLD_NEW_FRAMES, mHoldNewFrames);
		mHideDsc = mSettings.getBooleanValue(null, STG_HIDE_DSC, mHideDsc);
		mRangeType = mSettings.getIntegerValue(null, STG_RANGE_TYPE, mRangeType);
	}

	//save settings to ini file
	@Override
	public void saveSettings()
	{
		mSettings.putBooleanValue(null, STG_FRAMES_AUTOUPDATE, mFramesAutoUpdate);
		mSettings.putBooleanValue(null, STG_ATTRIBS_AUTOUPDATE, mAttrAutoUpdate);
		mSettings.putBooleanValue(null, STG_HOLD_NEW_FRAMES, mHoldNewFrames);
		mSettings.putBooleanValue(null, STG_HIDE_DSC, mHideDsc);
		mSettings.putIntegerValue(null, STG_RANGE_TYPE, mRangeType);
		// The fields are written before super.saveSettings.
		super.saveSettings();
	}
	
	//*****************************************  INHERITED FUNCTIONS  *****************************************

	//short name of plugin, also used for the preview config file name
	protected String getPluginShortName()
	{
		return "jframebrowser";
	}

	protected String getPluginLongName()
	{
		return "Java Frame Browser";
	}

	//called after view is made visible/invisible
	protected void viewVisibleChanged(boolean visible)
	{
	}

	interface AddFilesFinishInterface
	{
		void finished();
	}
}
