package cz.renvelin.pixelman.jpreview;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.PluginFuncInterface;
import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.jplugininterface.structs.ExtParamInfo;
import cz.renvelin.pixelman.shared.buffersutils.AbstractParameter;
import cz.renvelin.pixelman.shared.buffersutils.BOOL;
import cz.renvelin.pixelman.shared.buffersutils.I32;
import cz.renvelin.pixelman.shared.buffersutils.Parameters;
import cz.renvelin.pixelman.shared.buffersutils.STRING;
import cz.renvelin.pixelman.shared.buffersutils.U32;
import cz.renvelin.pixelman.shared.gui.Observable;
import cz.renvelin.pixelman.shared.gui.Observer;

import java.util.HashMap;

/**
 * Central class for this plugin. Provides basic API for Pixelman scripts; implements callbacks and handles
 * them properly.
 * 
 */
public class JPreviewAPI {
	/**
	 * Collection mapping preview ID and controller class. Allows multiple previews to exist at the same time.
	 */
	private static HashMap<Integer, PreviewController> mPreviews = new HashMap<Integer, PreviewController>();

	/**
	 * Preview ID counter. Used and increased when new preview is created.
	 */
	private static int mLastPreviewID = -1;

	/**
	 * Pixelman functions helper.
	 */
	private static PixelmanFuncsInterface mFuncs = null;

	/**
	 * Saves reference to Pixelman functions helper and does first registrations of plugin's functions by calling {@link #registerFunctions() registerFunctions()} callback method.
	 * 
	 * @param funcsInterface
	 *            Pixelman functions helper.
	 */
	public static void initialize(PixelmanFuncsInterface funcsInterface) {
		// mFuncs must be set before registerFunctions runs, because registration and every handler
		// go through it.
		mFuncs = funcsInterface;
		registerFunctions();
	}

	/**
	 * Creates preview window attached to specific device.<br>
	 * Shouldn't be called before {@link #mFuncs} is properly initialized by calling {@link #initialize(PixelmanFuncsInterface) initialize} method.
	 * 
	 * @param devID
	 *            Device ID.
	 * @param settingsFileName
	 *            For options see {@link cz.renvelin.pixelman.jpreview.PreviewController#initialize(PixelmanFuncsInterface, int, String) PreviewController.initialize} method.
	 * @return ID of created preview.
	 */
	public static int createPreview(int devID, String settingsFileName) {
		PreviewController prevwController = new PreviewController();
		// The controller is fully initialized before an ID is taken, so a failing initialize
		// leaves neither a consumed ID nor a map entry behind.
		prevwController.initialize(mFuncs, devID, settingsFileName);

		mLastPreviewID++;
		// IDs start at 0 because the counter begins at -1 and is incremented before use; IDs are
		// never reused, so an ID freed by closePreview stays invalid for good.
		mPreviews.put(mLastPreviewID, prevwController);

		return mLastPreviewID;
	}

	/**
	 * Creates preview window of custom size.<br>
	 * Shouldn't be called before {@link #mFuncs} is properly initialized by calling {@link #initialize(PixelmanFuncsInterface) initialize} method.
	 * 
	 * @param width
	 *            Width of preview image.
	 * @param height
	 *            Height of preview image.
	 * @param settingsFileName
	 *            For options see {@link cz.renvelin.pixelman.jpreview.PreviewController#initialize(PixelmanFuncsInterface, int, int, String) PreviewController.initialize} method.
	 * @return ID of created preview.
	 */
	public static int createPreview(int width, int height, String settingsFileName) {
		PreviewController prevwController = new PreviewController();
		prevwController.initialize(mFuncs, width, height, settingsFileName);

		mLastPreviewID++;
		mPreviews.put(mLastPreviewID, prevwController);

		return mLastPreviewID;
	}

	/**
	 * Properly exits specified preview and removes it from preview collection.
	 * 
	 * @param previewID
	 *            ID of the preview to be closed.
	 * @return 0 if successful, -1 otherwise.
	 */
	public static int closePreview(int previewID) {
		// An unknown ID, including one already closed, yields -1 instead of an exception, so
		// destroying a preview twice from a script is harmless.
		PreviewController prevCtrl = mPreviews.get(previewID);
		if (prevCtrl == null) {
			return -1;
		}

		// exit() runs before the entry is removed, so while the controller shuts down the preview
		// still counts as existing to other calls.
		prevCtrl.showPreview(false);
		prevCtrl.exit();
		mPreviews.remove(previewID);

		return 0;
	}

