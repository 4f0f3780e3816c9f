/*
 * Declares the Java view of the host's function table: raw memory copies by address, list getters,
 * and operations on menu items, function items, callback events, filter chains and instances,
 * frames, subframes, frame attributes and devices, followed by the string and integer constants
 * those operations use. Nearly every operation returns an int. Any other result comes back through
 * caller-supplied holders: one-element arrays (the getCfgsPath comment puts the string in
 * path[0]), Ref types such as ByteBufferRef, or structure objects passed as parameters. IDs handed
 * back by create and add methods are what the matching remove, get and set methods take, so a
 * caller keeps them between calls.
 */
package cz.renvelin.jplugininterface;

import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;
import cz.renvelin.jplugininterface.callbacks.MenuFuncInterface;
import cz.renvelin.jplugininterface.structs.ByteBufferRef;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.jplugininterface.structs.ExtCBEventInfo;
import cz.renvelin.jplugininterface.structs.ExtFilterChainInfo;
import cz.renvelin.jplugininterface.structs.ExtFrameAttrib;
import cz.renvelin.jplugininterface.structs.ExtFrameAttribInfo;
import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.jplugininterface.structs.FilterInstItem;
import cz.renvelin.jplugininterface.structs.HwInfoItem;
import cz.renvelin.jplugininterface.structs.IntArrayRef;
import cz.renvelin.jplugininterface.structs.ItemInfo;
import cz.renvelin.jplugininterface.structs.MenuItem;
import cz.renvelin.jplugininterface.structs.Mpx3AcqParameters;
import cz.renvelin.jplugininterface.structs.StringArrayRef;

import java.nio.Buffer;
import java.util.List;

public interface PixelmanFuncsInterface
{
	/**
	 * The address is a Java long, wide enough for a full 64-bit pointer such as the value
	 * getPixelmanFuncsPointer returns. bufferSize is an int, so one call cannot describe more than
	 * Integer.MAX_VALUE.
	 */
	public void getBufferAtAddress(Buffer buffer, int bufferSize, long bufferAddressInt);
	public void setBufferAtAddress(Buffer buffer, int bufferSize, long bufferAddressInt);

	/**
	 * Of the list getters, only getFilterInstsList and getFrameAttribsList take an argument,
	 * narrowing by chain ID and by frame ID; the rest take none.
	 */
	public List<MenuItem> getMenuItemsList();
	public List<ExtFunctionInfo> getRegFuncsList();
	public List<ExtCBEventInfo> getRegCBEventsList();
	public List<ExtFilterChainInfo> getFilterChainsList();
	public List<FilterInstItem> getFilterInstsList(int chainID);
	public List<Integer> getFrameIDsList();
	public List<ExtFrameAttrib> getFrameAttribsList(int frameID);
	public List<Integer> mpxCtrlGetMpxsList();
	
	/**
	 * A menu item can be invoked three ways: by int ID through callMenuItemInUIThread, by
	 * callbackID string through callMenuItemByName, or by long ID through callMenuItemByID.
	 */
	public int callMenuItemInUIThread(int menuItemID);
	
	// return integervalue representing address pointer to PixelmanFuncs struct
	public long getPixelmanFuncsPointer();
	
	/**
	 * The getter returns only an int and takes the structure as a parameter, so any acquisition
	 * parameters it reports must come back through that Mpx3AcqParameters object.
	 */
	public int setMpx3AcqPars(int devID, Mpx3AcqParameters pars);
	public int getMpx3AcqPars(int devID, Mpx3AcqParameters pars);
	
	// returns length of cfgs path string written to path[0]
	public int getCfgsPath(String[] path);
	
	public int logMsg(String msg, String logPath, long flags);
	
	public int logShowWindow(boolean visible);
	public int managedItemsShowWindow(boolean visible);
	
	public int addPlugin(String path);
	
	/**
	 * addMpxMenuItem differs from addMenuItem only by its leading devID. Both take long[] ID, the
	 * one parameter through which a new item's ID can reach the caller; removeMenuItem then takes
	 * that ID as a plain long.
	 */
	public int addMenuItem(String menuTitle, String menuPath, String callbackID, MenuFuncInterface menuProc, long flags, long[] ID, long data);
	public int addMpxMenuItem(int devID, String menuTitle, String menuPath, String callbackID, MenuFuncInterface menuProc, long flags, long[] ID, long data);
	public int removeMenuItem(long ID);
	/**
	 * The path comes back in a String[] because a plain String parameter cannot carry a value out:
	 * Java passes the reference by value and strings are immutable.
	 */
	public int getMpxMenuPath(int devID, String[] path);
	public int callMenuItemByName(String callbackID);
	public int callMenuItemByID(long menuItemID);
	
