/*
 * Implements PixelmanFuncsInterface on top of static JavaWrapper calls. Most methods forward their
 * arguments unchanged and return the native int status. A few methods turn native first/next
 * enumerations into Java lists. Each of these calls the first function, keeps calling the next
 * function while the status stays 0, and hands every call the same one-element arrays that the
 * previous call filled. The class keeps no state of its own, so the only call order it relies on
 * is that of those first/next pairs. mpxCtrlGetFrame16 also converts 16-bit values to int.
 */
package cz.renvelin.pixelman.javawrapper;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.CallbackFuncInterface;
import cz.renvelin.jplugininterface.callbacks.MenuFuncInterface;
import cz.renvelin.jplugininterface.structs.ByteBufferRef;
import cz.renvelin.jplugininterface.structs.DevInfo;
import cz.renvelin.jplugininterface.structs.ExtCBEventInfo;
import cz.renvelin.jplugininterface.structs.ExtConfigInfo;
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
import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, and every method reaches the native side through static JavaWrapper methods, so
 * any two instances behave the same and the constructor has nothing to set up.
 */
public class PixelmanFuncs implements PixelmanFuncsInterface {

    public PixelmanFuncs() {}

    /**
     * Hands the buffer, its type code and the raw address straight to JavaWrapper; nothing here
     * checks the address, the type code or the buffer's capacity.
     */
    public void getBufferAtAddress(Buffer buffer, int bufferType, long bufferPtr)
    {
        JavaWrapper.getBufferAtAddress(buffer, bufferType, bufferPtr);
    }

    /**
     * Mirror of getBufferAtAddress, with the same three arguments forwarded unchanged to
     * JavaWrapper.setBufferAtAddress.
     */
    public void setBufferAtAddress(Buffer buffer, int bufferType, long bufferPtr)
    {
        JavaWrapper.setBufferAtAddress(buffer, bufferType, bufferPtr);
    }

    /**
     * Collects every menu item the native enumeration reports, in the order it reports them, and
     * returns an empty list when the first call gives a non-zero status.
     */
    public List<MenuItem> getMenuItemsList()
    {
        ArrayList<MenuItem> result = new ArrayList<MenuItem>();
        // One-element out arrays: each native call writes the current item's ID and name into slot
        // 0, and the same arrays are passed again to the next call.
        long[] itemID = new long[1];
        String[] name = new String[1];

        int res = JavaWrapper.getFirstMenuItem(itemID, name);
        while (res == 0) {
            // The MenuItem is built from the slots right away, because the next native call
            // overwrites them.
            MenuItem item = new MenuItem(itemID[0], name[0]);
            result.add(item);
            // Only the next call is guarded. An exception there ends the walk as if the native had
            // reported the end (res = 1), and the items gathered so far are returned; e.g. first
            // call 0, next call 0, next call throws gives a list of two. An exception from
            // getFirstMenuItem is not caught and reaches the caller.
            try {
                res = JavaWrapper.getNextMenuItem(itemID, name);
            } catch (Exception ex) {
                res = 1;
            }
        }

        return result;
    }

    /**
     * Walks the registered functions with getRegFirstFunc/getRegNextFunc and returns one
     * ExtFunctionInfo per function, each tagged with the ID the native reported for it.
     */
    public List<ExtFunctionInfo> getRegFuncsList()
    {
        ArrayList<ExtFunctionInfo> result = new ArrayList<ExtFunctionInfo>();
        long[] funcID = new long[1];
        ExtFunctionInfo funcInfo = new ExtFunctionInfo();

        int res = JavaWrapper.getRegFirstFunc(funcID, funcInfo);
        while (res == 0) {
            // The ID comes back through the array, not inside the struct, so it is copied into the
            // struct before the struct is stored.
            funcInfo.funcID = funcID[0];
            result.add(funcInfo);
            // A fresh struct for each call: the native fills whatever object it is given, so
            // reusing one would make every list entry the same object holding the last function.
            funcInfo = new ExtFunctionInfo();
            res = JavaWrapper.getRegNextFunc(funcID, funcInfo);
        }

        return result;
    }

    /**
     * Same pattern as getRegFuncsList, for callback events: eventID[0] is copied into each struct,
     * and a new struct is allocated before every next call.
     */
    public List<ExtCBEventInfo> getRegCBEventsList()
    {
        ArrayList<ExtCBEventInfo> result = new ArrayList<ExtCBEventInfo>();
        long[] eventID = new long[1];
        ExtCBEventInfo eventInfo = new ExtCBEventInfo();

        int res = JavaWrapper.getRegFirstCBEvent(eventID, eventInfo);
        while (res == 0) {
            eventInfo.eventID = eventID[0];
            result.add(eventInfo);
            eventInfo = new ExtCBEventInfo();
            res = JavaWrapper.getRegNextCBEvent(eventID, eventInfo);
        }

        return result;
    }

    /**
     * Builds the list of filter chains with two native calls per chain. The first is a sizing call
     * that fills the struct's size fields. Then, after the code allocates filterIDs and enlarges
     * filterNamesSize, a fill call runs on the same struct. Returns an empty list when the first
     * sizing call fails.
     */
    public List<ExtFilterChainInfo> getFilterChainsList()
    {
        ArrayList<ExtFilterChainInfo> result = new ArrayList<ExtFilterChainInfo>();
        long[] filterChainID = new long[1];
        ExtFilterChainInfo filterChainInfo = new ExtFilterChainInfo();

        // Sizing call: the struct has no filterIDs array yet, so this call is used only for the
        // sizes it reports, and its status alone decides whether there is any chain at all.
        int res = JavaWrapper.getFirstFilterChain(filterChainID, filterChainInfo);
        if (res != 0) {
            return result;
        }

        // filterIDs is allocated with exactly the count the sizing call reported, narrowed from
        // long to int; e.g. a reported filterIDsSize of 3 gives a long[3] for the fill call to
        // populate.
        filterChainInfo.filterIDs = new long[(int)filterChainInfo.filterIDsSize];
        // we must add extra space for trailing \0
        filterChainInfo.filterNamesSize += 1;

        // Fill call for the first chain, made again from the start with the same struct. If it
        // returns non-zero, the loop never runs and the list stays empty even though the sizing
        // call succeeded.
        res = JavaWrapper.getFirstFilterChain(filterChainID, filterChainInfo);
        while (res == 0) {
            // As with the other list builders, the ID travels in the array and is copied into the
            // struct before the struct is stored.
            filterChainInfo.filterChainID = filterChainID[0];
            result.add(filterChainInfo);
            // A new struct is needed because the stored one is now part of the result; like the
            // first one, it starts without a filterIDs array.
            filterChainInfo = new ExtFilterChainInfo();
            // Sizing call for the next chain; it receives the ID array as the previous fill call
            // left it.
            res = JavaWrapper.getNextFilterChain(filterChainID, filterChainInfo);
            // A non-zero status here is the normal end of the walk. Leaving the loop at once
            // avoids allocating from a struct the native has not filled.
            if (res != 0) {
                break;
            }

            filterChainInfo.filterIDs = new long[(int)filterChainInfo.filterIDsSize];
            // we must add extra space for trailing \0
            filterChainInfo.filterNamesSize += 1;

            // we must fix filterChainID from previous call
            filterChainID[0] -= 1;

            // Fill call for the chain just sized, given the ID array stepped back by one; e.g. if
            // the sizing call left 4 in it, this call is handed 3. Its status drives the loop, so
            // if it fails, the chain sized in this pass is not added.
            res = JavaWrapper.getNextFilterChain(filterChainID, filterChainInfo);
        }

        return result;
    }