	/**
	 * Shows or hides specified preview.
	 * 
	 * @param previewID
	 *            ID of the preview to be shown or hidden.
	 * @param show
	 *            Windows visibilty. TRUE for show, FALSE for hide.
	 * @return 0 if successful, -1 otherwise.
	 */
	public static int showPreview(int previewID, boolean show) {
		PreviewController prevCtrl = mPreviews.get(previewID);
		if (prevCtrl == null) {
			return -1;
		}

		prevCtrl.showPreview(show);

		return 0;
	}

	/**
	 * Sets window title for specified preview.
	 * 
	 * @param previewID
	 *            ID of the preview to set the title.
	 * @param title
	 *            Title of preview.
	 * @return 0 if successful, -1 otherwise.
	 */
	public static int setPreviewTitle(int previewID, String title) {
		PreviewController prevCtrl = mPreviews.get(previewID);
		if (prevCtrl == null) {
			return -1;
		}

		prevCtrl.setViewTitle(title);

		return 0;
	}

	/**
	 * Shows specified frame in preview.
	 * 
	 * @param previewID
	 *            ID of the preview where the frame will be displayed.
	 * @param frameID
	 *            ID of the frame to be displayed.
	 * @return -1 if the preview doesn't exist, otherwise the result of displaying the frame.
	 */
	public static int showMpxFrame(int previewID, int frameID) {
		PreviewController prevCtrl = mPreviews.get(previewID);
		if (prevCtrl == null) {
			return -1;
		}

		return prevCtrl.showFrameInPreview(frameID);

	}

	/**
	 * Checks if the specified preview is now visible.
	 * 
	 * @param previewID
	 *            ID of the preview to be checked.
	 * @return TRUE if preview is visible, FALSE otherwise.
	 */
	public static boolean isPreviewVisible(int previewID) {
		PreviewController prevCtrl = mPreviews.get(previewID);
		if (prevCtrl == null) {
			return false;
		}

		return prevCtrl.isPreviewWndVisible();
	}

	/**
	 * Checks if specified preview exists.
	 * 
	 * @param previewID
	 *            ID of the preview to be checked.
	 * @return TRUE if preview exists, FALSE otherwise.
	 */
	public static boolean previewExists(int previewID) {
		PreviewController prevCtrl = mPreviews.get(previewID);
		return (prevCtrl != null);
	}

	/**
	 * Registers functions for this plugin under the jpreview category.
	 */
	private static void registerFunctions() {
		ExtFunctionInfo funcInfo;

		// parameter types: 0 = BOOL, 6 = I32, 7 = U32, 12 = STRING

		// PrevWndCreate
		funcInfo = new ExtFunctionInfo(new CreateHandler(), 4, 1,
				new ExtParamInfo[] { // in
						new ExtParamInfo(7, 1, "Width of image"),
						new ExtParamInfo(7, 1, "Height of image"),
						new ExtParamInfo(0, 1,
								"Destroy window on close (TRUE) or hide (FALSE)"),
						new ExtParamInfo(12, 1,
								"Path to ini filename for initialization"),
				},
				new ExtParamInfo[] { // out
						new ExtParamInfo(7, 1, "ID of created Preview window")
				}, "jpreview", "PrevWndCreate", "Creates preview window of specified size", 0L, 0L, 0L);
		// Each function is registered under the jpreview category with the name scripts use to
		// call it.
		mFuncs.addFuncItem(funcInfo);

		// PrevWndCreateDevID
		funcInfo = new ExtFunctionInfo(new CreateDevIDHandler(), 3, 1,
				new ExtParamInfo[] { // in
						new ExtParamInfo(6, 1, "Device ID"),
						new ExtParamInfo(0, 1,
								"Destroy window on close (TRUE) or hide (FALSE)"),
						new ExtParamInfo(12, 1,
								"Path to ini filename for initialization"),
				},
				new ExtParamInfo[] { // out
						new ExtParamInfo(7, 1, "ID of created Preview window")
				}, "jpreview", "PrevWndCreateDevID", "Creates preview window bound to specific device", 0L, 0L, 0L);
		mFuncs.addFuncItem(funcInfo);

		// PrevWndDestroy
		funcInfo = new ExtFunctionInfo(new DestroyHandler(), 1, 0,
				new ExtParamInfo[] { // in
						new ExtParamInfo(7, 1, "ID of existing preview window"),
				}, null, "jpreview", "PrevWndDestroy", "Destroys preview window", 0L, 0L, 0L);
		mFuncs.addFuncItem(funcInfo);

		// PrevWndShowMpxFrame
		funcInfo = new ExtFunctionInfo(new ShowMpxFrameHandler(), 2, 0,
				new ExtParamInfo[] { // in
						new ExtParamInfo(7, 1, "ID of existing preview window"),
						new ExtParamInfo(7, 1, "ID of existing frame"),
				}, null, "jpreview", "PrevWndShowMpxFrame", "Displays frame in preview", 0L, 0L, 0L);
		mFuncs.addFuncItem(funcInfo);

		// PrevWndSetTitle
		funcInfo = new ExtFunctionInfo(new SetTitleHandler(), 2, 0,
				new ExtParamInfo[] { // in
						new ExtParamInfo(7, 1, "ID of existing preview window"),
						new ExtParamInfo(12, 1,
								"Title of specified preview window"),
				}, null, "jpreview", "PrevWndSetTitle", "Sets window title", 0L, 0L, 0L);
		mFuncs.addFuncItem(funcInfo);

		// PrevWndShow
		funcInfo = new ExtFunctionInfo(new ShowPreviewHandler(), 2, 0,
				new ExtParamInfo[] { // in
						new ExtParamInfo(7, 1, "ID of existing preview window"),
						new ExtParamInfo(0, 1, "visibility"),
				}, null, "jpreview", "PrevWndShow", "Shows or hide specified preview window", 0L, 0L, 0L);
		mFuncs.addFuncItem(funcInfo);

		// PrevWndIsVisible
		funcInfo = new ExtFunctionInfo(new IsVisibleHandler(), 1, 1,
				new ExtParamInfo[] { // in
						new ExtParamInfo(7, 1, "ID of existing preview window"),
				}, new ExtParamInfo[] { // out
						new ExtParamInfo(0, 1, "TRUE if window is now visible")
				}, "jpreview", "PrevWndIsVisible", "Checks if specified window is now visible", 0L, 0L, 0L);
		mFuncs.addFuncItem(funcInfo);

		// PrevWndExists
		funcInfo = new ExtFunctionInfo(new ExistsHandler(), 1, 1,
				new ExtParamInfo[] { // in
						new ExtParamInfo(7, 1, "ID of existing preview window"),
				}, new ExtParamInfo[] { // out
						new ExtParamInfo(0, 1, "TRUE if window exists")
				}, "jpreview", "PrevWndExists", "Checks if specified window exists", 0L, 0L, 0L);
		mFuncs.addFuncItem(funcInfo);
	}