	/**
	 * removeFuncItem, getFuncItem and callFuncItem identify a function item only by the pair
	 * (callbackID, ownerName), whereas getFuncItemID selects one by a long userData.
	 */
	public int addFuncItem(ExtFunctionInfo fi);
	public int removeFuncItem(String callbackID, String ownerName);
	public int getFuncItemID(long userData, ExtFunctionInfo fi);
	public int getFuncItem(String callbackID, String ownerName, ExtFunctionInfo fi);
	/**
	 * inpars and pouts are java.nio Buffers with no separate length arguments, unlike setFilterPar
	 * or setFrameData, which pass a length beside the buffer.
	 */
	public int callFuncItem(String callbackID, String ownerName, Buffer inpars, Buffer pouts);
	
	/**
	 * addCBEvent writes to a long[] userData, and setCBEvent takes a long userData plus flags;
	 * removeCBEvent instead names the event by callbackID and ownerName.
	 */
	public int addCBEvent(ExtCBEventInfo cbei, long[] userData);	
	public int removeCBEvent(String callbackID, String ownerName);
	public int setCBEvent(long userData, long flags);
	/**
	 * registerCallback and unregisterCallback take the same four arguments. The MPXMGR_CB_* and
	 * MPXCTRL_CB_* strings below, grouped under MPXMGR_NAME and MPXCTRL_NAME, have the shape of
	 * the callbackID and ownerName parameters.
	 */
	public int registerCallback(String callbackID, String ownerName, CallbackFuncInterface callbackProc, long userData);
	public int unregisterCallback(String callbackID, String ownerName, CallbackFuncInterface callbackProc, long userData);
	
	/**
	 * A template is added as a whole ExtFrameAttribInfo but removed only by its userName string.
	 */
	public int addFrameAttribTempl(ExtFrameAttribInfo fai);
	public int removeFrameAttribTempl(String userName);
	
	/**
	 * The new chain's ID comes back in long[] chainID, and the other chain methods take that ID as
	 * a plain long. addToFilterChain places a filterID at filterPos, while removeFromFilterChain
	 * takes only a position, so on removal a chain entry is named by its position, not by filter
	 * ID.
	 */
	public int createFilterChain(String chainName, String ownerName, long[] chainID);
	public int removeFilterChain(long chainID);
	public int addToFilterChain(long chainID, long filterID, long filterPos);
	public int removeFromFilterChain(long chainID, long filterPos);
	/**
	 * Takes an input frame ID and hands the output frame's ID back through int[] outFrameID.
	 */
	public int getFilteredFrame(long chainID, int inpFrameID, int[] outFrameID);
	public int getFilterChainInfo(long chainID, ExtFilterChainInfo fci);
	public int saveFilterChainsToFile(String filename);
	
	/**
	 * createFilterInst returns the instance ID through long[] pInstID. deleteFilterInst,
	 * setFilterPar and getFilterPar take it as a long, and address parameters by integer parIndex.
	 * setFilterPar passes dataLen beside its Buffer, while getFilterPar has an int[]
	 * dataLenRequired holder.
	 */
	public int createFilterInst(long filterID, String userName, long[] pInstID);
	public int deleteFilterInst(long instID);
	public int setFilterPar(long instID, int parIndex, Buffer data, int dataLen);
	public int getFilterPar(long instID, int parIndex, ItemInfo ii, int[] dataLenRequired);
	