    /**
     * Lists the instances of the given filter through its first/next pair. Each FilterInstItem is
     * built from the ID and name slots before the next call overwrites them.
     */
    public List<FilterInstItem> getFilterInstsList(int filterID)
    {
        ArrayList<FilterInstItem> result = new ArrayList<FilterInstItem>();
        long[] instID = new long[1];
        String[] name = new String[1];

        int res = JavaWrapper.getFirstFilterInst(filterID, instID, name);
        while (res == 0) {
            FilterInstItem item = new FilterInstItem(instID[0], name[0]);
            result.add(item);
            res = JavaWrapper.getNextFilterInst(filterID, instID, name);
        }

        return result;
    }

    /**
     * Returns every frame ID the native enumeration reports, in order and boxed to Integer, or an
     * empty list when the first call is non-zero.
     */
    public List<Integer> getFrameIDsList()
    {
        ArrayList<Integer> result = new ArrayList<Integer>();
        int[] frameID = new int[1];

        int res = JavaWrapper.getFirstFrame(frameID);
        while (res == 0) {
            result.add(frameID[0]);
            res = JavaWrapper.getNextFrame(frameID);
        }

        return result;
    }

    /**
     * Lists the attributes of one frame. A new ExtFrameAttrib is allocated after each one is
     * stored, for the same reason as in getRegFuncsList. itemID is passed from call to call but is
     * not put in the result.
     */
    public List<ExtFrameAttrib> getFrameAttribsList(int frameID)
    {
        ArrayList<ExtFrameAttrib> result = new ArrayList<ExtFrameAttrib>();
        long[] itemID = new long[1];
        ExtFrameAttrib attrib = new ExtFrameAttrib();

        int res = JavaWrapper.getFrameFirstAttrib(frameID, itemID, attrib);
        while (res == 0) {
            result.add(attrib);
            attrib = new ExtFrameAttrib();
            res = JavaWrapper.getFrameNextAttrib(frameID, itemID, attrib);
        }

        return result;
    }

    /**
     * Returns the IDs of the devices the native enumeration reports. The first call takes a second
     * out array, while the next call takes only the device ID array.
     */
    public List<Integer> mpxCtrlGetMpxsList()
    {
        ArrayList<Integer> result = new ArrayList<Integer>();
        int[] devID = new int[1];
        int[] count = new int[1];

        int res = JavaWrapper.mpxCtrlGetFirstMpx(devID, count);
        while (res == 0) {
            result.add(devID[0]);
            res = JavaWrapper.mpxCtrlGetNextMpx(devID);
        }

        return result;
    }

/******************* Native method wrappers *************************/

    public int callMenuItemInUIThread(int itemID)
    {
        // Takes an int item ID, while removeMenuItem and callMenuItemByID take a long; the native
        // status comes back unchanged.
        return JavaWrapper.callMenuItemInUIThread(itemID);
    }

    public long getPixelmanFuncsPointer()
    {
        // Returns the value JavaWrapper reports as a raw long; nothing here interprets it.
        return JavaWrapper.getPixelmanFuncsPointer();
    }

    public int setMpx3AcqPars(int devID, Mpx3AcqParameters pars)
    {
        // pars goes to the native call as the same object the caller passed; getMpx3AcqPars below
        // has the same shape.
        return JavaWrapper.setMpx3AcqPars(devID, pars);
    }

    public int getMpx3AcqPars(int devID, Mpx3AcqParameters pars)
    {
        return JavaWrapper.getMpx3AcqPars(devID, pars);
    }

    /**
     * The long[] buffer goes to the native call directly, unlike mpxCtrlGetFrame16, which copies
     * through a temporary array.
     */
    public int mpxCtrlGetFrame32(int devID, long[] buffer, long pos, long size)
    {
        return JavaWrapper.mpxCtrlGetFrame32(devID, buffer, pos, size);
    }

    public int getCfgsPath(String[] path) 
    {
        // path is a one-element out array, the same convention the list builders use.
        return JavaWrapper.getCfgsPath(path);
    }

    @Override
    public int logMsg(String msg,String sender, long logMsgType)
    {
        return JavaWrapper.logMsg(msg, sender, logMsgType);
    }

    public int logShowWindow(boolean showWindow)
    {
        return JavaWrapper.logShowWindow(showWindow);
    }

    public int managedItemsShowWindow(boolean showWindow)
    {
        return JavaWrapper.managedItemsShowWindow(showWindow);
    }

    public int addPlugin(String pluginName)
    {
        return JavaWrapper.addPlugin(pluginName);
    }

    public int addMenuItem(String itemName, String fileName, String funcName, MenuFuncInterface menuItemFunc, long flags, long[] newItemID, long funcRetFlags)
    {
        // Routes to JavaWrapper.addMenuItem2 rather than a same-named method. The
        // MenuFuncInterface object and the one-element newItemID array are handed over as given.
        return JavaWrapper.addMenuItem2(itemName, fileName, funcName, menuItemFunc, flags, newItemID, funcRetFlags);
    }

    public int addMpxMenuItem(int devID, String itemName, String fileName, String funcName, MenuFuncInterface menuItemFunc, long flags, long[] newItemID, long funcRetFlags)
    {
        // Per-device form of addMenuItem, routed to addMpxMenuItem2 with devID placed first.
        return JavaWrapper.addMpxMenuItem2(devID, itemName, fileName, funcName, menuItemFunc, flags, newItemID, funcRetFlags);
    }

    public int removeMenuItem(long itemID)
    {
        // Takes the long item ID, the type that getMenuItemsList stores in each MenuItem.
        return JavaWrapper.removeMenuItem(itemID);
    }

    public int getMpxMenuPath(int devID, String[] menuPath)
    {
        return JavaWrapper.getMpxMenuPath(devID, menuPath);
    }

    /**
     * Raw form of the enumeration that getMenuItemsList wraps. The second array, named fileName
     * here, is the slot getMenuItemsList reads as the item name.
     */
    public int getFirstMenuItem(long[] itemID, String[] fileName)
    {
        return JavaWrapper.getFirstMenuItem(itemID, fileName);
    }

    /**
     * getMenuItemsList passes this the same arrays the previous first/next call filled.
     */
    public int getNextMenuItem(long[] itemID, String[] fileName)
    {
        return JavaWrapper.getNextMenuItem(itemID, fileName);
    }