	/**
	 * Observer for preview creation. Observes OnCloseView method of specified preview controller and if it's fired, calls {@link #closePreview(int) closePreview()}
	 * 
	 */
	static class OnClosePreviewObserver implements Observer<Integer> {
		/**
		 * The ID is stored at construction so the observer can close its own preview however the
		 * event's argument is set.
		 */
		private int mPreviewID;

		public OnClosePreviewObserver(int previewID) {
			mPreviewID = previewID;
		}

		public void update(Observable o, Integer arg) {
			// close preview when onCloseView callback is called
			closePreview(mPreviewID);
		}
	}

	/**
	 * User function implementation - create preview.
	 * 
	 */
	static class CreateHandler implements PluginFuncInterface {

		public int pluginFunc(long userData, // user data
				long in, // input params
				long out) { // output param
			// The parameter types must match the order and types registered for PrevWndCreate:
			// U32, U32, BOOL, STRING. A mismatch reads the input buffer wrongly.
			Parameters param = new Parameters(in, mFuncs, new AbstractParameter[] { new U32(), new U32(), new BOOL(),
					new STRING() });
			AbstractParameter[] params = param.getParams();

			// The U32 values are cast to int; a width or height above Integer.MAX_VALUE would wrap
			// to a negative number.
			int previewID = JPreviewAPI.createPreview((int) params[0].getU32(), (int) params[1].getU32(),
					params[3].getSTRING());

			// Only when the script asks for destroy-on-close is an observer attached; otherwise
			// closing the window leaves the controller in the map, so the preview can be shown
			// again by ID.
			if (params[2].getBOOL()) {
				// destroy preview when its window is closed
				PreviewController prevCtrl = mPreviews.get(previewID);
				if (prevCtrl != null) {
					prevCtrl.registerOnCloseViewObserver(new OnClosePreviewObserver(previewID));
				}
			}

			// return value
			Parameters paramOut = new Parameters(new AbstractParameter[] { new U32(Long.valueOf(previewID)) });
			paramOut.setDataToPointer(mFuncs, out);

			// The create handlers always return 0, since createPreview has no failure code; errors
			// show only through the returned ID.
			return 0;
		}

	}

	/**
	 * User function implementation - create preview attached to specific device.
	 * 
	 */
	static class CreateDevIDHandler implements PluginFuncInterface {