	/**
	 * createFrame, loadFrame and duplicateFrame return new frame IDs through int[] holders; the
	 * other frame methods take frameID as a plain int. Frame dimensions here and in
	 * getFrameSize/setFrameSize are longs.
	 */
	public int createFrame(int[] frameID, long x, long y, int frameType, String creatorPath);	
	public int getFrameCount(String tokens, int[] totalFramesCount);
	public int loadFrame(int[] frameID, String fileName, int frameType);
	public int saveFrame(int frameID, String fileName, long flags);
	public int duplicateFrame(int frameID, int[] newFrameID);
	public int openFrame(int frameID, long[] dataBuffSize);
	public int closeFrame(int frameID, long[] buffer);
	public int lockFrame(int frameID, long flags);
	public int unlockFrame(int frameID);
	public int getFrameType(int frameID, int[] frameType);
	public int setFrameType(int frameID, int newFrameType);
	public int getFrameSize(int frameID, long[] sizeX, long[] sizeY);
	public int setFrameSize(int frameID, long newSizeX, long newSizeY);
	public int setFrameData(int frameID, Buffer data, long dataSize);
	/**
	 * getFrameData takes a frameType argument of its own, apart from the stored type that
	 * getFrameType reports; the size comes back through long[] dataSize.
	 */
	public int getFrameData(int frameID, Buffer data, long[] dataSize, int frameType);
	/**
	 * The buffer comes back through a ByteBufferRef holder and its length through long[] bufLen,
	 * because a plain Buffer parameter could not be replaced by the callee.
	 */
	public int getLockedFrameBuff(int frameID, ByteBufferRef buffRef, long[] bufLen, long flags);
	public int loadFrameData(int frameID, String fileName, long flags);
	public int setFrameName(int frameID, String frameName);
	/**
	 * The name, creator, log-path and file-name getters all return through String[] holders, while
	 * their setters take plain Strings.
	 */
	public int getFrameName(int frameID, String[] frameName);
	public int setFrameCreatorName(int frameID, String creatorName);
	public int getFrameCreatorName(int frameID, String[] creatorName);
	public int setFrameLogPath(int frameID, String logPath);
	public int getFrameLogPath(int frameID, String[] logPath);
	public int getFrameFileName(int frameID, String[] fileName);
	
	/**
	 * addFrameAttrib takes a String value together with a byte[] and an explicit dataLen and type.
	 * setFrameAttrib instead takes a Buffer and length, and getFrameAttrib reports the length and
	 * type through long[] len and int[] attribType.
	 */
	public int addFrameAttrib(int frameID, String name, String value, int type, byte[] data, long dataLen);
	public int setFrameAttrib(int frameID, String name, Buffer buffer, long len);
	public int getFrameAttrib(int frameID, String name, Buffer buffer, long[] len, int[] attribType);
	public int removeAttrib(int frameID, String name);
	public int removeAllAttribs(int frameID);
	
	/**
	 * Subframes are addressed by the pair (frameID, subFrameID). createSubframe returns the new
	 * subFrameID, and getSubframeCount the count, through int[] holders.
	 */
	public int createSubframe(int frameID, int[] subFrameID, long x, long y, int frameType);
	public int getSubframeCount(int frameID, int[] subframeCount);
	public int getSubframeType(int frameID, int subFrameID, int[] frameType);
	public int setSubframeType(int frameID, int subFrameID, int frameType);
	public int getSubframeSize(int frameID, int subFrameID, long[] sizeX, long[] sizeY);
	public int setSubframeSize(int frameID, int subFrameID, long sizeX, long sizeY);
	
	public int setSubframeData(int frameID, int subFrameID, Buffer data, long dataSize);
	/**
	 * Mirrors getFrameData with a subframe ID added; getLockedSubframeBuff likewise mirrors
	 * getLockedFrameBuff, including the ByteBufferRef holder and long[] size.
	 */
	public int getSubframeData(int frameID, int subFrameID, Buffer data, long[] dataSize, int dataType);
	public int getLockedSubframeBuff(int frameID, int subFrameID, ByteBufferRef buffer, long[] bufferSize, long lockFlags);
	public int setSubframeName(int frameID, int subFrameID, String subFrameName);
	public int getSubframeName(int frameID, int subFrameID, String[] subFrameName);
	/**
	 * frameServiceCode is a long; the int SRVFRAME_* constants below widen to long unchanged when
	 * passed.
	 */
	public int getServiceFrame(int frameID, long frameServiceCode, int[] serviceFrameID);

