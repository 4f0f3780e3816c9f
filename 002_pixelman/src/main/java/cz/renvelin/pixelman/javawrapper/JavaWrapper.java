/*
 * Exposes a host manager's native API to Java as static native methods covering frames, filter
 * chains, devices, server configs, calibration and licensing, and routes the manager's calls back
 * into Java handlers. The registration helpers append a handler and its user data to one of four
 * static Vector tables and pass the new table index to the native registration call in place of
 * the user data. The entry points pluginFunction, menuFunction, callbackFunction and
 * frameAttribFunction receive that index, look up the stored item, and call its handler with the
 * original user data. A handler is reachable through these entry points only if it was registered
 * through a helper first.
 */
package cz.renvelin.pixelman.javawrapper;

import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;
import cz.renvelin.jplugininterface.callbacks.FrameAttribFuncInterface;
import cz.renvelin.jplugininterface.callbacks.MenuFuncInterface;
import cz.renvelin.jplugininterface.callbacks.PluginFuncInterface;
import cz.renvelin.jplugininterface.structs.ByteBufferRef;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.jplugininterface.structs.ExtCBEventInfo;
import cz.renvelin.jplugininterface.structs.ExtConfigInfo;
import cz.renvelin.jplugininterface.structs.ExtFilterChainInfo;
import cz.renvelin.jplugininterface.structs.ExtFrameAttrib;
import cz.renvelin.jplugininterface.structs.ExtFrameAttribInfo;
import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.jplugininterface.structs.HwInfoItem;
import cz.renvelin.jplugininterface.structs.IntArrayRef;
import cz.renvelin.jplugininterface.structs.ItemInfo;
import cz.renvelin.jplugininterface.structs.Mpx3AcqParameters;
import cz.renvelin.jplugininterface.structs.StringArrayRef;
import cz.renvelin.pixelman.shared.logging.FileLogger;

import java.nio.Buffer;
import java.util.Vector;

public class JavaWrapper {
    /**
     * Optional sink for splash text; it stays null until assigned, and both splash forwarding
     * methods then do nothing.
     */
    public static JavaWrapper.SplashMessageInterface splashMessageInterface;

    /**
     * The four MGRINIT values are distinct bits, so they can be ORed into one long; for example,
     * TRAYMENUEXIT | WAITFORJAVA gives 5, with bits 1 and 4 set.
     */
    public static final int MGRINIT_TRAYMENUEXIT = 1;
    public static final int MGRINIT_TRAYMENUSHOW = 2;
    public static final int MGRINIT_WAITFORJAVA = 4;
    public static final int MGRINIT_JAVAREADY = 8;

    /**
     * Receives the two kinds of splash text forwarded by splashMessageFunction and
     * splashLicenseFunction.
     */
    public interface SplashMessageInterface {
        void splashMessage(String msg);

        void splashLicense(String license);
    }

    // Registered Java handlers; the index in each table is what the native side passes back.
    static Vector<PluginFuncInterfaceItem> pluginFunctionsTable = new Vector<>();

    /**
     * Filled by addMenuItem2 and addMpxMenuItem2; menuFunctionProcess treats its menuFuncParam as
     * an index into this table.
     */
    static Vector<MenuFuncInterfaceItem> menuFunctionsTable = new Vector<>();

    /**
     * Filled by registerCallback2; callbackFunctionProcess indexes it with its userData argument,
     * not with callbackParam.
     */
    static Vector<CallbackFuncInterfaceItem> callbackFunctionsTable = new Vector<>();

    /**
     * Filled by addFrameAttribTempl2 and indexed by frameAttribFunctionProcess with
     * frameAttribParam.
     */
    static Vector<FrameAttribFuncInterfaceItem> frameAttribFunctionsTable = new Vector<>();

    /**
     * Every native method here fails with UnsatisfiedLinkError if it is called before the JVM has
     * linked a library that implements it.
     */
    public static native int initManager(long manFlags, String manINIPath);

    public static native int exitManager();

    public static native boolean isManagerRunning();

    public static native int registerExtPlugin(String plugin);

    /**
     * The String arrays act as one-element out slots, because Java cannot pass a String reference
     * by reference.
     */
    public static native int getLogItem(String[] logPlugin, String[] logCtxt, String[] logMsg);

    public static native int delLogItem();

    public static native int callMenuItemInUIThread(int menuItemID);

    public static native String getPixelmanVersion();

    /**
     * Used together with getNextPlugin in a first/next pattern; plugin[0] and pluginName[0] are
     * where the results are written.
     */
    public static native int getFirstPlugin(long[] plugin, String[] pluginName);