    public int callMenuItemByName(String menuItemName)
    {
        return JavaWrapper.callMenuItemByName(menuItemName);
    }

    public int callMenuItemByID(long itemID)
    {
        return JavaWrapper.callMenuItemByID(itemID);
    }

    public int addFuncItem(ExtFunctionInfo extFuncInfo)
    {
        // Routed to JavaWrapper.addFuncItem2.
        return JavaWrapper.addFuncItem2(extFuncInfo);
    }

    public int removeFuncItem(String fileName, String funcName)
    {
        return JavaWrapper.removeFuncItem(fileName, funcName);
    }

    /**
     * Raw enumeration behind getRegFuncsList. Called directly, it leaves extFuncInfo.funcID as the
     * native left it, since only getRegFuncsList copies funcID[0] into the struct.
     */
    public int getRegFirstFunc(long[] funcID, ExtFunctionInfo extFuncInfo)
    {
        return JavaWrapper.getRegFirstFunc(funcID, extFuncInfo);
    }

    public int getRegNextFunc(long[] funcID, ExtFunctionInfo extFuncInfo)
    {
        return JavaWrapper.getRegNextFunc(funcID, extFuncInfo);
    }

    public int getFuncItemID(long funcID, ExtFunctionInfo extFuncInfo)
    {
        return JavaWrapper.getFuncItemID(funcID, extFuncInfo);
    }

    public int getFuncItem(String fileName, String funcName, ExtFunctionInfo extFuncInfo)
    {
        return JavaWrapper.getFuncItem(fileName, funcName, extFuncInfo);
    }

    public int callFuncItem(String fileName, String funcName, Buffer inBuff, Buffer outBuff)
    {
        // Both buffers are passed through as given, with no size passed alongside them.
        return JavaWrapper.callFuncItem(fileName, funcName, inBuff, outBuff);
    }

    public int addCBEvent(ExtCBEventInfo extCBEventInfo, long[] cbEventID)
    {
        // cbEventID is a one-element out array.
        return JavaWrapper.addCBEvent(extCBEventInfo, cbEventID);
    }

    public int removeCBEvent(String eventName, String fileName)
    {
        return JavaWrapper.removeCBEvent(eventName, fileName);
    }

    /**
     * Raw enumeration behind getRegCBEventsList; here the struct's eventID field is not filled
     * from cbEventID.
     */
    public int getRegFirstCBEvent(long[] cbEventID, ExtCBEventInfo extCBEventInfo)
    {
        return JavaWrapper.getRegFirstCBEvent(cbEventID, extCBEventInfo);
    }

    public int getRegNextCBEvent(long[] cbEventID, ExtCBEventInfo extCBEventInfo)
    {
        return JavaWrapper.getRegNextCBEvent(cbEventID, extCBEventInfo);
    }

    public int setCBEvent(long cbEventID, long flags)
    {
        return JavaWrapper.setCBEvent(cbEventID, flags);
    }

    public int registerCallback(String fileName, String cbEventName, CallbackFuncInterface callbackFunc, long param)
    {
        // Registration goes to registerCallback2, while unregisterCallback below forwards to the
        // same-named JavaWrapper method with the same four arguments.
        return JavaWrapper.registerCallback2(fileName, cbEventName, callbackFunc, param);
    }

    public int unregisterCallback(String fileName, String cbEventName, CallbackFuncInterface callbackFunc, long param)
    {
        return JavaWrapper.unregisterCallback(fileName, cbEventName, callbackFunc, param);
    }

    public int addFrameAttribTempl(ExtFrameAttribInfo extFrameAttribInfo)
    {
        // Routed to JavaWrapper.addFrameAttribTempl2.
        return JavaWrapper.addFrameAttribTempl2(extFrameAttribInfo);
    }

    public int removeFrameAttribTempl(String attribName)
    {
        return JavaWrapper.removeFrameAttribTempl(attribName);
    }

    public int createFilterChain(String fileName, String name, long[] filterChainID)
    {
        // filterChainID is a one-element out array.
        return JavaWrapper.createFilterChain(fileName, name, filterChainID);
    }

    public int removeFilterChain(long filterChainID)
    {
        return JavaWrapper.removeFilterChain(filterChainID);
    }

    public int addToFilterChain(long filterChainID, long filterID, long position)
    {
        return JavaWrapper.addToFilterChain(filterChainID, filterID, position);
    }

    public int removeFromFilterChain(long filterChainID, long position)
    {
        return JavaWrapper.removeFromFilterChain(filterChainID, position);
    }

    public int getFilteredFrame(long filterChainID, int inFrameID, int[] outFrameID)
    {
        // outFrameID is a one-element out array.
        return JavaWrapper.getFilteredFrame(filterChainID, inFrameID, outFrameID);
    }

    /**
     * Raw enumeration behind getFilterChainsList. That method shows how these calls are combined:
     * a sizing call, allocation of filterIDs, filterNamesSize plus one, then a second call on the
     * same struct.
     */
    public int getFirstFilterChain(long[] filterChainID, ExtFilterChainInfo filterChainInfo)
    {
        return JavaWrapper.getFirstFilterChain(filterChainID, filterChainInfo);
    }

    public int getNextFilterChain(long[] filterChainID, ExtFilterChainInfo filterChainInfo)
    {
        return JavaWrapper.getNextFilterChain(filterChainID, filterChainInfo);
    }

    public int getFilterChainInfo(long filterChainID, ExtFilterChainInfo filterChainInfo)
    {
        // Takes a chain ID directly instead of walking the enumeration. The struct is passed
        // through as given, without the sizing steps that getFilterChainsList applies.
        return JavaWrapper.getFilterChainInfo(filterChainID, filterChainInfo);
    }

    public int createFilterInst(long filterID, String name, long[] filterInstID)
    {
        return JavaWrapper.createFilterInst(filterID, name, filterInstID);
    }

    public int deleteFilterInst(long filterInstID)
    {
        return JavaWrapper.deleteFilterInst(filterInstID);
    }

    /**
     * Raw enumeration behind getFilterInstsList; here filterID is a long, while the list method
     * takes an int.
     */
    public int getFirstFilterInst(long filterID, long[] filterInstID, String[] name)
    {
        return JavaWrapper.getFirstFilterInst(filterID, filterInstID, name);
    }

    public int getNextFilterInst(long filterID, long[] filterInstID, String[] name)
    {
        return JavaWrapper.getNextFilterInst(filterID, filterInstID, name);
    }

    public int setFilterPar(long filterInstID, int parID, Buffer paramBuff, int paramSize)
    {
        return JavaWrapper.setFilterPar(filterInstID, parID, paramBuff, paramSize);
    }

    public int getFilterPar(long filterInstID, int parID, ItemInfo itemInfo, int[] bufferSize)
    {
        return JavaWrapper.getFilterPar(filterInstID, parID, itemInfo, bufferSize);
    }

    public int saveFilterChainsToFile(String filename)
    {
        return JavaWrapper.saveFilterChainsToFile(filename);
    }