	public int mpxCtrlFindNewMpxs();
	public int mpxCtrlReconnectMpx(int devID);
	public int mpxCtrlGetHwInfoCount(int devID, int[] infoCount);
	public int mpxCtrlGetHwInfoItem(int devID, int infoIndex, HwInfoItem hwInfoItem, int[] hwInfoItemDataSizeReq);
	public int mpxCtrlSetHwInfoItem(int devID, int infoItemIndex, Buffer infoItemData, int infoItemDataSize);
	public int mpxCtrlSetCustomName(int devID, String custName);
	public int mpxCtrlGetCustomName(int devID, String[] custName);
	/**
	 * The lock state comes back through boolean[] locked under a long ownerID, and
	 * mpxCtrlGetLockOwnerID reports the holder through long[] ownerID; mpxCtrlReleaseDevice takes
	 * no owner argument.
	 */
	public int mpxCtrlTryLockDevice(int devID, boolean[] locked, long ownerID);
	public int mpxCtrlReleaseDevice(int devID);
	public int mpxCtrlGetLockOwnerID(int devID, long[] ownerID);
	public int mpxCtrlReviveMpxDevice(int devID);
	public int mpxCtrlSaveMpxCfg(int devID, String cfgPath);
	public int mpxCtrlLoadMpxCfg(int devID, String cfgPath);
	public int mpxCtrlSaveMpxCfgAsDefault(int devID);
	public int mpxCtrlSetDevSpecAcqPars(int devID, Buffer acqParsBuff, long acqParsBuffLen);
	public int mpxCtrlGetDevSpecAcqPars(int devID, Buffer acqParsBuff, long acqParsBuffLen);
	public int mpxCtrlSetPolarity(int devID, boolean isPositive);
	public int mpxCtrlGetPolarity(int devID, boolean[] isPositive);
	public int mpxCtrlSetAcqMode(int devID, int acqMode);
	public int mpxCtrlGetAcqMode(int devID, int[] acqMode);
	public int mpxCtrlSetHwTimer(int devID, int hwTimerMode);
	public int mpxCtrlGetHwTimer(int devID, int[] hwTimerMode);
	public int mpxCtrlSetDACsDefault(int devID);
	/**
	 * DAC values travel as Java short, a signed 16-bit type, so a value above 32767 appears
	 * negative in dacList.
	 */
	public int mpxCtrlSetDACs(int devID, short[] dacList, int chipNumber, int chipsCount);
	public int mpxCtrlGetDACs(int devID, short[] dacList, int chipIndex, int chipsCount);
	/**
	 * Analog readings come back as double[]; the single-DAC variant also takes a retries count.
	 */
	public int mpxCtrlGetSingleDACAnalog(int devID, double[] analogValue, int chipIndex, int dacNumber, int dacGroup, int retries);
	public int mpxCtrlGetDACsAnalog(int devID, double[] analogVal, int dacNumber, int chipsCount);
	public int mpxCtrlRefreshDACs(int devID);
	/**
	 * Names and indexes come back through StringArrayRef and IntArrayRef holders, whose contents
	 * the callee can replace whole, and the count through int[] dacsCount.
	 */
	public int mpxCtrlGetDACsNames(int devID, StringArrayRef dacsNames, IntArrayRef dacsIndexes, int[] dacsCount);
	public int mpxCtrlSetExtDAC(int devID, int intValue, double extDAC);
	public int mpxCtrlGetExtDAC(int devID, int[] intValue, double[] extDAC);
	