    public static native int getNextPlugin(long[] plugin, String[] pluginName);

    /**
     * These count methods write into funcCount[0] and its siblings, so a caller can size the
     * arrays passed to getPluginFuncs and the related fill methods.
     */
    public static native int getPluginFuncCount(String plugin, int[] funcCount);

    public static native int getPluginEventCount(String plugin, int[] eventCount);

    public static native int getPluginFrameAttribCount(String plugin, int[] frameAttribCount);

    public static native int getPluginFilterChainCount(String plugin, int[] filterChainCount);

    public static native int getPluginMenuItemCount(String plugin, int[] menuItemCount);

    /**
     * pluginFuncs is allocated by the caller; the native side fills the elements it is given.
     */
    public static native int getPluginFuncs(String plugin, ExtFunctionInfo[] pluginFuncs);

    public static native int getPluginEvents(String plugin, ExtCBEventInfo[] pluginCallbacks);

    public static native int getPluginFrameAttribs(String plugin, ExtFrameAttrib[] pluginFrameAttribs);

    public static native int getPluginFilterChains(String plugin, ExtFilterChainInfo[] pluginChains);

    public static native int getPluginMenuItems(String plugin, ItemInfo[] pluginMenuItems);

    /**
     * Copies buffSize bytes between the Java Buffer and a raw native address; the size must fit
     * both the Buffer and the memory at buffAddress.
     */
    public static native void getBufferAtAddress(Buffer buff, int buffSize, long buffAddress);

    /**
     * This is the reverse direction of getBufferAtAddress: the Buffer contents are written to the
     * memory at buffAddress.
     */
    public static native void setBufferAtAddress(Buffer buff, int buffSize, long buffAddress);

    public static native long getPixelmanFuncsPointer();

    public static native int setMpx3AcqPars(int devID, Mpx3AcqParameters pars);

    public static native int getMpx3AcqPars(int devID, Mpx3AcqParameters pars);

    public static native int mpxCtrlGetFrame32(int devID, long[] frameID, long buff, long buffSize);

    public static native int getCfgsPath(String[] cfgsPath);

    public static native int logMsg(String munit, String msgStr, long msgFlags);

    public static native int logShowWindow(boolean flag);

    public static native int managedItemsShowWindow(boolean flag);

    public static native int addPlugin(String pluginName);

    /**
     * Calling this directly bypasses menuFunctionsTable, so funcData reaches the native side
     * unchanged rather than as a table index; addMenuItem2 is the route that lets
     * menuFunctionProcess find the handler.
     */
    public static native int addMenuItem(String pluginName, String itemName, String menuPath, MenuFuncInterface menuFuncInterface, long funcData,
                                         long[] menuItemID, long menuFlags);

    /**
     * The per-device variant of addMenuItem; the same table rule applies, and addMpxMenuItem2 is
     * the path that registers the handler in the table.
     */
    public static native int addMpxMenuItem(int devID, String pluginName, String itemName, String menuPath, MenuFuncInterface menuFuncInterface,
                                            long funcData, long[] menuItemID, long menuFlags);

    public static native int removeMenuItem(long menuItemID);

    public static native int getMpxMenuPath(int devID, String[] menuPath);

    public static native int getFirstMenuItem(long[] menuItemID, String[] menuPath);

    public static native int getNextMenuItem(long[] menuItemID, String[] menuPath);

    public static native int callMenuItemByName(String menuPath);

    public static native int callMenuItemByID(long menuItemID);

    /**
     * When called directly, pluginFuncInfo.userData is sent unchanged; addFuncItem2 first replaces
     * it with a pluginFunctionsTable index.
     */
    public static native int addFuncItem(ExtFunctionInfo pluginFuncInfo);

    public static native int removeFuncItem(String plugin, String funcType);

    public static native int getRegFirstFunc(long[] plugin, ExtFunctionInfo pluginFuncInfo);

    public static native int getRegNextFunc(long[] plugin, ExtFunctionInfo pluginFuncInfo);

    public static native int getFuncItemID(long plugin, ExtFunctionInfo pluginFuncInfo);

    public static native int getFuncItem(String plugin, String pluginFnc, ExtFunctionInfo pluginFuncInfo);

    public static native int callFuncItem(String plugin, String pluginFnc, Buffer inDatBuff, Buffer outDatBuff);

    /**
     * cbEventID[0] receives the ID that setCBEvent later takes.
     */
    public static native int addCBEvent(ExtCBEventInfo pluginCBInfo, long[] cbEventID);