    public int createFrame(int[] frameID, long width, long height, int type, String name)
    {
        // frameID is a one-element out array; width and height go as long, type as int.
        return JavaWrapper.createFrame(frameID, width, height, type, name);
    }

    public int getFrameCount(String fileName, int[] count)
    {
        return JavaWrapper.getFrameCount(fileName, count);
    }

    /**
     * The final modifier on fileName only stops this method from reassigning it; callers see no
     * difference.
     */
    public int loadFrame(int[] frameID, final String fileName, int flags)
    {
        return JavaWrapper.loadFrame(frameID, fileName, flags);
    }

    public int saveFrame(int frameID, String fileName, long flags)
    {
        return JavaWrapper.saveFrame(frameID, fileName, flags);
    }

    public int duplicateFrame(int frameID, int[] newframeID)
    {
        return JavaWrapper.duplicateFrame(frameID, newframeID);
    }

    /**
     * Raw enumeration behind getFrameIDsList.
     */
    public int getFirstFrame(int[] frameID)
    {
        return JavaWrapper.getFirstFrame(frameID);
    }

    public int getNextFrame(int[] frameID)
    {
        return JavaWrapper.getNextFrame(frameID);
    }

    public int openFrame(int frameID, long[] refCount)
    {
        // refCount is a one-element out array; closeFrame below takes the same shape.
        return JavaWrapper.openFrame(frameID, refCount);
    }

    public int closeFrame(int frameID, long[] refCount)
    {
        return JavaWrapper.closeFrame(frameID, refCount);
    }

    public int lockFrame(int frameID, long timeMicroSeconds)
    {
        return JavaWrapper.lockFrame(frameID, timeMicroSeconds);
    }

    public int unlockFrame(int frameID)
    {
        return JavaWrapper.unlockFrame(frameID);
    }

    public int setFrameType(int frameID, int type)
    {
        return JavaWrapper.setFrameType(frameID, type);
    }

    public int getFrameType(int frameID, int[] type)
    {
        return JavaWrapper.getFrameType(frameID, type);
    }

    public int setFrameSize(int frameID, long width, long height)
    {
        return JavaWrapper.setFrameSize(frameID, width, height);
    }

    public int getFrameSize(int frameID, long[] width, long[] height)
    {
        return JavaWrapper.getFrameSize(frameID, width, height);
    }

    public int setFrameData(int frameID, Buffer frameData, long bufferSize)
    {
        // bufferSize travels as a separate long next to the Buffer and is not checked here against
        // the Buffer's capacity.
        return JavaWrapper.setFrameData(frameID, frameData,bufferSize);
    }

    public int getFrameData(int frameID, Buffer frameData, long[] size, int reserved)
    {
        // size is a one-element out array; reserved is forwarded as given.
        return JavaWrapper.getFrameData(frameID, frameData, size, reserved);
    }

    public int getLockedFrameBuff(int frameID, ByteBufferRef buffRef, long[] rarr, long timeout_microsec)
    {
        // buffRef is a holder the native side fills, and rarr is a long out array; the timeout
        // goes through unchanged.
        return JavaWrapper.getLockedFrameBuff(frameID, buffRef, rarr, timeout_microsec);
    }

    public int loadFrameData(int frameID, String fileName, long flags)
    {
        return JavaWrapper.loadFrameData(frameID, fileName, flags);
    }

    public int setFrameName(int frameID, String name)
    {
        return JavaWrapper.setFrameName(frameID, name);
    }

    public int getFrameName(int frameID, String[] name)
    {
        return JavaWrapper.getFrameName(frameID, name);
    }

    public int setFrameCreatorName(int frameID, String name)
    {
        return JavaWrapper.setFrameCreatorName(frameID, name);
    }

    public int getFrameCreatorName(int frameID, String[] name)
    {
        return JavaWrapper.getFrameCreatorName(frameID, name);
    }

    public int setFrameLogPath(int frameID, String logPath)
    {
        return JavaWrapper.setFrameLogPath(frameID, logPath);
    }

    public int getFrameLogPath(int frameID, String[] logPath)
    {
        return JavaWrapper.getFrameLogPath(frameID, logPath);
    }

    public int getFrameFileName(int frameID, String[] fileName)
    {
        return JavaWrapper.getFrameFileName(frameID, fileName);
    }

    public int addFrameAttrib(int frameID, String name, String description, int type, byte[] data, long size)
    {
        // Unlike setFrameAttrib and getFrameAttrib, which take a Buffer, this method takes a
        // byte[] together with an explicit size.
        return JavaWrapper.addFrameAttrib(frameID, name, description, type, data, size);
    }

    public int setFrameAttrib(int frameID, String name, Buffer data, long size)
    {
        return JavaWrapper.setFrameAttrib(frameID, name, data, size);
    }

    public int getFrameAttrib(int frameID, String name, Buffer data, long[] size, int[] type)
    {
        return JavaWrapper.getFrameAttrib(frameID, name, data, size, type);
    }

    public int removeAttrib(int frameID, String name)
    {
        return JavaWrapper.removeAttrib(frameID, name);
    }

    public int removeAllAttribs(int frameID)
    {
        return JavaWrapper.removeAllAttribs(frameID);
    }

    /**
     * Raw enumeration behind getFrameAttribsList.
     */
    public int getFrameFirstAttrib(int frameID, long[] itemID, ExtFrameAttrib attrib)
    {
        return JavaWrapper.getFrameFirstAttrib(frameID, itemID, attrib);
    }

    public int getFrameNextAttrib(int frameID, long[] itemID, ExtFrameAttrib attrib)
    {
        return JavaWrapper.getFrameNextAttrib(frameID, itemID, attrib);
    }

    public int createSubframe(int mainFrameID, int[] subFrameID, long width, long height, int type)
    {
        // subFrameID is a one-element out array. The subframe methods below take the main frame ID
        // and a subframe ID together.
        return JavaWrapper.createSubframe(mainFrameID, subFrameID, width, height, type);
    }

    public int getSubframeCount(int mainFrameID, int[] subFrameCount)
    {
        return JavaWrapper.getSubframeCount(mainFrameID, subFrameCount);
    }

    public int getSubframeType(int mainFrameID, int subFrameID, int[] type)
    {
        return JavaWrapper.getSubframeType(mainFrameID, subFrameID, type);
    }

    public int setSubframeType(int mainFrameID, int subFrameID, int type)
    {
        return JavaWrapper.setSubframeType(mainFrameID, subFrameID, type);
    }

    public int getSubframeSize(int mainFrameID, int subFrameID, long[] width, long[] height)
    {
        return JavaWrapper.getSubframeSize(mainFrameID, subFrameID, width, height);
    }

    public int setSubframeSize(int mainFrameID, int subFrameID, long width, long height)
    {
        return JavaWrapper.setSubframeSize(mainFrameID, subFrameID, width, height);
    }

    public int setSubframeData(int mainFrameID, int subFrameID, Buffer frameData, long bufferSize)
    {
        return JavaWrapper.setSubframeData(mainFrameID, subFrameID, frameData, bufferSize);
    }