	/**
	 * PixcfgType is a plain int; the PIXCFG_* constants below are named values of that form.
	 */
	public int mpxCtrlSetPixelsCfg(int devID, Buffer cfgBuffer, int PixcfgType, int chipNumber);
	public int mpxCtrlGetPixelsCfg(int devID, Buffer cfgBuffer, int PixcfgType, int chipNumber);
	public int mpxCtrlResetPixelsCfg(int devID, int PixcfgType);
	public int mpxCtrlSetSuperMatrixPixCfg(int devID, Buffer superMatrixCfg, int chipNumber);
	public int mpxCtrlGetSuperMatrixPixCfg(int devID, Buffer pixCfgBuffPtr, int chipNumber);
	// combination of setSuperMatrix-mpxInst->setPixelConfig should ideally autorefresh, for performance gain it's however required to do refresh
	// after setting both
	// mask bits + threshold values (skipping setPixelConfig)
	//                       thresholds (after setSuperMatrix)
	//                       either + mode + gain (after setPixConfig)
	public int mpxCtrlRefreshPixelsCfg(int devID); // used for setSuperMatrix-mpxInst->setPixelConfig combination
	public int mpxCtrlSetSuppressMasked(int devID, boolean val);
	public int mpxCtrlGetSuppressMasked(int devID, boolean[] val);
	// combination of getSuperMatrix-mpxInst->getPixelConfig should ideally autorefresh, fro performance gain it's however required to do refresh 
	// after setting AutoConv to SM
	public int mpxCtrlSetAutoConvToSM(int devID, boolean val);
	public int mpxCtrlGetAutoConvToSM(int devID, boolean[] val);
	/**
	 * Both converters take a byte[] first and a Buffer with a long length second. Going by the
	 * parameter names, the byte array is the source in the To direction and the destination in the
	 * From direction.
	 */
	public int mpxCtrlConvToSuperMatrix(int devID, byte[] srcCfg, Buffer dstCfg, long dstCfgLen, int PixcfgType);
	public int mpxCtrlConvFromSuperMatrix(int devID, byte[] dstCfg, Buffer srcCfg, long srcCfgLen, int PixcfgType);
	public int mpxCtrlLoadPixelsCfg(int devID, String fileName, boolean applyImmediately);
	public int mpxCtrlSavePixelsCfg(int devID, String fileName, boolean convertToDefault);
	
	/**
	 * The ASCII variants add a matrixType and a flag for converting to or from the default matrix.
	 */
	public int mpxCtrlLoadPixelsCfgAscii(int devID, String fileName, int matrixType, boolean convertToDefaultMatrix);
	public int mpxCtrlSavePixelsCfgAscii(int devID, String fileName, int matrixType, boolean convertFromDefaultMatrix);

	public int mpxCtrlPerformFrameAcq(int devID, int chipIndex, double time, long recvTimeout, String outFrameName);
	public int mpxCtrlPerformIntegralAcq(int devID, int integralFlags, double time, long chipIndex, String outFrameName);
	/**
	 * Frame IDs come back as double[] outFrameIDs, and waitForCompletion selects whether the call
	 * waits.
	 */
	public int mpxCtrlPerformTestPulseAcq(int devID, int outFramesCount, double[] outFrameIDs, double tpHeight, long delayType, long[] recvTimeout, boolean waitForCompletion);
	public int mpxCtrlPerformDigitalTest(int devID, long[] dac0, int[] dac1, boolean dacStep, double dac2);
	
	public int mpxCtrlAbortOperation(int devID);
	public int mpxCtrlTrigger(int devID, int trigType);
	public int mpxCtrlCloseFrames(int devID);
	/**
	 * Java has no unsigned types: an int element holds any 16-bit value and a long element any
	 * unsigned 32-bit value, so neither getFrame16 nor getFrame32 output wraps negative.
	 */
	public int mpxCtrlGetFrame16(int devID, int[] buff, long frameID, long frameType);
	public int mpxCtrlGetFrame32(int devID, long[] buff, long frameID, long frameType);
	public int mpxCtrlGetFrameDouble(int devID, double[] buff, long frameID, long frameType);
	public int mpxCtrlSaveFrame(int devID, String fileName, int outFrameID, long outFrameType);
	public int mpxCtrlGetFrameAttrib(int devID, int outFrameID, String attribName, Buffer buffer, long[] size, int[] buffType);
	public int mpxCtrlGetFrameID(int devID, int all, int[] frameID);
	
	// Informational Functions
	