    public static native int removeCBEvent(String plugin, String pluginCB);

    public static native int getRegFirstCBEvent(long[] cbEventID, ExtCBEventInfo pluginCBInfo);

    public static native int getRegNextCBEvent(long[] cbEventID, ExtCBEventInfo pluginCBInfo);

    public static native int setCBEvent(long cbEventID, long eventInfo);

    /**
     * Called directly, cbData is passed unchanged; registerCallback2 substitutes a
     * callbackFunctionsTable index so callbackFunctionProcess can dispatch.
     */
    public static native int registerCallback(String plugin, String eventName, CallbackFuncInterface cbFuncInterface, long cbData);

    public static native int unregisterCallback(String plugin, String eventName, CallbackFuncInterface cbFuncInterface, long cbData);

    /**
     * addFrameAttribTempl2 wraps this call and swaps frameAttribInfo.userData for a
     * frameAttribFunctionsTable index first.
     */
    public static native int addFrameAttribTempl(ExtFrameAttribInfo frameAttribInfo);

    public static native int removeFrameAttribTempl(String frameAttribPlugin);

    /**
     * filterChainID[0] receives the new chain's ID, which addToFilterChain, createFilterInst and
     * removeFilterChain take as their filterChainID.
     */
    public static native int createFilterChain(String plugin, String name, long[] filterChainID);

    public static native int removeFilterChain(long filterChainID);

    public static native int addToFilterChain(long filterChainID, long inputID, long counter);

    public static native int removeFromFilterChain(long filterChainID, long inputID);

    public static native int getFilteredFrame(long filterID, int subfrID, int[] filterFrmID);

    public static native int getFirstFilterChain(long[] filterChainID, ExtFilterChainInfo filterChainInfo);

    public static native int getNextFilterChain(long[] filterChainID, ExtFilterChainInfo filterChainInfo);

    public static native int getFilterChainInfo(long filterChainID, ExtFilterChainInfo filterChainInfo);

    public static native int createFilterInst(long filterChainID, String filterName, long[] filterID);

    public static native int deleteFilterInst(long filterID);

    public static native int getFirstFilterInst(long filterChainID, long[] filterID, String[] filterName);

    public static native int getNextFilterInst(long filterChainID, long[] filterID, String[] filterName);

    public static native int setFilterPar(long filterID, int parID, Buffer parValBuff, int parValSize);

    public static native int getFilterPar(long pID, int parType, ItemInfo parValInfo, int[] parSize);

    public static native int saveFilterChainsToFile(String filename);

    /**
     * frameID[0] receives the ID of the created frame; the other frame methods take that int as
     * frameID.
     */
    public static native int createFrame(int[] frameID, long width, long height, int bitDepth, String label);

    public static native int getFrameCount(String frameAttribPlugin, int[] frameID);

    public static native int loadFrame(int[] frameID, String fileName, int flags);

    public static native int saveFrame(int frameID, String fileName, long flags);

    public static native int duplicateFrame(int frameID, int[] frameIDNew);

    public static native int getFirstFrame(int[] frameID);

    public static native int getNextFrame(int[] frameID);

    /**
     * openFrame and closeFrame share the same long[] shape for frameUPtr.
     */
    public static native int openFrame(int frameID, long[] frameUPtr);

    public static native int closeFrame(int frameID, long[] frameUPtr);

    public static native int lockFrame(int frameID, long bufType);

    public static native int unlockFrame(int frameID);

    public static native int getFrameType(int frameID, int[] frameType);

    public static native int setFrameType(int frameID, int frameType);

    public static native int getFrameSize(int frameID, long[] frameWidth, long[] frameHeight);

    public static native int setFrameSize(int frameID, long frameWidth, long frameHeight);

    public static native int setFrameData(int frameID, Buffer frameDataBuff, long frameDataSize);

    public static native int getFrameData(int frameID, Buffer frameDataBuff, long[] frameDataSize, int freeBuffer);

    /**
     * ByteBufferRef is a holder, so the native side can hand back a buffer object; width[0] is
     * written too.
     */
    public static native int getLockedFrameBuff(int frameID, ByteBufferRef frameBufBuff, long[] width, long depth);

    public static native int loadFrameData(int frameID, String fileName, long flags);

    public static native int setFrameName(int frameID, String frameName);

    public static native int getFrameName(int frameID, String[] frameName);

    public static native int setFrameCreatorName(int frameID, String frameCreatorName);

    public static native int getFrameCreatorName(int frameID, String[] frameCreatorName);

    public static native int setFrameLogPath(int frameID, String frameLogPath);