    public int getSubframeData(int mainFrameID, int subFrameID,Buffer frameData, long[] size, int reserved)
    {
        return JavaWrapper.getSubframeData(mainFrameID, subFrameID, frameData, size, reserved);
    }

    public int getLockedSubframeBuff(int mainFrameID, int subFrameID, ByteBufferRef buffRef, long[] rarr, long timeout_microsec)
    {
        // Subframe counterpart of getLockedFrameBuff, with the same holder, out array and timeout.
        return JavaWrapper.getLockedSubframeBuff(mainFrameID, subFrameID, buffRef, rarr, timeout_microsec);
    }

    public int setSubframeName(int mainFrameID, int subFrameID, String name)
    {
        return JavaWrapper.setSubframeName(mainFrameID, subFrameID, name);
    }

    public int getSubframeName(int mainFrameID, int subFrameID, String[] name)
    {
        return JavaWrapper.getSubframeName(mainFrameID, subFrameID, name);
    }

    public int getServiceFrame(int serviceFrameType, long param, int[] frameID)
    {
        // frameID is a one-element out array.
        return JavaWrapper.getServiceFrame(serviceFrameType, param, frameID);
    }

    public int serverConnect(String serverAddress, String serverUser, String serverPassword, int[] servSessionID)
    {
        // All four arguments go to the native call as given, and servSessionID is a one-element
        // out array. Most server methods below take an int session ID as their first argument.
        return JavaWrapper.serverConnect(serverAddress, serverUser, serverPassword, servSessionID);
    }

    public int serverDisconnect(int servSessionID)
    {
        return JavaWrapper.serverDisconnect(servSessionID);
    }

    public int serverSendCommand(int servSessionID, String pszCommand, Buffer rmessage, long[] rpszSize)
    {
        return JavaWrapper.serverSendCommand(servSessionID, pszCommand, rmessage, rpszSize);
    }

    public int saveServerCredentials(String serverAddress, String user, String password)
    {
        return JavaWrapper.saveServerCredentials(serverAddress, user, password);
    }

    /**
     * Two one-element out arrays, for address and user.
     */
    public int getSavedServerCredentials(String[] serverAddress, String[] user)
    {
        return JavaWrapper.getSavedServerCredentials(serverAddress, user);
    }

    public int getServerConfigCount(int servSessionID, int cfgType, String cfgName, String devName, int[] count)
    {
        return JavaWrapper.getServerConfigCount(servSessionID, cfgType, cfgName, devName, count);
    }

    public int getServerFirstConfigInfo(int servSessionID, int cfgType, String cfgName, String devName, int[] itemID, ExtConfigInfo cfgInfo)
    {
        // itemID is filled here and passed back to getServerNextConfigInfo, which takes the
        // session but no type, name or device filter.
        return JavaWrapper.getServerFirstConfigInfo(servSessionID, cfgType, cfgName, devName, itemID, cfgInfo);
    }

    public int getServerNextConfigInfo(int servSessionID, int[] itemID, ExtConfigInfo cfgInfo)
    {
        return JavaWrapper.getServerNextConfigInfo(servSessionID, itemID, cfgInfo);
    }

    public int getServerConfigInfo(int servSessionID, int cfgType, String cfgName, String devName, double cfgID, ExtConfigInfo cfgInfo)
    {
        // The configuration ID is a double here, as in setServerConfigInfo, removeServerConfig and
        // the config data methods.
        return JavaWrapper.getServerConfigInfo(servSessionID, cfgType, cfgName, devName, cfgID, cfgInfo);
    }

    public int setServerConfigInfo(int servSessionID, double cfgID, ExtConfigInfo cfgInfo)
    {
        return JavaWrapper.setServerConfigInfo(servSessionID, cfgID, cfgInfo);
    }

    public int addServerConfig(int servSessionID, ExtConfigInfo cfgInfo, Buffer cfgData, long cfgDataSize)
    {
        return JavaWrapper.addServerConfig(servSessionID, cfgInfo, cfgData, cfgDataSize);
    }

    public int removeServerConfig(int servSessionID, int cfgType, String cfgName, String devName, double cfgID)
    {
        return JavaWrapper.removeServerConfig(servSessionID, cfgType, cfgName, devName, cfgID);
    }

    public int getServerConfigData(int servSessionID, int cfgType, String cfgName, String devName, double cfgID, String dataName, Buffer rbuff, long[] rarr)
    {
        return JavaWrapper.getServerConfigData(servSessionID, cfgType, cfgName, devName, cfgID, dataName, rbuff, rarr);
    }

    public int setServerConfigData(int servSessionID, int cfgType, String cfgName, String devName, double cfgID, String dataName, Buffer abuff, long barrsize)
    {
        return JavaWrapper.setServerConfigData(servSessionID, cfgType, cfgName, devName, cfgID, dataName, abuff, barrsize);
    }

    public int savePluginConfig(String fileName, int itemID, int type, Buffer configBuff, long buffSize)
    {
        // buffSize is a plain long here, while loadPluginConfig takes it as a long out array.
        return JavaWrapper.savePluginConfig(fileName, itemID, type, configBuff, buffSize);
    }

    public int loadPluginConfig(String fileName, int itemID, int type, Buffer configBuff, long[] buffSize)
    {
        return JavaWrapper.loadPluginConfig(fileName, itemID, type, configBuff, buffSize);
    }

    public int getCalibrationType(int itemID, int mpxType, int[] calibType, int[] matrixCount)
    {
        // calibType and matrixCount are one-element out arrays; setCalibrationType takes the same
        // two as plain ints.
        return JavaWrapper.getCalibrationType(itemID, mpxType, calibType, matrixCount);
    }

    public int setCalibrationType(int itemID, int mpxType, int calibType, int matrixCount)
    {
        return JavaWrapper.setCalibrationType(itemID, mpxType, calibType, matrixCount);
    }

    public int getCalibrationMatrix(int itemID, int mpxType, int index, Buffer dest, long[] size)
    {
        return JavaWrapper.getCalibrationMatrix(itemID, mpxType, index, dest, size);
    }

    public int setCalibrationMatrix(int itemID, int mpxType, int index, Buffer source, long size)
    {
        return JavaWrapper.setCalibrationMatrix(itemID, mpxType, index, source, size);
    }

    public int getCalibrationMatrixInfoData(int itemID, int mpxType , int index, Buffer dest, long[] size)
    {
        return JavaWrapper.getCalibrationMatrixInfoData(itemID, mpxType, index, dest, size);
    }

    public int setCalibrationMatrixInfoData(int itemID, int mpxType , int index, Buffer source, long size)
    {
        return JavaWrapper.setCalibrationMatrixInfoData(itemID, mpxType, index, source, size);
    }

    /**
     * outFrameID is a one-element out array; energy goes through as a double.
     */
    public int getCalibratedFrame(int itemID, int frameID, int[] outFrameID, double energy)
    {
        return JavaWrapper.getCalibratedFrame(itemID, frameID, outFrameID, energy);
    }