	public int mpxCtrlGetDevInfo(int devID, DevInfo devInfo);
	/**
	 * The getter fills width, height and bLinkSubFrames through one-element arrays, while the
	 * setter takes them as plain values; matrix and quadChipMapping are arrays in both.
	 */
	public int mpxCtrlGetMatrixLayout(int devID, int[] width, int[] height, int[] matrix, int[] quadChipMapping, boolean[] bLinkSubFrames);
	public int mpxCtrlSetMatrixLayout(int devID, int width, int height, int[] matrix, int[] quadChipMapping, boolean bLinkSubFrames);
	public int mpxCtrlGetChipID(int devID, int boardNum, String[] chipID);
	public int mpxCtrlAddChipAttrib(int devID, int boardNum, String attribName, String attribDescription, int attribType, Buffer abuff, long barrsize);
	public int mpxCtrlGetChipAttribData(int devID, int boardNum, String attribName, Buffer rbuff, long[] rarr, int[] rtype);
	public int mpxCtrlSetChipAttribData(int devID, int boardNum, String attribName, Buffer abuff, long barrsize);
	public int mpxCtrlRemoveChipAttrib(int devID, int boardNum, String attribName);
	/**
	 * mpxCtrlGetNextChipAttrib takes no boardNum, so the only value these signatures thread from
	 * the First call to the Next calls is the long[] itemID.
	 */
	public int mpxCtrlGetFirstChipAttrib(int devID, int boardNum, long[] itemID, String[] attribName, String[] attribDescription, int[] dataItemType, long[] dataItemSize);
	public int mpxCtrlGetNextChipAttrib(int devID, long[] itemID, String[] attribName, String[] attribDescription, int[] dataItemType, long[] dataItemSize);
	/**
	 * The session ID comes back through int[] servSessionID.
	 */
	public int serverConnect(String serverAddress, String serverUser, String serverPassword, int[] servSessionID);
	public int saveServerCredentials(String serverAddress, String user, String password);
	/**
	 * Returns only the address and user; unlike saveServerCredentials, it has no password
	 * parameter.
	 */
	public int getSavedServerCredentials(String[] serverAddress, String[] user);
	public int mpxCtrlGetMedipixInfo(int devID, int[] mpxType, int[] chipNumber, String[] chipNumber2, String[] chipID);
	public int mpxCtrlGetAcqInfo(int devID, int[] sizeX, int[] sizeY, int[] bpp, long[] time);
	public int mpxCtrlGetInfoMsg(int devID, int[] msgType, String[] msgText);
	
// Constants...
	