    public static native int getFrameLogPath(int frameID, String[] frameLogPath);

    public static native int getFrameFileName(int frameID, String[] frameFileName);

    /**
     * frameAttribData is a plain byte array here, while setFrameAttrib and getFrameAttrib use a
     * Buffer for the same attribute data.
     */
    public static native int addFrameAttrib(int frameID, String frameAttribID, String frameAttribName, int frameAttribType, byte[] frameAttribData,
                                            long framMaxAttribSize);

    public static native int setFrameAttrib(int frameID, String frameAttribID, Buffer frameAttribBuff, long frameAttribSize);

    public static native int getFrameAttrib(int frameID, String frameAttribID, Buffer frameAttribBuff, long[] frameAttribSize,
                                            int[] frameAttribType);

    public static native int removeAttrib(int frameID, String frameAttribID);

    public static native int removeAllAttribs(int frameID);

    public static native int getFrameFirstAttrib(int frameID, long[] frameAttribID, ExtFrameAttrib frameAttribInfo);

    public static native int getFrameNextAttrib(int frameID, long[] frameAttribID, ExtFrameAttrib frameAttribInfo);

    public static native int createSubframe(int frameID, int[] subframeID, long srcSubframeID, long frameFlags, int flags);

    public static native int getSubframeCount(int frameID, int[] subframeID);

    public static native int getSubframeType(int frameID, int subframeID, int[] frameType);

    public static native int setSubframeType(int frameID, int subframeID, int frameType);

    public static native int getSubframeSize(int frameID, int subframeID, long[] frameWidth, long[] frameHeight);

    public static native int setSubframeSize(int frameID, int subframeID, long frameWidth, long frameHeight);

    public static native int setSubframeData(int frameID, int subframeID, Buffer frameDataBuff, long frameDataSize);

    public static native int getSubframeData(int frameID, int subframeID, Buffer frameDataBuff, long[] frameDataSize, int freeBuffer);

    public static native int getLockedSubframeBuff(int frameID, int subframeID, ByteBufferRef frameBufBuff, long[] width, long depth);

    public static native int setSubframeName(int frameID, int subframeID, String frameName);

    public static native int getSubframeName(int frameID, int subframeID, String[] frameName);

    public static native int getServiceFrame(int frameID, long res1, int[] frameFlags);

    /**
     * serv_id[0] receives the server ID that the other server* methods take as servId or serverID.
     */
    public static native int serverConnect(String serv_url, String serv_usr, String serv_pwd, int[] serv_id);

    public static native int serverDisconnect(int serverID);

    public static native int serverSendCommand(int servId, String command, Buffer data, long[] datasize);

    public static native int saveServerCredentials(String servBaseURL, String user, String password);

    public static native int getSavedServerCredentials(String[] user_name, String[] server_url);

    public static native int getServerConfigCount(int servId, int devID, String contextID, String confFilter, int[] configCount);

    public static native int getServerFirstConfigInfo(int servId, int devID, String contextID, String confFilter, int[] configID,
                                                      ExtConfigInfo configInfo);

    public static native int getServerNextConfigInfo(int servId, int[] configID, ExtConfigInfo configInfo);

    public static native int getServerConfigInfo(int servId, int devID, String contextID, String confName, double confVersion, ExtConfigInfo confDef);

    public static native int setServerConfigInfo(int servId, double confVersion, ExtConfigInfo configInfo);

    public static native int addServerConfig(int servId, ExtConfigInfo configInfo, Buffer xmlDataBuff, long xmlDataSize);

    public static native int removeServerConfig(int servId, int devID, String details, String configID, double configVersion);

    public static native int getServerConfigData(int servId, int devID, String details, String configID, double configVersion, String dataType,
                                                 Buffer result, long[] size);

    public static native int setServerConfigData(int servId, int devID, String details, String configID, double configVersion, String dataType,
                                                 Buffer result, long size);

    public static native int savePluginConfig(String id, int type, int dev_id, Buffer config, long size);

    public static native int loadPluginConfig(String id, int type, int dev_id, Buffer config, long[] size);

    public static native int getCalibrationType(int devID, int calibrationID, int[] calType, int[] calArrangement);

    public static native int setCalibrationType(int devID, int calibrationID, int calType, int calArrangement);

    public static native int getCalibrationMatrix(int devID, int calibrationID, int matrix, Buffer matrixDataBuff, long[] matrixDataSize);

    public static native int setCalibrationMatrix(int devID, int calibrationID, int matrix, Buffer matrixDataBuff, long matrixDataSize);