    public int getLicenseInfo(String[] licInfo)
    {
        return JavaWrapper.getLicenseInfo(licInfo);
    }

    public int checkLicense(String itemName, int itemCathegory, int itemType, int itemID, int devCathegory, int devType, int devID, boolean[] result)
    {
        // result is a one-element boolean out array, separate from the int status returned.
        return JavaWrapper.checkLicense(itemName, itemCathegory, itemType, itemID, devCathegory, devType, devID, result);
    }

    public int mpxCtrlGetFirstMpx(int[] devID, int[] devNameSize)
    {
        // This is the pair used by mpxCtrlGetMpxsList, which passes its count array in the
        // devNameSize slot.
        return JavaWrapper.mpxCtrlGetFirstMpx(devID, devNameSize);
    }

    public int mpxCtrlGetNextMpx(int[] devID)
    {
        return JavaWrapper.mpxCtrlGetNextMpx(devID);
    }

    public int mpxCtrlFindNewMpxs()
    {
        return JavaWrapper.mpxCtrlFindNewMpxs();
    }

    public int mpxCtrlReconnectMpx(int mpxID)
    {
        return JavaWrapper.mpxCtrlReconnectMpx(mpxID);
    }

    public int mpxCtrlGetHwInfoCount(int mpxID, int[] hwInfoCount)
    {
        return JavaWrapper.mpxCtrlGetHwInfoCount(mpxID, hwInfoCount);
    }

    public int mpxCtrlGetHwInfoItem(int mpxID, int itemIdx, HwInfoItem extHwInfoItem, int[] infoItemSize)
    {
        return JavaWrapper.mpxCtrlGetHwInfoItem(mpxID, itemIdx, extHwInfoItem, infoItemSize);
    }

    public int mpxCtrlSetHwInfoItem(int mpxID, int itemIdx, Buffer infoItemBuff, int buffSize)
    {
        return JavaWrapper.mpxCtrlSetHwInfoItem(mpxID, itemIdx, infoItemBuff, buffSize);
    }

    public int mpxCtrlSetCustomName(int mpxID, String name)
    {
        return JavaWrapper.mpxCtrlSetCustomName(mpxID, name);
    }

    public int mpxCtrlGetCustomName(int mpxID, String[] name)
    {
        return JavaWrapper.mpxCtrlGetCustomName(mpxID, name);
    }

    public int mpxCtrlTryLockDevice(int mpxID, boolean[] result, long timeout_microsec)
    {
        // result is a boolean out array kept apart from the returned status; the timeout goes
        // through unchanged.
        return JavaWrapper.mpxCtrlTryLockDevice(mpxID, result, timeout_microsec);
    }

    public int mpxCtrlReleaseDevice(int mpxID)
    {
        return JavaWrapper.mpxCtrlReleaseDevice(mpxID);
    }

    public int mpxCtrlGetLockOwnerID(int mpxID, long[] lockOwner)
    {
        return JavaWrapper.mpxCtrlGetLockOwnerID(mpxID, lockOwner);
    }

    public int mpxCtrlReviveMpxDevice(int mpxID)
    {
        return JavaWrapper.mpxCtrlReviveMpxDevice(mpxID);
    }

    public int mpxCtrlSaveMpxCfg(int mpxID, String filename)
    {
        // JavaWrapper's variant takes a third argument, which this method always passes as null;
        // mpxCtrlLoadMpxCfg does the same.
        return JavaWrapper.mpxCtrlSaveMpxCfg(mpxID, filename, null);
    }

    public int mpxCtrlLoadMpxCfg(int mpxID, String filename)
    {
        return JavaWrapper.mpxCtrlLoadMpxCfg(mpxID, filename, null);
    }

    public int mpxCtrlSaveMpxCfgAsDefault(int mpxID)
    {
        return JavaWrapper.mpxCtrlSaveMpxCfgAsDefault(mpxID);
    }

    public int mpxCtrlSetDevSpecAcqPars(int mpxID, Buffer inBuff, long inBuffSize)
    {
        // In both directions the sizes travel as separate longs beside the buffers and are not
        // checked here against buffer capacity.
        return JavaWrapper.mpxCtrlSetDevSpecAcqPars(mpxID, inBuff, inBuffSize);
    }

    public int mpxCtrlGetDevSpecAcqPars(int mpxID, Buffer outBuff, long outbuffSize)
    {
        return JavaWrapper.mpxCtrlGetDevSpecAcqPars(mpxID, outBuff, outbuffSize);
    }

    public int mpxCtrlSetPolarity(int mpxID, boolean isNegativePolarity)
    {
        return JavaWrapper.mpxCtrlSetPolarity(mpxID, isNegativePolarity);
    }

    public int mpxCtrlGetPolarity(int mpxID, boolean[] isNegativeResult)
    {
        return JavaWrapper.mpxCtrlGetPolarity(mpxID, isNegativeResult);
    }

    public int mpxCtrlSetAcqMode(int mpxID, int acqMode)
    {
        return JavaWrapper.mpxCtrlSetAcqMode(mpxID, acqMode);
    }

    public int mpxCtrlGetAcqMode(int mpxID, int[] acqMode)
    {
        return JavaWrapper.mpxCtrlGetAcqMode(mpxID, acqMode);
    }

    public int mpxCtrlSetHwTimer(int mpxID, int timerMode)
    {
        return JavaWrapper.mpxCtrlSetHwTimer(mpxID, timerMode);
    }

    public int mpxCtrlGetHwTimer(int mpxID, int[] hwTimer)
    {
        return JavaWrapper.mpxCtrlGetHwTimer(mpxID, hwTimer);
    }

    public int mpxCtrlSetDACsDefault(int mpxID)
    {
        return JavaWrapper.mpxCtrlSetDACsDefault(mpxID);
    }

    public int mpxCtrlSetDACs(int mpxID, short[] dacValues, int itemsize, int selBoard)
    {
        // The caller's dacValues array is passed together with itemsize and the board selector;
        // mpxCtrlGetDACs below has the same shape.
        return JavaWrapper.mpxCtrlSetDACs(mpxID, dacValues, itemsize, selBoard);
    }

    public int mpxCtrlGetDACs(int mpxID, short[] dacValues, int itemsize, int selBoard)
    {
        return JavaWrapper.mpxCtrlGetDACs(mpxID, dacValues, itemsize, selBoard);
    }

    public int mpxCtrlGetSingleDACAnalog(int mpxID, double[] dacValues, int itemsize, int dacidx, int selBoard, int scanitems)
    {
        return JavaWrapper.mpxCtrlGetSingleDACAnalog(mpxID, dacValues, itemsize, dacidx, selBoard, scanitems);
    }

    public int mpxCtrlGetDACsAnalog(int mpxID, double[] values, int itemsize, int selBoard)
    {
        return JavaWrapper.mpxCtrlGetDACsAnalog(mpxID, values, itemsize, selBoard);
    }