		public int pluginFunc(long userData, // user data
				long in, // input params
				long out) { // output param
			// The order and types must match the registration for PrevWndCreateDevID: I32, BOOL,
			// STRING. The device ID is signed, unlike the window size.
			Parameters param = new Parameters(in, mFuncs, new AbstractParameter[] { new I32(), new BOOL(),
					new STRING() });
			AbstractParameter[] params = param.getParams();

			// The BOOL at index 1 is skipped here and checked below; the settings file is at index
			// 2.
			int previewID = JPreviewAPI.createPreview(params[0].getI32(), params[2].getSTRING());

			if (params[1].getBOOL()) {
				// destroy preview when its window is closed
				PreviewController prevCtrl = mPreviews.get(previewID);
				if (prevCtrl != null) {
					prevCtrl.registerOnCloseViewObserver(new OnClosePreviewObserver(previewID));
				}
			}

			// return value
			Parameters paramOut = new Parameters(new AbstractParameter[] { new U32(Long.valueOf(previewID)) });
			paramOut.setDataToPointer(mFuncs, out);

			return 0;
		}

	}

	/**
	 * User function implementation - destroy preview.
	 * 
	 */
	static class DestroyHandler implements PluginFuncInterface {

		public int pluginFunc(long userData, // user data
				long in, // input params
				long out) { // output param
			Parameters param = new Parameters(in, mFuncs, new AbstractParameter[] { new U32() });

			// The result of closePreview is passed straight back as the function's return code, so
			// 0 means success and -1 means an unknown ID.
			return JPreviewAPI.closePreview((int) param.getParams()[0].getU32());
		}

	}

	/**
	 * User function implementation - show frame in specified preview.
	 * 
	 */
	static class ShowMpxFrameHandler implements PluginFuncInterface {

		public int pluginFunc(long userData, // user data
				long in, // input params
				long out) { // output param
			Parameters param = new Parameters(in, mFuncs, new AbstractParameter[] { new U32(), new U32() });
			AbstractParameter[] params = param.getParams();

			// Unlike the other handlers, this one passes on the controller's own result when the
			// preview exists, so codes other than 0 and -1 can reach the script.
			return JPreviewAPI.showMpxFrame((int) params[0].getU32(), (int) params[1].getU32());
		}

	}

	/**
	 * User function implementation - set title of specified preview.
	 * 
	 */
	static class SetTitleHandler implements PluginFuncInterface {

		public int pluginFunc(long userData, // user data
				long in, // input params
				long out) { // output param
			Parameters param = new Parameters(in, mFuncs, new AbstractParameter[] { new U32(),
					new STRING() });
			AbstractParameter[] params = param.getParams();

			return JPreviewAPI.setPreviewTitle((int) params[0].getU32(), params[1].getSTRING());
		}

	}

	/**
	 * User function implementation - show or hide specified preview.
	 * 
	 */
	static class ShowPreviewHandler implements PluginFuncInterface {

		public int pluginFunc(long userData, // user data
				long in, // input params
				long out) { // output param
			Parameters param = new Parameters(in, mFuncs, new AbstractParameter[] { new U32(), new BOOL() });
			AbstractParameter[] params = param.getParams();

			return JPreviewAPI.showPreview((int) params[0].getU32(), params[1].getBOOL());
		}

	}

	/**
	 * User function implementation - check if specified window is now visible.
	 * 
	 */
	static class IsVisibleHandler implements PluginFuncInterface {

		public int pluginFunc(long userData, // user data
				long in, // input params
				long out) { // output param
			Parameters paramIn = new Parameters(in, mFuncs, new AbstractParameter[] { new U32() });
			// A missing preview reads as not visible, so a script can't tell a hidden preview from
			// a destroyed one without PrevWndExists.
			boolean result = JPreviewAPI.isPreviewVisible((int) paramIn.getParams()[0].getU32());

			// The result goes out through the out pointer; the return code stays 0 even for an
			// unknown ID.
			Parameters paramOut = new Parameters(new AbstractParameter[] { new BOOL(result) });
			paramOut.setDataToPointer(mFuncs, out);

			return 0;
		}

	}

	/**
	 * User function implementation - checks if specified preview exists.
	 * 
	 */
	static class ExistsHandler implements PluginFuncInterface {

		public int pluginFunc(long userData, // user data
				long in, // input params
				long out) { // output param
			Parameters paramIn = new Parameters(in, mFuncs, new AbstractParameter[] { new U32() });
			boolean result = JPreviewAPI.previewExists((int) paramIn.getParams()[0].getU32());

			Parameters paramOut = new Parameters(new AbstractParameter[] { new BOOL(result) });
			paramOut.setDataToPointer(mFuncs, out);

			return 0;
		}

	}

}