    public static native int getCalibrationMatrixInfoData(int devID, int calibrationID, int matrix, Buffer infoDataBuff, long[] infoDataSize);

    public static native int setCalibrationMatrixInfoData(int devID, int calibrationID, int matrix, Buffer infoDataBuff, long infoDataSize);

    public static native int getCalibratedFrame(int srcFrameID, int pluginID, int[] dstFrameID, double energy);

    public static native int getLicenseInfo(String[] licInfoStrPtr);

    public static native int checkLicense(String id, int maxFrames, int maxNotFrames, int maxW, int maxH, int maxD, int minD, boolean[] genID);

    public static native int mpxCtrlGetFirstMpx(int[] init_param, int[] mpxID);

    public static native int mpxCtrlGetNextMpx(int[] mpxID);

    public static native int mpxCtrlFindNewMpxs();

    public static native int mpxCtrlReconnectMpx(int device);

    public static native int mpxCtrlGetHwInfoCount(int device, int[] hw_info_count);

    public static native int mpxCtrlGetHwInfoItem(int device, int hw_info_item_num, HwInfoItem hw_info_item, int[] hw_info_item_size);

    public static native int mpxCtrlSetHwInfoItem(int device, int hw_info_item_num, Buffer hw_info_item, int hw_info_item_size);

    public static native int mpxCtrlSetCustomName(int device, String custom_name);

    public static native int mpxCtrlGetCustomName(int device, String[] custom_name);

    /**
     * locked[0] reports whether the lock was taken; ownerID identifies the holder for
     * mpxCtrlGetLockOwnerID.
     */
    public static native int mpxCtrlTryLockDevice(int deviceID, boolean[] locked, long ownerID);

    public static native int mpxCtrlReleaseDevice(int deviceID);

    public static native int mpxCtrlGetLockOwnerID(int deviceID, long[] ownerID);

    public static native int mpxCtrlReviveMpxDevice(int resetFlags);

    public static native int mpxCtrlSaveMpxCfg(int device, String cfg_file_name, String chip_number);

    public static native int mpxCtrlLoadMpxCfg(int device, String cfg_file_name, String chip_number);

    public static native int mpxCtrlSaveMpxCfgAsDefault(int device);

    public static native int mpxCtrlSetDevSpecAcqPars(int device, Buffer specParams, long specParamsSize);

    public static native int mpxCtrlGetDevSpecAcqPars(int device, Buffer specParams, long specParamsSize);

    public static native int mpxCtrlSetPolarity(int device, boolean polarity_high);

    public static native int mpxCtrlGetPolarity(int device, boolean[] polarity_high);

    public static native int mpxCtrlSetAcqMode(int device, int acq_mode);

    public static native int mpxCtrlGetAcqMode(int device, int[] acq_mode);

    public static native int mpxCtrlSetHwTimer(int device, int hw_timer);

    public static native int mpxCtrlGetHwTimer(int device, int[] hw_timer);

    public static native int mpxCtrlSetDACsDefault(int device);

    public static native int mpxCtrlSetDACs(int device, short[] dac_values, int chip, int last_chip);

    public static native int mpxCtrlGetDACs(int device, short[] dac_values, int chip, int last_chip);

    public static native int mpxCtrlGetSingleDACAnalog(int device, double[] dac_values, int chip, int col, int row, int param);

    public static native int mpxCtrlGetDACsAnalog(int device, double[] dac_values, int chip, int last_chip);

    public static native int mpxCtrlRefreshDACs(int device);

    public static native int mpxCtrlGetDACsNames(int deviceId, StringArrayRef dacNames, IntArrayRef dacValues, int[] dacCount);

    public static native int mpxCtrlSetExtDAC(int device, int dac_num, double dac_val);

    public static native int mpxCtrlGetExtDAC(int device, int[] dac_num, double[] dac_val);

    public static native int mpxCtrlSetPixelsCfg(int device, Buffer pcfg, int chip, int column);

    public static native int mpxCtrlGetPixelsCfg(int device, Buffer pcfg, int chip, int column);

    public static native int mpxCtrlResetPixelsCfg(int device, int value);

    public static native int mpxCtrlSetSuperMatrixPixCfg(int device, Buffer pcfg, int column);

    public static native int mpxCtrlGetSuperMatrixPixCfg(int device, Buffer pcfg, int column);

    public static native int mpxCtrlRefreshPixelsCfg(int device);

    public static native int mpxCtrlSetSuppressMasked(int device, boolean mask);

    public static native int mpxCtrlGetSuppressMasked(int device, boolean[] mask);