    public int mpxCtrlRefreshDACs(int mpxID)
    {
        return JavaWrapper.mpxCtrlRefreshDACs(mpxID);
    }

    public int mpxCtrlGetDACsNames(int mpxID, StringArrayRef namesArray, IntArrayRef accuracyArray, int[] arraysize)
    {
        // namesArray and accuracyArray are holder objects passed to the native call; arraysize is
        // a one-element int out array.
        return JavaWrapper.mpxCtrlGetDACsNames(mpxID, namesArray, accuracyArray, arraysize);
    }

    public int mpxCtrlSetExtDAC(int mpxID, int selectedDAC, double outValue)
    {
        return JavaWrapper.mpxCtrlSetExtDAC(mpxID, selectedDAC, outValue);
    }

    public int mpxCtrlGetExtDAC(int mpxID, int[] selectedDAC, double[] outValue)
    {
        // Both arguments are one-element out arrays, matching the two inputs of mpxCtrlSetExtDAC.
        return JavaWrapper.mpxCtrlGetExtDAC(mpxID, selectedDAC, outValue);
    }

    public int mpxCtrlSetPixelsCfg(int mpxID, Buffer pixCfgBuff, int itemSize, int selBoard)
    {
        // The buffer, item size and board selector go through unchanged; mpxCtrlGetPixelsCfg
        // mirrors this.
        return JavaWrapper.mpxCtrlSetPixelsCfg(mpxID, pixCfgBuff, itemSize, selBoard);

    }

    public int mpxCtrlGetPixelsCfg(int mpxID, Buffer pixCfgBuff, int itemSize, int selBoard)
    {
        return JavaWrapper.mpxCtrlGetPixelsCfg(mpxID, pixCfgBuff, itemSize, selBoard);
    }

    public int mpxCtrlResetPixelsCfg(int mpxID, int selBoard)
    {
        return JavaWrapper.mpxCtrlResetPixelsCfg(mpxID, selBoard);
    }

    public int mpxCtrlSetSuperMatrixPixCfg(int mpxID, Buffer pixCfgBuff, int itemSize)
    {
        return JavaWrapper.mpxCtrlSetSuperMatrixPixCfg(mpxID, pixCfgBuff, itemSize);
    }

    public int mpxCtrlGetSuperMatrixPixCfg(int mpxID, Buffer pixCfgBuff, int itemSize)
    {
        return JavaWrapper.mpxCtrlGetSuperMatrixPixCfg(mpxID, pixCfgBuff, itemSize);
    }

    public int mpxCtrlRefreshPixelsCfg(int mpxID)
    {
        return JavaWrapper.mpxCtrlRefreshPixelsCfg(mpxID);
    }

    public int mpxCtrlSetSuppressMasked(int mpxID, boolean suppressMasked)
    {
        return JavaWrapper.mpxCtrlSetSuppressMasked(mpxID, suppressMasked);
    }

    public int mpxCtrlGetSuppressMasked(int mpxID, boolean[] suppressedMasked)
    {
        return JavaWrapper.mpxCtrlGetSuppressMasked(mpxID, suppressedMasked);
    }

    public int mpxCtrlSetAutoConvToSM(int mpxID, boolean autoConv)
    {
        return JavaWrapper.mpxCtrlSetAutoConvToSM(mpxID, autoConv);
    }

    public int mpxCtrlGetAutoConvToSM(int mpxID, boolean[] autoConv)
    {
        return JavaWrapper.mpxCtrlGetAutoConvToSM(mpxID, autoConv);
    }

    public int mpxCtrlConvToSuperMatrix(int mpxID, byte[] srcConf, Buffer dst, long size, int cfgType)
    {
        // The source is a byte[] and the destination a Buffer; size and cfgType go through
        // unchanged. mpxCtrlConvFromSuperMatrix has the same shape.
        return JavaWrapper.mpxCtrlConvToSuperMatrix(mpxID, srcConf, dst, size, cfgType);
    }

    public int mpxCtrlConvFromSuperMatrix(int mpxID, byte[] srcConf, Buffer dst, long size, int cfgType)
    {
        return JavaWrapper.mpxCtrlConvFromSuperMatrix(mpxID, srcConf, dst, size, cfgType);
    }

    public int mpxCtrlSetMatrixLayout(int mpxID, int width, int height, int[] matrix, int[] quadChipMapping, boolean bLinkSubFrames)
    {
        // The caller's matrix and quadChipMapping arrays are passed as they are; the getter below
        // takes every layout value as an array.
        return JavaWrapper.mpxCtrlSetMatrixLayout(mpxID, width, height, matrix, quadChipMapping, bLinkSubFrames);
    }

    public int mpxCtrlGetMatrixLayout(int mpxID, int[] width, int[] height, int[] matrix, int[] quadChipMapping, boolean[] bLinkSubFrames)
    {
        return JavaWrapper.mpxCtrlGetMatrixLayout(mpxID, width, height, matrix, quadChipMapping, bLinkSubFrames);
    }

    public int mpxCtrlLoadPixelsCfg(int mpxID, String fileName, boolean useLimits)
    {
        return JavaWrapper.mpxCtrlLoadPixelsCfg(mpxID, fileName, useLimits);
    }

    public int mpxCtrlSavePixelsCfg(int mpxID, String fileName, boolean useLimits)
    {
        return JavaWrapper.mpxCtrlSavePixelsCfg(mpxID, fileName, useLimits);
    }

    public int mpxCtrlLoadPixelsCfgAscii(int mpxID, String fileName, int cfgType, boolean useLimits)
    {
        return JavaWrapper.mpxCtrlLoadPixelsCfgAscii(mpxID, fileName, cfgType, useLimits);
    }

    public int mpxCtrlSavePixelsCfgAscii(int mpxID, String fileName, int cfgType, boolean useLimits)
    {
        return JavaWrapper.mpxCtrlSavePixelsCfgAscii(mpxID, fileName, cfgType, useLimits);
    }

    public int mpxCtrlPerformFrameAcq(int mpxID, int nFrames, double acqTime, long userParam, String fileName)
    {
        // nFrames, acqTime, userParam and fileName go through unchanged; mpxCtrlPerformIntegralAcq
        // takes the same list.
        return JavaWrapper.mpxCtrlPerformFrameAcq(mpxID, nFrames, acqTime, userParam, fileName);
    }

    public int mpxCtrlPerformIntegralAcq(int mpxID, int nFrames, double acqTime, long userParam, String fileName)
    {
        return JavaWrapper.mpxCtrlPerformIntegralAcq(mpxID, nFrames, acqTime, userParam, fileName);
    }

    public int mpxCtrlPerformTestPulseAcq(int mpxID, int nAcq, double[] voltsV, double testValue, long testDAC, long[] TP_Mode, boolean fixedPh)
    {
        // voltsV and TP_Mode are arrays passed as given.
        return JavaWrapper.mpxCtrlPerformTestPulseAcq(mpxID, nAcq, voltsV, testValue, testDAC, TP_Mode, fixedPh);
    }