	public static final String JMPX_LOADER_NAME = "jmpxloader";
	/**
	 * These are exact string keys. Several contain spaces, such as "DACs set", so a comparison
	 * must match them character for character.
	 */
	public static final String MPXMGR_NAME = "mpxmgr";
	public static final String MPXMGR_CB_START = "Start";
	public static final String MPXMGR_CB_EXIT = "Exit";
	public static final String MPXMGR_CB_MENU_CHANGED = "MenuChanged";
	public static final String	MPXMGR_CB_FRAME_NEW = "FrameCreated";
	public static final String	MPXMGR_CB_FRAME_DEL = "FrameDelete";
	public static final String	MPXMGR_CB_FRAME_DCHNG = "FrameDataChanged";
	public static final String	MPXMGR_CB_FRAME_ACHNG = "FrameAttrChanged";
	public static final String	MPXCTRL_NAME = "mpxctrl";
	public static final String	MPXCTRL_CB_ACQPRESTART = "AcqPreStart";
	public static final String	MPXCTRL_CB_ACQSTART = "AcqStarted";
	public static final String	MPXCTRL_CB_ACQPREREAD = "AcqPreReadData";
	public static final String	MPXCTRL_CB_ACQCOMPL = "AcqCompleted";
	public static final String	MPXCTRL_CB_ACQSERCOMPL = "AcqSerCompleted";
	public static final String	MPXCTRL_CB_INFOMSG = "InfoMsg";
	public static final String	MPXCTRL_CB_DACSSET = "DACs set";
	public static final String MPXCTRL_CB_PIXCFG = "PixCfg";
	public static final String MPXCTRL_CB_MPXNEW = "MpxDevNew";
	public static final String MPXCTRL_CB_MPXCHANGED = "MpxDevChanged";
	public static final String MPXCTRL_CB_EXTDACSET = "ExtDACSet";
	/**
	 * The FAN_* labels contain spaces and mixed case; the trailing comments give each value's
	 * stored element type and count.
	 */
	public static final String FAN_CUSTOMNAME = "Custom name";             // pixcount=[char]*64, is typecast of DevFName[]
	public static final String FAN_MPXTYPE = "Mpx type";                   // pixcount=[long]*1, is typecast of devChipCount for extended opts...
	public static final String	FAN_CHIPBOARDID = "ChipboardID";                   // pixcount=[char]*MAX_CHBID, is typecast of ChipboardID[]
	public static final String	FAN_INTERFACE = "Interface";                       // pixcount=[char]*MAX_IFACENAME, is typecast of MpxInterface[]
	public static final String FAN_MPXCLOCK = "Mpx clock";                 // pixcount=[double]*1, is typecast of MpxClock
	public static final String FAN_ACQTIME = "Acq time";                   // pixcount=[double]*1, is typecast of AcqTime
	public static final String FAN_POLARITY = "Polarity";                  // pixcount=[BOOL]*1, is typecast of isPos
	public static final String FAN_ACQMODE = "Acq mode";                   // pixcount=[long]*1, is typecast of acqMode
	public static final String FAN_HWTIMER = "Hw timer";                   // pixcount=[long]*1, is typecast of hwTimerMode
	public static final String	FAN_DACS = "DACs";                                 // pixcount=[short]*MAX_DACS*MpxChips, is typecast of Dac[]
	public static final String	FAN_STARTTIME = "Start time";                      // pixcount=[double]*1, is typecast of StartTime
	public static final String	FAN_STARTTIMESTR = "Start time (string)";          // pixcount=[char]*MAX_PATH+1, is start of acquisition as string
	public static final String	FAN_APPLIEDFILTERS = "Applied filters";            // pixcount=[char]*MAX_NAME+1, contains path of applied filters
	public static final String	FAN_DATACHIPBYCHIP = "ChipByChip";                 // pixcount=[BOOL]*1, if its false, data are arranged to full matrix, otherwise wholes are left
	/**
	 * PIXCFG_* are sequential codes, not bit flags: PIXCFG_THL (3) equals PIXCFG_MASK |
	 * PIXCFG_TEST, so ORing them would collide.
	 */
	public static final int PIXCFG_MASK = 1;
	public static final int PIXCFG_TEST = 2;
	public static final int PIXCFG_THL = 3;
	public static final int PIXCFG_THH = 4;
	public static final int PIXCFG_MODE = 5;
	public static final int PIXCFG_GAIN = 6;
	public static final int NAME_LENGTH = 32;
	public static final int DESC_LENGTH = 128;
	public static final int MENU_LENGTH = 256;
	public static final int MAX_PARAM = 8;
	/**
	 * ALLCHIPS, ALLFRAMES and INVALID_DEVID_VALUE all equal -1, as does
	 * JPluginInfoInterface.ALL_DEVICES, so what a -1 argument means depends on which parameter
	 * receives it.
	 */
	public static final int INVALID_DEVID_VALUE = -1;
	public static final int INVALID_THREADID_VALUE = -1;
	/**
	 * The invalid item ID is 0, not -1, so an item ID checked against INVALID_DEVID_VALUE would
	 * miss it.
	 */
	public static final int INVALID_ITEMID_VALUE = 0;
	public static final int ALLCHIPS = -1;
	public static final int ALLFRAMES = -1;
	public static final int INST_STARTID = 100000000;
	public static final int FUNCFLAG_FILTER = 1;
	public static final int FUNCFLAG_ADJFILTER = 2;
	/**
	 * FATTR_CHANGE_* are codes, not flags: DELALL (3) equals ADD | DEL.
	 */
	public static final int FATTR_CHANGE_ADD = 1;
	public static final int FATTR_CHANGE_DEL = 2;
	public static final int FATTR_CHANGE_DELALL = 3;
	public static final int FATTR_CHANGE_SET = 4;
	/**
	 * The MGRLOG_* values are single bits 1, 2 and 4; for example MGRLOG_GET_SYSERROR |
	 * MGRLOG_SHOW_MSGBOX gives 3, from which each bit can be recovered.
	 */
	public static final int MGRLOG_GET_SYSERROR = 1;
	public static final int MGRLOG_SHOW_MSGBOX = 2;
	public static final int MGRLOG_SHOW_MSGBOX_UM = 4;
	/**
	 * FCREATE_ZERO is the single bit 1 << 8.
	 */
	public static final int FCREATE_ZERO = 256;
	/**
	 * SRVFRAME_MASKBITS through SRVFRAME_GAIN take the same values 1 to 6 as the matching PIXCFG_*
	 * constants; SRVFRAME_LAST is 7, one above the highest.
	 */
	public static final int SRVFRAME_MASKBITS = 1;
	public static final int SRVFRAME_TESTBITS = 2;
	public static final int SRVFRAME_THLADJ = 3;
	public static final int SRVFRAME_THHADJ = 4;
	public static final int SRVFRAME_MODE = 5;
	public static final int SRVFRAME_GAIN = 6;
	public static final int SRVFRAME_LAST = 7;
	/**
	 * ENABLE is 0, so a zero-initialized int reads as MPXCTRL_HWTIMER_ENABLE.
	 */
	public static final int MPXCTRL_HWTIMER_ENABLE = 0;
	public static final int MPXCTRL_HWTIMER_DISABLE = 1;
	public static final int MPXCTRL_HWTIMER_AUTO = 2;
	public static final int REFDAC_THL = 1;
	public static final int REFDAC_THH = 2;
	/**
	 * Bit 1 separates INTEGRAL from FRAME and bit 0 marks the _FILE form; for example, 3 = 2 | 1
	 * is MPXCTRL_ACQTYPE_INTEGRAL_FILE.
	 */
	public static final int MPXCTRL_ACQTYPE_FRAME = 0;
	public static final int MPXCTRL_ACQTYPE_FRAME_FILE = 1;
	public static final int MPXCTRL_ACQTYPE_INTEGRAL = 2;
	public static final int MPXCTRL_ACQTYPE_INTEGRAL_FILE = 3;
	public static final int MPXMGR_CURVERSION = 200;
	public static final int MPX_ORIG = 1;
	public static final int MPX_MXR = 2;
	public static final int MPX_TPX = 3;
	public static final int MPX_3 = 4;
	public static final int TRIGGER_ACQSTART = 1;
	public static final int TRIGGER_ACQSTOP = 2;
	/**
	 * Each ACQMODE_* value is a distinct single bit (values 8, 512, 1024 and 2048 are unused), so
	 * an OR keeps every member recoverable; for example, ACQMODE_ACQSTART_TIMERSTOP |
	 * ACQMODE_BURST = 4097.
	 */
	public static final int ACQMODE_ACQSTART_TIMERSTOP = 1;
	public static final int ACQMODE_ACQSTART_HWTRIGSTOP = 2;
	public static final int ACQMODE_ACQSTART_SWTRIGSTOP = 4;
	public static final int ACQMODE_HWTRIGSTART_TIMERSTOP = 16;
	public static final int ACQMODE_HWTRIGSTART_HWTRIGSTOP = 32;
	public static final int ACQMODE_SWTRIGSTART_TIMERSTOP = 64;
	public static final int ACQMODE_SWTRIGSTART_SWTRIGSTOP = 128;
	public static final int ACQMODE_EXTSHUTTER = 256;
	public static final int ACQMODE_BURST = 4096;
	/**
	 * FSAVE_* values are distinct single bits; FSAVE_BINARY | FSAVE_U32 = 33 and FSAVE_ASCII |
	 * FSAVE_APPEND = 6. FSAVE_NOFILE is 1 << 15.
	 */
	public static final int FSAVE_BINARY = 1;
	public static final int FSAVE_ASCII = 2;
	public static final int FSAVE_APPEND = 4;
	public static final int FSAVE_I16 = 16;
	public static final int FSAVE_U32 = 32;
	public static final int FSAVE_DOUBLE = 64;
	public static final int FSAVE_NODESCFILE = 256;
	public static final int FSAVE_SPARSEXY = 4096;
	public static final int FSAVE_SPARSEX = 8192;
	public static final int FSAVE_NOFILE = 32768;
	/**
	 * ITEMINFO_CANCHANGE and MPX_HWINFO_CANCHANGE share the value 2.
	 */
	public static final int ITEMINFO_CANCHANGE = 2;
	public static final int MPX_HWINFO_CFGSAVE = 1;
	public static final int MPX_HWINFO_CANCHANGE = 2;
	public static final int MPX_HWINFO_MPXFRAME = 4;
	public static final int MPXCTRL_MAX_MSGLENGTH = 4096;
	public static final int MPX_MAX_MSGLENGTH = 4096;
	public static final int MPX_MAX_PATH = 512;
	public static final int MPX_MAX_CHBID = 64;
	public static final int MPX_MAX_IFACENAME = 64;
	public static final int MATRIX_SIZE = 65536;
	/**
	 * These int forms of false and true fit int-returning methods such as
	 * JPluginInterface.initializePlugin, whose comment asks for TRUE or FALSE.
	 */
	public static final int FALSE = 0;
	public static final int TRUE = 1;
}