    public static native int mpxCtrlSetAutoConvToSM(int device, boolean mask);

    public static native int mpxCtrlGetAutoConvToSM(int device, boolean[] mask);

    public static native int mpxCtrlConvToSuperMatrix(int device, byte[] outPixCfg, Buffer inPixCfg, long readSize, int freeBuffer);

    public static native int mpxCtrlConvFromSuperMatrix(int device, byte[] inPixCfg, Buffer outPixCfg, long readSize, int freeBuffer);

    public static native int mpxCtrlSetMatrixLayout(int device, int pixPerRow, int maskRowWidth, int[] chipGapsCols, int[] chipGapsRows, boolean ganged);

    public static native int mpxCtrlGetMatrixLayout(int device, int[] pixPerRow, int[] maskRowWidth, int[] chipGapsCols, int[] chipGapsRows, boolean[] ganged);

    public static native int mpxCtrlLoadPixelsCfg(int device, String filename_pcfg, boolean use_already_allocated_buff);

    public static native int mpxCtrlSavePixelsCfg(int device, String filename_pcfg, boolean use_unallocated_buff);

    public static native int mpxCtrlLoadPixelsCfgAscii(int device, String filename_pcfg, int offset, boolean use_already_allocated_buff);

    public static native int mpxCtrlSavePixelsCfgAscii(int device, String filename_pcfg, int offset, boolean reference_ascii_pcfg);

    public static native int mpxCtrlPerformFrameAcq(int device, int num_of_frames, double exposition_us, long param_type, String name);

    public static native int mpxCtrlPerformIntegralAcq(int device, int num_of_frames, double exposition_us, long param_type, String name);

    public static native int mpxCtrlPerformTestPulseAcq(int device, int TP_mode, double[] TP_values, double exposition_us, long param_type, long[] frame_id, boolean binary_or);

    public static native int mpxCtrlPerformDigitalTest(int device, long[] frame_id, int[] dt_mode, boolean polarity_high, double exposition_us);

    public static native int mpxCtrlAbortOperation(int wait_for_abort);

    public static native int mpxCtrlTrigger(int n_trigger, int trig_sig_type);

    public static native int mpxCtrlCloseFrames(int wait_for_eframe);

    public static native int mpxCtrlGetFrame16(int frame_ptr, short[] out_buff, long out_buffLength, long param_type);

    public static native int mpxCtrlGetFrameDouble(int frame_ptr, double[] out_buff, long out_buffLength, long param_type);

    public static native int mpxCtrlSaveFrame(int frame_ptr, String filename, int filename_length, long param_type);

    public static native int mpxCtrlGetFrameAttrib(int frameID, int parameterID, String parameterName, Buffer buff, long[] buffSize, int[] type);

    public static native int mpxCtrlGetFrameID(int device, int device_frame_id, int[] frame_id);

    public static native int mpxCtrlGetDevInfo(int device, DevInfo dev_info);

    public static native int mpxCtrlGetMedipixInfo(int device, int[] chipsWidth, int[] chipsHeight, String[] deviceName, String[] firmware_cfg);

    public static native int mpxCtrlGetAcqInfo(int device, int[] operation, int[] opMode, int[] cntMode, long[] opTime);

    public static native int mpxCtrlGetConfigInfo(int device, boolean[] sense_dac, long[] reserved);

    public static native int mpxCtrlGetInfoMsg(int device, int[] msgType, String[] msg);

    public static native int mpxCtrlGetChipID(int device, int chip, String[] chipID);

    public static native int mpxCtrlAddChipAttrib(int device, int chip, String const_chipAttribID, String const_chipAttribName, int chipAttribType, Buffer chipAttribDataBuff, long chipAttribDataSize);

    public static native int  mpxCtrlGetChipAttribData(int device, int chip, String const_chipAttribID, Buffer chipAttribDataBuff, long[] chipAttribDataSize, int[] chipAttribType);

    public static native int mpxCtrlGetLockedChipAttribDataBuff(int device, int chip, String const_chipAttribID, ByteBufferRef chipAttribBufBuff, long[] depth, int[] type, long bufType);

    public static native int mpxCtrlUnlockChipAttrib(int device, int chip, String const_chipAttribID);

    public static native int mpxCtrlSetChipAttribData(int device, int chip, String const_chipAttribID, Buffer chipAttribDataBuff, long chipAttribDataSize);

    public static native int mpxCtrlRemoveChipAttrib(int device, int chip, String const_chipAttribID);

    public static native int mpxCtrlGetFirstChipAttrib(int device, int chip, long[] chipAttribID, String[] chipAttribIDStr, String[] chipAttribName, int[] chipAttribType, long[] chipAttribSize);