    public int mpxCtrlPerformDigitalTest(int mpxID, long[] funcMode, int[] nDacVals, boolean showParams, double manualParam)
    {
        return JavaWrapper.mpxCtrlPerformDigitalTest(mpxID, funcMode, nDacVals, showParams, manualParam);
    }

    public int mpxCtrlAbortOperation(int mpxID)
    {
        return JavaWrapper.mpxCtrlAbortOperation(mpxID);
    }

    public int mpxCtrlTrigger(int mpxID, int stateCtrl)
    {
        return JavaWrapper.mpxCtrlTrigger(mpxID, stateCtrl);
    }

    public int mpxCtrlCloseFrames(int mpxID)
    {
        return JavaWrapper.mpxCtrlCloseFrames(mpxID);
    }

    /**
     * Adapts a 16-bit native read to the interface's int[] buffer through a temporary short array
     * of the same length. A null buffer throws NullPointerException before the native call.
     */
    public int mpxCtrlGetFrame16(int mpxID, int[] buffer, long index, long mode)
    {
        // The native fills 16-bit values; they are widened unsigned into the int[] of the interface.
        short[] buffer16 = new short[buffer.length];
        // The native writes into the temporary, never into buffer directly.
        int rc = JavaWrapper.mpxCtrlGetFrame16(mpxID, buffer16, index, mode);
        // The copy runs whatever rc is, so a failed call still overwrites buffer with the
        // temporary's contents, with zeros wherever the native wrote nothing. The mask keeps each
        // value unsigned: a stored short of -1 becomes 65535.
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = buffer16[i] & 0xffff;
        return rc;
    }

    public int mpxCtrlGetFrameDouble(int mpxID, double[] buffer, long index, long mode)
    {
        // The double[] goes to the native call directly, with no conversion step.
        return JavaWrapper.mpxCtrlGetFrameDouble(mpxID, buffer, index, mode);
    }

    public int mpxCtrlSaveFrame(int mpxID, String fname, int format, long frameIndex)
    {
        return JavaWrapper.mpxCtrlSaveFrame(mpxID, fname, format, frameIndex);
    }

    public int mpxCtrlGetFrameAttrib(int devID, int frameIndex, String attribName, Buffer dest, long[] size, int[] attribType)
    {
        // This parameter is named devID where neighbouring methods say mpxID; the value is
        // forwarded the same way.
        return JavaWrapper.mpxCtrlGetFrameAttrib(devID, frameIndex, attribName, dest, size, attribType);
    }

    public int mpxCtrlGetFrameID(int mpxID, int frameIdx, int[] frameID)
    {
        // frameIdx is an int index, and frameID is a one-element out array.
        return JavaWrapper.mpxCtrlGetFrameID(mpxID, frameIdx, frameID);
    }

    public int mpxCtrlGetDevInfo(int mpxID, DevInfo devInfo)
    {
        return JavaWrapper.mpxCtrlGetDevInfo(mpxID, devInfo);
    }

    public int mpxCtrlGetMedipixInfo(int mpxID, int[] chipCount, int[] deviceRows, String[] chipBoardID, String[] boardName)
    {
        // Four one-element out arrays, two of int and two of String.
        return JavaWrapper.mpxCtrlGetMedipixInfo(mpxID, chipCount, deviceRows, chipBoardID, boardName);
    }

    public int mpxCtrlGetAcqInfo(int mpxID, int[] acqNumber, int[] acqSetCount, int[] acqType, long[] frameSize)
    {
        return JavaWrapper.mpxCtrlGetAcqInfo(mpxID, acqNumber, acqSetCount, acqType, frameSize);
    }

    public int mpxCtrlGetConfigInfo(int mpxID, boolean[] fullyLoaded, long[] presentPartFlags)
    {
        return JavaWrapper.mpxCtrlGetConfigInfo(mpxID, fullyLoaded, presentPartFlags);
    }

    public int mpxCtrlGetInfoMsg(int mpxID, int[] msgType, String[] msg)
    {
        return JavaWrapper.mpxCtrlGetInfoMsg(mpxID, msgType, msg);
    }

    public int mpxCtrlGetChipID(int mpxID, int boardNum, String[] chipID)
    {
        return JavaWrapper.mpxCtrlGetChipID(mpxID, boardNum, chipID);
    }

    public int mpxCtrlAddChipAttrib(int mpxID, int boardNum, String attribName, String attribDescription, int attribType, Buffer abuff, long barrsize)
    {
        return JavaWrapper.mpxCtrlAddChipAttrib(mpxID, boardNum, attribName, attribDescription, attribType, abuff, barrsize);
    }

    public int mpxCtrlGetChipAttribData(int mpxID, int boardNum, String attribName, Buffer rbuff, long[] rarr, int[] rtype)
    {
        return JavaWrapper.mpxCtrlGetChipAttribData(mpxID, boardNum, attribName, rbuff, rarr, rtype);
    }

    public int mpxCtrlGetLockedChipAttribDataBuff(int mpxID, int boardNum, String attribName, ByteBufferRef buffRef, long[] rarr, int[] rtype, long timeout_microsec)
    {
        // buffRef is a holder the native fills. mpxCtrlUnlockChipAttrib below takes the same
        // device, board and attribute name.
        return JavaWrapper.mpxCtrlGetLockedChipAttribDataBuff(mpxID, boardNum, attribName, buffRef, rarr, rtype, timeout_microsec);
    }

    public int mpxCtrlUnlockChipAttrib(int mpxID, int boardNum, String attribName)
    {
        return JavaWrapper.mpxCtrlUnlockChipAttrib(mpxID, boardNum, attribName);
    }

    public int mpxCtrlSetChipAttribData(int mpxID, int boardNum, String attribName, Buffer abuff, long barrsize)
    {
        return JavaWrapper.mpxCtrlSetChipAttribData(mpxID, boardNum, attribName, abuff, barrsize);
    }

    public int mpxCtrlRemoveChipAttrib(int mpxID, int boardNum, String attribName)
    {
        return JavaWrapper.mpxCtrlRemoveChipAttrib(mpxID, boardNum, attribName);
    }

    public int mpxCtrlGetFirstChipAttrib(int mpxID, int boardNum, long[] itemID, String[] attribName, String[] attribDescription, int[] dataItemType, long[] dataItemSize)
    {
        // Only this first call takes boardNum; the next call has no board parameter, so boardNum
        // is given here alone.
        return JavaWrapper.mpxCtrlGetFirstChipAttrib(mpxID, boardNum, itemID, attribName, attribDescription, dataItemType, dataItemSize);
    }

    public int mpxCtrlGetNextChipAttrib(int mpxID, long[] itemID, String[] attribName, String[] attribDescription, int[] dataItemType, long[] dataItemSize)
    {
        // Takes the itemID array that the previous first/next call filled, plus four one-element
        // out arrays for the attribute's name, description, type and size.
        return JavaWrapper.mpxCtrlGetNextChipAttrib(mpxID, itemID, attribName, attribDescription, dataItemType, dataItemSize);
    }
}