    public static native int mpxCtrlGetNextChipAttrib(int device, long[] chipAttribID, String[] chipAttribIDStr, String[] chipAttribName, int[] chipAttribType, long[] chipAttribSize);

    // The helpers below store the handler and its user data in a table and pass the
    // table index to the native side instead of the original user data.
    public static synchronized int addMenuItem2(String plugin, String name, String path, MenuFuncInterface menuFuncInterface, long funcData,
                                                long[] menuItemID, long menuFlags) {
        // The original funcData is kept in the table item, because the next line overwrites the
        // parameter.
        menuFunctionsTable.add(new MenuFuncInterfaceItem(menuFuncInterface, funcData));

        // Index of the item just appended; for example, with 3 entries already present, the table
        // grows to 4 and funcData becomes 3. Because the method is synchronized on the class, no
        // other helper can append between the add and this read.
        funcData = menuFunctionsTable.size() - 1;

        // The handler object is still passed to the native side as well, but menuFunctionProcess
        // dispatches by index and ignores it.
        return addMenuItem(plugin, name, path, menuFuncInterface, funcData, menuItemID, menuFlags);
    }

    public static synchronized int addMpxMenuItem2(int devID, String plugin, String name, String path, MenuFuncInterface menuFuncInterface,
                                                   long funcData, long[] menuItemID, long menuFlags) {
        // This has the same bookkeeping as addMenuItem2, and it shares menuFunctionsTable, so menu
        // items for devices and plain menu items draw indices from one sequence.
        menuFunctionsTable.add(new MenuFuncInterfaceItem(menuFuncInterface, funcData));

        // The index is the new last position, computed under the class lock like the other
        // helpers.
        funcData = menuFunctionsTable.size() - 1;

        return addMpxMenuItem(devID, plugin, name, path, menuFuncInterface, funcData, menuItemID, menuFlags);
    }

    public static synchronized int addFuncItem2(ExtFunctionInfo pluginFuncInfo) {
        // The caller's userData is captured before it is overwritten below.
        pluginFunctionsTable.add(new PluginFuncInterfaceItem(pluginFuncInfo.pluginFuncInterface, pluginFuncInfo.userData));

        // This mutates the caller's ExtFunctionInfo in place: after the call its userData holds
        // the table index, and the original value lives only in pluginFunctionsTable.
        pluginFuncInfo.userData = pluginFunctionsTable.size() - 1;

        return addFuncItem(pluginFuncInfo);
    }

    public static synchronized int registerCallback2(String plugin, String eventName, CallbackFuncInterface cbFuncInterface, long cbData) {
        // The original cbData is kept here; callbackFunctionProcess passes it to the handler.
        callbackFunctionsTable.add(new CallbackFuncInterfaceItem(cbFuncInterface, cbData));

        // Only the local parameter changes, so the caller's cbData is left untouched.
        cbData = callbackFunctionsTable.size() - 1;

        return registerCallback(plugin, eventName, cbFuncInterface, cbData);
    }

    public static synchronized int addFrameAttribTempl2(ExtFrameAttribInfo frameAttribInfo) {
        // The handler is taken from the getFrameAttribInterface field together with the current
        // userData.
        frameAttribFunctionsTable.add(new FrameAttribFuncInterfaceItem(frameAttribInfo.getFrameAttribInterface, frameAttribInfo.userData));

        // As in addFuncItem2, the caller's ExtFrameAttribInfo keeps the index in userData from
        // this point on.
        frameAttribInfo.userData = frameAttribFunctionsTable.size() - 1;

        return addFrameAttribTempl(frameAttribInfo);
    }

    public static void splashMessageFunction(String str) {
        // The null check lets splash text arrive before any interface is installed without
        // failing.
        if (splashMessageInterface != null)
            splashMessageInterface.splashMessage(str);
    }

    public static void splashLicenseFunction(String str) {
        // The null guard here is the same as in splashMessageFunction.
        if (splashMessageInterface != null)
            splashMessageInterface.splashLicense(str);
    }

    public static int pluginFunction(
            long pluginFuncParam,
            long inData,
            long outData) {
        // pluginFuncParam is the table index; inData and outData are passed through untouched.
        try {
            return pluginFunctionProcess(pluginFuncParam, inData, outData);
        }
        catch (Exception exception) {
            // A failure is printed and also written to the file log, and it is not rethrown.
            exception.printStackTrace();
            FileLogger.logException(exception);
            // -1 is the failure result, the same value pluginFunctionProcess returns for a null
            // handler.
            return -1;
        } // catch
    }

    /**
     * No result is returned, so a failing menu handler is visible only in the printed and logged
     * trace.
     */
    public static void menuFunction(long menuFuncParam) {
        try {
            menuFunctionProcess(menuFuncParam);
        } // try
        catch (Exception exception) {
            exception.printStackTrace();
            FileLogger.logException(exception);
        }
    }

    /**
     * userData is the callbackFunctionsTable index; callbackParam is passed on to the handler
     * unchanged.
     */
    public static void callbackFunction(long callbackParam, long userData) {
        try {
            callbackFunctionProcess(callbackParam, userData);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            FileLogger.logException(exception);
        }
    }

    /**
     * frameAttribParam is the table index; the other three arguments go to the handler as they
     * are.
     */
    public static int frameAttribFunction(long frameAttribParam, int calBuffer, long szBuffer, int[] inData) {
        try {
            return frameAttribFunctionProcess(frameAttribParam, calBuffer, szBuffer, inData);
        } // try
        catch (Exception exception) {
            exception.printStackTrace();
            FileLogger.logException(exception);
            return -1;
        } // catch
    }

    public static int pluginFunctionProcess(
            long pluginFuncParam,
            long inData,
            long outData) {
        try {
            // The long index is cast to int before Vector.get. An index outside the table throws
            // ArrayIndexOutOfBoundsException, which the catch turns into -1.
            PluginFuncInterface plugFuncInterface = ((PluginFuncInterfaceItem)pluginFunctionsTable.get((int)pluginFuncParam)).func;
            // Returning here means a null handler yields -1 and nothing is called.
            if (plugFuncInterface == null)
                return -1;
            // The stored userData is narrowed to int, which keeps only the low 32 bits; for
            // example, 5000000000 arrives as 705032704.
            return plugFuncInterface.pluginFunc((int)(((PluginFuncInterfaceItem)pluginFunctionsTable.get((int)pluginFuncParam)).userData), inData, outData);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            FileLogger.logException(exception);
            // Any exception from the lookup or from the handler itself ends up here as -1.
            return -1;
        } // catch
    }

    public static void menuFunctionProcess(long menuFuncParam) {
        try {
            // The index is looked up the same way as in pluginFunctionProcess; a bad index is
            // caught and logged below.
            MenuFuncInterface menuFuncInterface = ((MenuFuncInterfaceItem)menuFunctionsTable.get((int)menuFuncParam)).func;
            // The stored userData is passed as a long, so it is not narrowed the way plugin and
            // frame-attribute user data are.
            if (menuFuncInterface != null)
                menuFuncInterface.menuFunction(((MenuFuncInterfaceItem)menuFunctionsTable.get((int)menuFuncParam)).userData);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            FileLogger.logException(exception);
        } // catch
    }

    public static void callbackFunctionProcess(long callbackParam, long userData) {
        try {
            // The table is indexed by userData, which holds the index that registerCallback2
            // substituted for cbData.
            CallbackFuncInterface cbFuncInterface = ((CallbackFuncInterfaceItem)callbackFunctionsTable.get((int)userData)).func;
            // The handler receives callbackParam together with the cbData originally given to
            // registerCallback2.
            if (cbFuncInterface != null)
                cbFuncInterface.callbackFunction(callbackParam, ((CallbackFuncInterfaceItem)callbackFunctionsTable.get((int)userData)).userData);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            FileLogger.logException(exception);
        } // catch
    }

    public static int frameAttribFunctionProcess(long frameAttribParam, int calBuffer, long szBuffer, int[] inData) {
        try {
            // The lookup matches pluginFunctionProcess, with frameAttribParam used as the index.
            FrameAttribFuncInterface frameAttribInterface = ((FrameAttribFuncInterfaceItem)frameAttribFunctionsTable.get((int)frameAttribParam)).func;
            // If no handler was stored, -1 is returned without dispatching.
            if (frameAttribInterface == null)
                return -1;

            // userData is narrowed to int before the call; calBuffer, szBuffer and inData are
            // forwarded unchanged, so the handler may write into inData.
            return frameAttribInterface.frameAttribFunction((int)(((FrameAttribFuncInterfaceItem)frameAttribFunctionsTable.get((int)frameAttribParam)).userData), calBuffer, szBuffer, inData);
        }
        catch(Exception exception) {
            exception.printStackTrace();
            FileLogger.logException(exception);
            // Exceptions from the lookup or from the handler become -1, and the outer
            // frameAttribFunction returns that value.
            return -1;
        }
    }
}
