/*
 * Exposes device acquisition control to the host as named functions: it registers them through
 * PixelmanFuncsInterface.addFuncItem, each backed by a PluginFuncInterface handler that the host
 * calls with raw input and output pointers. initialize must run before any handler fires, because
 * every handler reads the static host interface and device manager it stores. Setter handlers
 * decode an I32 device ID (-1 selects every controller the manager holds) plus their arguments,
 * apply them to each selected MpxDeviceController and return 0 or -1. Getter handlers decode a U32
 * device ID, read one controller's AcqParameters, AcqSettings or status, and write the values to
 * the output pointer with Parameters.setDataToPointer.
 */
package cz.renvelin.pixelman.jmpxctrlui;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.callbacks.PluginFuncInterface;
import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.jplugininterface.structs.ExtParamInfo;
import cz.renvelin.pixelman.jmpxctrlui.data.AcqParameters;
import cz.renvelin.pixelman.jmpxctrlui.data.AcqSettings;
import cz.renvelin.pixelman.jmpxctrlui.data.AcqStatus;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.buffersutils.AbstractParameter;
import cz.renvelin.pixelman.shared.buffersutils.BOOL;
import cz.renvelin.pixelman.shared.buffersutils.CHAR;
import cz.renvelin.pixelman.shared.buffersutils.DOUBLE;
import cz.renvelin.pixelman.shared.buffersutils.I32;
import cz.renvelin.pixelman.shared.buffersutils.Parameters;
import cz.renvelin.pixelman.shared.buffersutils.STRING;
import cz.renvelin.pixelman.shared.buffersutils.U32;
import cz.renvelin.pixelman.shared.multidevmgr.DockView;
import cz.renvelin.pixelman.shared.multidevmgr.MultiDevMgrWithDockView;

import java.util.ArrayList;
import java.util.List;

/**
 * Static-only holder: all registration and dispatch go through the static fields below, so one
 * device manager serves every exported function.
 */
public class JMpxCtrlUIAPI {
    /**
     * Host interface used to register functions, log failures and read or write the host's
     * parameter buffers; null until initialize assigns it.
     */
    private static PixelmanFuncsInterface mFuncs = null;
    /**
     * Maps integer device IDs to controllers; each handler resolves its target devices through it.
     */
    private static MultiDevMgrWithDockView<MpxDeviceController, DockView> mManager;

    /**
     * Both fields are assigned before registerFunctions runs, because registration calls
     * mFuncs.addFuncItem and the handlers it registers look up mManager; each call to initialize
     * runs registerFunctions again.
     */
    public static void initialize(PixelmanFuncsInterface funcsInterface,MultiDevMgrWithDockView<MpxDeviceController, DockView> manager){
        JMpxCtrlUIAPI.mFuncs = funcsInterface;
        JMpxCtrlUIAPI.mManager = manager;
        registerFunctions();
    }


    // parameter type codes: 0 = BOOL, 1 = CHAR, 6 = I32, 7 = U32, 11 = DOUBLE, 12 = STRING
    private static void registerFunctions()
    {
        // One variable is reused for each descriptor; each is handed to addFuncItem right after it
        // is built.
        ExtFunctionInfo funcInfo;

        // Arguments in order: handler, input count, output count, input descriptors, output
        // descriptors (null when the function returns nothing), group name, function name and
        // description. The counts match the array lengths, e.g. 1 input and 0 outputs here. Each
        // ExtParamInfo is type code, element count and label.
        funcInfo = new ExtFunctionInfo(new StartHandler(), 1, 0, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Device ID (-1 = all)")
        }, null, "jmpxctrlui", "StartAcq", "Starts acquisition", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        funcInfo = new ExtFunctionInfo(new AbortHandler(), 1, 0, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Device ID (-1 = all)")
        }, null, "jmpxctrlui", "AbortAcq", "Aborts acquisition", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // Declared input order and types (I32, U32, U32, DOUBLE) must match the order
        // SetAcqParsHandler decodes them in, since Parameters reads the buffer positionally.
        funcInfo = new ExtFunctionInfo(new SetAcqParsHandler(), 4, 0, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Device ID (-1 = all)"),
                new ExtParamInfo(7, 1, "Acq. type"),
                new ExtParamInfo(7, 1, "Acq. count"),
                new ExtParamInfo(11, 1, "Acq. time")
        }, null, "jmpxctrlui", "SetAcqPars", "Sets acquisition parameters", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // The boolean uses type code 0 and is decoded as BOOL by SetAcqRepeatHandler; the U32
        // count is cast to int before it reaches the controller.
        funcInfo = new ExtFunctionInfo(new SetAcqRepeatHandler(), 4, 0, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Device ID (-1 = all)"),
                new ExtParamInfo(0, 1, "Repeat enabled"),
                new ExtParamInfo(7, 1, "Repeat count (0 == infinite)"),
                new ExtParamInfo(11, 1, "Delay between repeats")
        }, null, "jmpxctrlui", "SetAcqRepeat", "Sets repetition parameters", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // Output format travels as an I32 index, which the handler turns into file flags with
        // SharedFuncs.getFileFlagsFromIndex; the path uses type 12 and is decoded as STRING.
        funcInfo = new ExtFunctionInfo(new SetRawOutputHandler(), 4, 0, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Device ID (-1 = all)"),
                new ExtParamInfo(0, 1, "Raw output enabled"),
                new ExtParamInfo(6, 1, "Output format"),
                new ExtParamInfo(12, 1, "File path name")
        }, null, "jmpxctrlui", "SetRawOutput", "Sets raw output parameters", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // Same layout as SetRawOutput except the second input is a U32 filter chain ID instead of
        // an enable flag.
        funcInfo = new ExtFunctionInfo(new SetFiltOutputHandler(), 4, 0, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Device ID (-1 = all)"),
                new ExtParamInfo(7, 1, "Filter chain ID"),
                new ExtParamInfo(6, 1, "Output format"),
                new ExtParamInfo(12, 1, "File path name")
        }, null, "jmpxctrlui", "SetFiltOutput", "Set filtered output parameters", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // All four inputs are I32 and reach SetRepOutputParsHandler, which passes the three
        // settings to the controller unchanged.
        funcInfo = new ExtFunctionInfo(new SetRepOutputParsHandler(), 4, 0, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Device ID (-1 = all)"),
                new ExtParamInfo(6, 1, "Repeat output type (0=sufix, 1=separate dir.)"),
                new ExtParamInfo(6, 1, "Repeat digits (0=autodetect)"),
                new ExtParamInfo(6, 1, "Repeat start (0=start always from 0, 1=continue)")
        }, null, "jmpxctrlui", "SetRepOutputPars", "Sets repetition output parameters", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // Exported under the name SetImgPars while the handler class is SetImgPrasHandler; five
        // I32 inputs, the device ID followed by four image settings.
        funcInfo = new ExtFunctionInfo(new SetImgPrasHandler(), 5, 0, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Device ID (-1 = all)"),
                new ExtParamInfo(6, 1, "Colormap"),
                new ExtParamInfo(6, 1, "Image output"),
                new ExtParamInfo(6, 1, "Frame range type"),
                new ExtParamInfo(6, 1, "Integral range type")
        }, null, "jmpxctrlui", "SetImgPars", "Sets parameters for automatic image output", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // Four DOUBLE range bounds follow the device ID, in frame-from, frame-to, integral-from,
        // integral-to order, the same order SetImgRangesHandler reads them.
        funcInfo = new ExtFunctionInfo(new SetImgRangesHandler(), 5, 0, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Device ID (-1 = all)"),
                new ExtParamInfo(11, 1, "Frame range From"),
                new ExtParamInfo(11, 1, "Frame range To"),
                new ExtParamInfo(11, 1, "Integral range From"),
                new ExtParamInfo(11, 1, "Integral range To")
        }, null, "jmpxctrlui", "SetImgRanges", "Sets image ranges for automatic image output", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // Two inputs only: device ID and the incremental integral mode, passed to the controller
        // as an int.
        funcInfo = new ExtFunctionInfo(new SetIncIntegralHandler(), 2, 0, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Device ID (-1 = all)"),
                new ExtParamInfo(6, 1, "Inc. integral output (0=none, 1=data, 2=image, 3=data+image)")
        }, null, "jmpxctrlui", "SetIncIntegral", "Output of incremental integral", 0,0,0);
        mFuncs.addFuncItem(funcInfo);


        // The comment is a STRING input (type 12), in contrast with the getters, which return text
        // as fixed CHAR buffers.
        funcInfo = new ExtFunctionInfo(new SetComment(), 2, 0, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Device ID (-1 = all)"),
                new ExtParamInfo(12, 1, "Comment text")
        }, null, "jmpxctrlui", "SetComment", "Set comment", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // Device ID plus a BOOL flag handed straight to setSingleFile.
        funcInfo = new ExtFunctionInfo(new SetSingleFile(), 2, 0, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Device ID (-1 = all)"),
                new ExtParamInfo(0, 1, "Single file")
        }, null, "jmpxctrlui", "SetSingleFile", "Set single file", 0,0,0);
        mFuncs.addFuncItem(funcInfo);


        // Getters declare the device ID as U32 (type 7), so they address one device and have no -1
        // form; getController decodes it the same way. The seven outputs here must stay in the
        // order GetAcqProgressHandler writes them.
        funcInfo = new ExtFunctionInfo(new GetAcqProgressHandler(), 1, 7, new ExtParamInfo[]{
               new ExtParamInfo(7, 1, "Device ID")
        }, new ExtParamInfo[]{
                new ExtParamInfo(0, 1, "Acq. is running"),
                new ExtParamInfo(7, 1, "Number of completed acq."),
                new ExtParamInfo(11, 1, "Current acq. elapsed time"),
                new ExtParamInfo(11, 1, "Total time of acq. series"),
                new ExtParamInfo(11, 1, "Current acq. progress (%)"),
                new ExtParamInfo(11, 1, "Total progress (%)"),
                new ExtParamInfo(6, 1, "Repetition counter"),
        }, "jmpxctrlui", "GetAcqProgress", "Gets acquisition progress", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // Acquisition type and count are returned as I32, while SetAcqPars takes them as U32.
        funcInfo = new ExtFunctionInfo(new GetAcqParsHandler(), 1, 3, new ExtParamInfo[]{
               new ExtParamInfo(7, 1, "Device ID")
        }, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Acq. type"),
                new ExtParamInfo(6, 1, "Acq. count"),
                new ExtParamInfo(11, 1, "Acq. time"),
        }, "jmpxctrlui", "GetAcqPars", "Gets acquisition parameters", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        funcInfo = new ExtFunctionInfo(new GetAcqRepeatHandler(), 1, 3, new ExtParamInfo[]{
                new ExtParamInfo(7, 1, "Device ID")
        }, new ExtParamInfo[]{
                new ExtParamInfo(0, 1, "Repeat enabled"),
                new ExtParamInfo(6, 1, "Repeat count (0==infinite)"),
                new ExtParamInfo(11, 1, "Delay between repeats")
        }, "jmpxctrlui", "GetAcqRepeat", "Gets repetition parameters", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // The path comes back as type 1 with count 512, a fixed-length character buffer; the
        // handler builds CHAR(params.fileOutput, 512) to match that size.
        funcInfo = new ExtFunctionInfo(new GetRawOutputHandler(), 1, 3, new ExtParamInfo[]{
                new ExtParamInfo(7, 1, "Device ID")
        }, new ExtParamInfo[]{
                new ExtParamInfo(0, 1, "Raw output enabled"),
                new ExtParamInfo(6, 1, "Output format"),
                new ExtParamInfo(1, 512, "File path name")
        }, "jmpxctrlui", "GetRawOutput", "Gets raw outptu parameters", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // Mirrors GetRawOutput, with the filter chain ID as a U32 in place of the enable flag.
        funcInfo = new ExtFunctionInfo(new GetFiltOutputHandler(), 1, 3, new ExtParamInfo[]{
                new ExtParamInfo(7, 1, "Device ID")
        }, new ExtParamInfo[]{
                new ExtParamInfo(7, 1, "Filter Chain ID"),
                new ExtParamInfo(6, 1, "Output format"),
                new ExtParamInfo(1, 512, "File path name")
        }, "jmpxctrlui", "GetFiltOutput", "Gets filtered output parameters", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // Three I32 outputs read from AcqSettings rather than AcqParameters.
        funcInfo = new ExtFunctionInfo(new GetRepOutputParsHandler(), 1, 3, new ExtParamInfo[]{
                new ExtParamInfo(7, 1, "Device ID")
        }, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Repeat output type(0=file sufix, 1=separate dir.)"),
                new ExtParamInfo(6, 1, "Repeat digits (0=autodetect)"),
                new ExtParamInfo(6, 1, "Repeat start (0=start always from 0, 1=continue)")
        }, "jmpxctrlui", "GetRepOutputPars", "Gets repetition outptu parameters", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // Four I32 image settings, the same ones SetImgPars writes, in the same order.
        funcInfo = new ExtFunctionInfo(new GetImgParsHandler(), 1, 4, new ExtParamInfo[]{
                new ExtParamInfo(7, 1, "Device ID")
        }, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Colormap"),
                new ExtParamInfo(6, 1, "Image output"),
                new ExtParamInfo(6, 1, "Frame range type"),
                new ExtParamInfo(6, 1, "Integral range type")
        }, "jmpxctrlui", "GetImgPars", "Gets image parameters for automatic image output", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // Four DOUBLE bounds returned in the order SetImgRanges accepts them.
        funcInfo = new ExtFunctionInfo(new GetImgRangesHandler(), 1, 4, new ExtParamInfo[]{
                new ExtParamInfo(7, 1, "Device ID")
        }, new ExtParamInfo[]{
                new ExtParamInfo(11, 1, "Frame range From"),
                new ExtParamInfo(11, 1, "Frame range To"),
                new ExtParamInfo(11, 1, "Integral range From"),
                new ExtParamInfo(11, 1, "Integral range To")
        }, "jmpxctrlui", "GetImgRanges", "Gets image ranges for automatic image output", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // Single I32 output holding the incremental integral mode.
        funcInfo = new ExtFunctionInfo(new GetIncIntegralHandler(), 1, 1, new ExtParamInfo[]{
                new ExtParamInfo(7, 1, "Device ID")
        }, new ExtParamInfo[]{
                new ExtParamInfo(6, 1, "Inc. integral output (0=none, 1=data, 2=image, 3=data+image)")
        }, "jmpxctrlui", "GetIncIntegral", "Gets settings for output of incremental integral", 0,0,0);
        mFuncs.addFuncItem(funcInfo);


        // The comment is declared as a type-1 character buffer with count 2048; GetComment fills
        // it from controller.getComment().
        funcInfo = new ExtFunctionInfo(new GetComment(), 1, 1, new ExtParamInfo[]{
                new ExtParamInfo(7, 1, "Device ID")
        }, new ExtParamInfo[]{
                new ExtParamInfo(1, 2048, "Comment")
        }, "jmpxctrlui", "GetComment", "Gets comment text", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

        // One BOOL output read from controller.getSingleFile().
        funcInfo = new ExtFunctionInfo(new GetSingleFile(), 1, 1, new ExtParamInfo[]{
                new ExtParamInfo(7, 1, "Device ID")
        }, new ExtParamInfo[]{
                new ExtParamInfo(0, 1, "Single file enabled")
        }, "jmpxctrlui", "GetSingleFile", "Gets Single file", 0,0,0);
        mFuncs.addFuncItem(funcInfo);

    }

    /**
     * Resolves a setter's device ID into the controllers to act on. -1 returns
     * mManager.getControllers() as is. Any other ID yields a list of zero or one entries, e.g. ID
     * 3 with no controller logs "Invalid Device ID: 3" and returns an empty list. Callers then
     * report -1 when the list is empty.
     */
    private static List<MpxDeviceController> getControllers(int deviceID) {
        // Only the exact value -1 means all devices; other negative IDs go through the
        // single-device lookup and fail there if unknown.
        if(deviceID != -1){
            MpxDeviceController controller = mManager.getController(deviceID);
            List<MpxDeviceController> list = new ArrayList<>();
            if(controller != null){
                list.add(controller);
            }
            else{
                // The log call is the only failure report; the handler's return code tells the
                // caller nothing more than -1.
                mFuncs.logMsg("jmpxctrlui", "Executing exported function failed: Invalid Device ID: " + Integer.toString(deviceID), 0);
            }
            return list;
        }
        // With -1 the manager's list is returned directly, so an empty manager gives an empty list
        // and setters return -1.
        return mManager.getControllers();
    }

    /**
     * Getter counterpart of getControllers: decodes the input buffer and returns one controller or
     * null, so getters can bail out with -1 before building any output.
     */
    private static MpxDeviceController getController(long inPointer){
        // Only the first input field is decoded; every getter is registered with exactly one
        // input, the device ID.
        Parameters paramIn = new Parameters(inPointer, mFuncs, new AbstractParameter[]{
                new U32() //needed only DeviceID
        });

        // The decoded U32 is cast to int for the manager lookup, matching the int IDs setters pass
        // to getControllers.
        MpxDeviceController controller =  mManager.getController((int) paramIn.getParams()[0].getU32());
        if(controller == null){
            mFuncs.logMsg("jmpxctrlui", "Executing exported function failed: Invalid Device ID: " + paramIn.getParams()[0], 0);
        }
        return controller;
    }



    /**
     * Starts acquisition on each selected controller and returns the count of failures as a
     * negative number.
     */
    static class StartHandler implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            Parameters param = new Parameters(in, mFuncs, new AbstractParameter[]{
                    new I32() //needed only DeviceID
            });

            // The ID is decoded as I32 so that -1 can select every device.
            List<MpxDeviceController> list = getControllers(param.getParams()[0].getI32());

            int res = 0;
            for(MpxDeviceController controller : list) {
                // Each failing controller subtracts 1, e.g. three devices with two failures give
                // -2. When the list is empty the loop never runs and the result is 0.
                res += controller.startAcquisitionAPI() ? 0 : -1; //OK == 0, error !=0
            }
            return res;
        }
    }
    /**
     * Calls abortAcquisition on each selected controller; its outcome is not inspected.
     */
    static class AbortHandler implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            Parameters param = new Parameters(in, mFuncs, new AbstractParameter[]{
                    new I32() //needed only DeviceID
            });

            List<MpxDeviceController> list = getControllers(param.getParams()[0].getI32());

            for(MpxDeviceController controller : list) {
                controller.abortAcquisition();
            }
            // -1 only when no controller was selected, i.e. an unknown single ID or an empty
            // manager.
            return list.size() > 0 ? 0 : -1; //ok or error
        }
    }

    /**
     * Applies acquisition type, count and time to each selected controller.
     */
    static class SetAcqParsHandler implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            Parameters param = new Parameters(in, mFuncs, new AbstractParameter[]{
                    new I32(), //DeviceID
                    new U32(), //acqType
                    new U32(), //acqCount
                    new DOUBLE() //acqTime
            });
            // Index positions follow the decoder array above: 0 device, 1 type, 2 count, 3 time.
            AbstractParameter[] params = param.getParams();
            List<MpxDeviceController> list = getControllers(params[0].getI32());
            for(MpxDeviceController controller : list) {
                // Both U32 values are narrowed to int for setAcqParams.
                controller.setAcqParams((int)params[1].getU32(), (int)params[2].getU32(), params[3].getDOUBLE());
            }

            return list.size() > 0 ? 0 : -1; //ok or error
        }
    }

    /**
     * Applies repeat enable, repeat count and delay to each selected controller.
     */
    static class SetAcqRepeatHandler implements  PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            Parameters param = new Parameters(in, mFuncs, new AbstractParameter[]{
                    new I32(), //DeviceID
                    new BOOL(),  //repeatEnabled
                    new U32(), //repeatCount
                    new DOUBLE() //delay
            });
            AbstractParameter[] params = param.getParams();
            List<MpxDeviceController> list = getControllers(params[0].getI32());
            for(MpxDeviceController controller : list) {
                // The count is cast to int; the delay is passed as a double without conversion.
                controller.setAcqRepeatParams(params[1].getBOOL(), (int)params[2].getU32(), params[3].getDOUBLE());
            }
            return list.size() > 0 ? 0 : -1; //ok or error
        }
    }


    /**
     * Sets raw output enable, format and path on each selected controller.
     */
    static class SetRawOutputHandler implements  PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            Parameters param = new Parameters(in, mFuncs, new AbstractParameter[]{
                    new I32(), //DeviceID
                    new BOOL(),  //fileOutputEnabled
                    new I32(), //fileOutType
                    new STRING() //fileOutput
            });
            AbstractParameter[] params = param.getParams();
            List<MpxDeviceController> list = getControllers(params[0].getI32());
            for(MpxDeviceController controller : list) {
                // The host sends a format index, and SharedFuncs.getFileFlagsFromIndex turns it
                // into the flag value the controller stores; GetRawOutputHandler converts back
                // with getIndexFromFileFlags.
                controller.setRawOutputParams(params[1].getBOOL(), SharedFuncs.getFileFlagsFromIndex( params[2].getI32()), params[3].getSTRING());
            }
            return list.size() > 0 ? 0 : -1; //ok or error
        }
    }

    /**
     * Sets filter chain, output format and path on each selected controller.
     */
    static class SetFiltOutputHandler implements  PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            Parameters param = new Parameters(in, mFuncs, new AbstractParameter[]{
                    new I32(), //DeviceID
                    new U32(),  //filterChainID
                    new I32(), //fileOutType
                    new STRING() //fileOutput
            });
            AbstractParameter[] params = param.getParams();
            List<MpxDeviceController> list = getControllers(params[0].getI32());
            for(MpxDeviceController controller : list) {
                // Same index-to-flags conversion as the raw output setter; the chain ID is cast
                // from U32 to int.
                controller.setFiltOutputParams( (int)params[1].getU32(), SharedFuncs.getFileFlagsFromIndex(params[2].getI32()), params[3].getSTRING());
            }
            return list.size() > 0 ? 0 : -1; //ok or error
        }
    }

    /**
     * Forwards three repetition output settings as plain ints.
     */
    static class SetRepOutputParsHandler implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            Parameters param = new Parameters(in, mFuncs, new AbstractParameter[]{
                    new I32(), //DeviceID
                    new I32(), //repOutput
                    new I32(), //repDigits
                    new I32() //repStart
            });
            AbstractParameter[] params = param.getParams();
            List<MpxDeviceController> list = getControllers(params[0].getI32());
            for(MpxDeviceController controller : list) {
                controller.setRepOutputParams(params[1].getI32(), params[2].getI32(), params[3].getI32());
            }
            return list.size() > 0 ? 0 : -1; //ok or error
        }
    }

    /**
     * Decodes five I32 values and forwards the last four to setImgParams in registered order.
     */
    static class SetImgPrasHandler implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            Parameters param = new Parameters(in, mFuncs, new AbstractParameter[]{
                    new I32(), //DeviceID
                    new I32(), //colorMap
                    new I32(), //imgOutputType
                    new I32(), //imgRangeFrame
                    new I32() //imgRangeIntegral
            });
            AbstractParameter[] params = param.getParams();
            List<MpxDeviceController> list = getControllers(params[0].getI32());
            for(MpxDeviceController controller : list) {
                controller.setImgParams(params[1].getI32(), params[2].getI32(), params[3].getI32(), params[4].getI32());
            }
            return list.size() > 0 ? 0 : -1; //ok or error
        }
    }

    /**
     * Forwards four DOUBLE range bounds to setImgRanges in the order they were decoded.
     */
    static class SetImgRangesHandler implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            Parameters param = new Parameters(in, mFuncs, new AbstractParameter[]{
                    new I32(), //DeviceID
                    new DOUBLE(), //imgRangeFrameFrom
                    new DOUBLE(), //imgRangeFrameTo
                    new DOUBLE(), //imgRangeIntFrom
                    new DOUBLE() //imgRangeIntTo
            });
            AbstractParameter[] params = param.getParams();
            List<MpxDeviceController> list = getControllers(params[0].getI32());
            for(MpxDeviceController controller : list) {
                controller.setImgRanges(params[1].getDOUBLE(), params[2].getDOUBLE(), params[3].getDOUBLE(), params[4].getDOUBLE());
            }
            return list.size() > 0 ? 0 : -1; //ok or error
        }
    }

    /**
     * Forwards the incremental integral mode to each selected controller.
     */
    static class SetIncIntegralHandler implements  PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            Parameters param = new Parameters(in, mFuncs, new AbstractParameter[]{
                    new I32(), //DeviceID
                    new I32() //incIntegral
            });
            AbstractParameter[] params = param.getParams();
            List<MpxDeviceController> list = getControllers(params[0].getI32());
            for(MpxDeviceController controller : list) {
                controller.setIncIntegral(params[1].getI32());
            }
            return list.size() > 0 ? 0 : -1; //ok or error
        }
    }

    /**
     * Sets the same comment text on each selected controller.
     */
    static class SetComment implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            Parameters param = new Parameters(in, mFuncs, new AbstractParameter[]{
                    new I32(), //DeviceID
                    new STRING() //comment
            });
            AbstractParameter[] params = param.getParams();
            List<MpxDeviceController> list = getControllers(params[0].getI32());
            for(MpxDeviceController controller : list) {
                controller.setComment(params[1].getSTRING());
            }
            return list.size() > 0 ? 0 : -1; //ok or error
        }
    }

    /**
     * Sets the single-file flag on each selected controller.
     */
    static class SetSingleFile implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            Parameters param = new Parameters(in, mFuncs, new AbstractParameter[]{
                    new I32(), //DeviceID
                    new BOOL()  //singleFile
            });
            AbstractParameter[] params = param.getParams();
            List<MpxDeviceController> list = getControllers(params[0].getI32());
            for(MpxDeviceController controller : list) {
                controller.setSingleFile(params[1].getBOOL());
            }
            return list.size() > 0 ? 0 : -1; //ok or error
        }
    }


    /**
     * Reports acquisition progress for one device; a null status from getAcqProgress is reported
     * as not running, and the call still succeeds.
     */
    static class GetAcqProgressHandler implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            MpxDeviceController controller = getController(in);
            if(controller == null){
                return -1;
            }
            AcqStatus status;
            boolean running;
            status = controller.getAcqProgress();
            // A fresh AcqStatus stands in for the missing status so the output can still be built;
            // only the four fields set here are given explicitly, the rest keep what new
            // AcqStatus() gives them.
            if(status == null){
                running = false;
                status = new AcqStatus();
                status.acqCount = 0;
                status.acqIndex = 0;
                status.repeatIndex = 0;
                status.repeatCount = 0;
            }
            else{
                running = true;
            }
            // Entry order must match the seven outputs registered for GetAcqProgress, since the
            // host reads the buffer positionally; acqIndex fills the completed-acquisitions slot.
            Parameters paramOut = new Parameters(new AbstractParameter[]{
                    new BOOL(running),  //running
                    new U32(status.acqIndex), //acqCompleted
                    new DOUBLE(status.acqRunTime), //curAcqTime
                    new DOUBLE(status.totalTime), //totalTime
                    new DOUBLE(status.acqProgress), //curAcqProgress
                    new DOUBLE(status.totalProgress), //totalAcqProgress
                    new I32(status.repeatIndex) //repetition counter
            });
            // Serialises the values into the host-provided output buffer; the return value 0
            // signals success only after this write.
            paramOut.setDataToPointer(mFuncs, out);
            return 0;
        }
    }

    /**
     * Returns acquisition type, count and time of one device from its AcqParameters.
     */
    static class GetAcqParsHandler implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            MpxDeviceController controller = getController(in);
            if(controller == null){
                return -1;
            }
            AcqParameters params = controller.getAcqParams();
            Parameters paramOut = new Parameters(new AbstractParameter[]{
                    new I32(params.acqType),  //acqType
                    new I32(params.acqCount), //count
                    new DOUBLE(params.acqTime) //acqTime
            });
            paramOut.setDataToPointer(mFuncs, out);
            return 0;
        }
    }

    /**
     * Reads the repeat settings from the same AcqParameters object that GetAcqParsHandler uses.
     */
    static class GetAcqRepeatHandler implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            MpxDeviceController controller = getController(in);
            if(controller == null){
                return -1;
            }
            AcqParameters params = controller.getAcqParams();
            Parameters paramOut = new Parameters(new AbstractParameter[]{
                    new BOOL(params.repeatEnabled),  //repeatEnabled
                    new I32(params.repeatCount), //repeatCount
                    new DOUBLE(params.delay) //delay
            });
            paramOut.setDataToPointer(mFuncs, out);
            return 0;
        }
    }

    /**
     * Returns raw output enable, format index and path for one device.
     */
    static class GetRawOutputHandler implements  PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            MpxDeviceController controller = getController(in);
            if(controller == null){
                return -1;
            }
            AcqParameters params = controller.getAcqParams();
            Parameters paramOut = new Parameters(new AbstractParameter[]{
                    new BOOL(params.fileOutputEnabled),  //fileOutputEnabled
                    new I32(SharedFuncs.getIndexFromFileFlags(params.fileOutputType)), //fileOutputFormat
                    new CHAR(params.fileOutput, 512) //fileOutputPath
            });
            paramOut.setDataToPointer(mFuncs, out);
            return 0;
        }
    }

    /**
     * Returns filter chain ID, output format index and path for one device.
     */
    static  class  GetFiltOutputHandler implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            MpxDeviceController controller = getController(in);
            if(controller == null){
                return -1;
            }
            Parameters paramIn = new Parameters(in, mFuncs, new AbstractParameter[]{
                new I32(), //deviceID
            });
            AcqParameters params = controller.getAcqParams();
            Parameters paramOut = new Parameters(new AbstractParameter[]{
                    new U32(params.filterChainID),  //chainID
                    new I32(SharedFuncs.getIndexFromFileFlags(params.filterOutputType)), //filtrOutputFormat
                    new CHAR(params.filterOutput, 512) //filtrOutputPath
            });
            paramOut.setDataToPointer(mFuncs, out);
            return 0;
        }
    }

    /**
     * Returns the three repetition output settings from AcqSettings.
     */
    static  class  GetRepOutputParsHandler implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            MpxDeviceController controller = getController(in);
            if(controller == null){
                return -1;
            }
            AcqSettings settings = controller.getAcqSettings();
            Parameters paramOut = new Parameters(new AbstractParameter[]{
                    new I32(settings.repOutput),  //repOutput
                    new I32(settings.repDigits), //repDigits
                    new I32(settings.repStart) //repStart
            });
            paramOut.setDataToPointer(mFuncs, out);
            return 0;
        }
    }

    /**
     * Returns the four image output settings from AcqSettings.
     */
    static class GetImgParsHandler implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            MpxDeviceController controller = getController(in);
            if(controller == null){
                return -1;
            }
            AcqSettings settings = controller.getAcqSettings();
            Parameters paramOut = new Parameters(new AbstractParameter[]{
                    new I32(settings.colorMap),  //colorMap
                    new I32(settings.imgOutputType), //imgOutputType
                    new I32(settings.imgRangeFrame), //imgRangeFrame
                    new I32(settings.imgRangeIntegral) //imgRangeIntegral
            });
            paramOut.setDataToPointer(mFuncs, out);
            return 0;
        }
    }

    /**
     * Returns the four image range bounds from AcqSettings.
     */
    static class GetImgRangesHandler implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            MpxDeviceController controller = getController(in);
            if(controller == null){
                return -1;
            }
            AcqSettings settings = controller.getAcqSettings();
            Parameters paramOut = new Parameters(new AbstractParameter[]{
                    new DOUBLE(settings.imgRangeFrameFrom),  //imgRangeFrameFrom
                    new DOUBLE(settings.imgRangeFrameTo), //imgRangeFrameTo
                    new DOUBLE(settings.imgRangeIntFrom), //imgRangeIntFrom
                    new DOUBLE(settings.imgRangeIntTo) //imgRangeIntTo
            });
            paramOut.setDataToPointer(mFuncs, out);
            return 0;
        }
    }

    /**
     * Returns the incremental integral mode of one device.
     */
    static class GetIncIntegralHandler implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            MpxDeviceController controller = getController(in);
            if(controller == null){
                return -1;
            }
            AcqSettings settings = controller.getAcqSettings();
            Parameters paramOut = new Parameters(new AbstractParameter[]{
                    new I32(settings.incIntegral)  //incIntegral
            });
            paramOut.setDataToPointer(mFuncs, out);
            return 0;
        }
    }

    /**
     * Returns the device comment packed into a CHAR buffer built with length 512.
     */
    static class GetComment implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            MpxDeviceController controller = getController(in);
            if(controller == null){
                return -1;
            }
            String comment = controller.getComment();
            Parameters paramOut = new Parameters(new AbstractParameter[]{
                    new CHAR(comment,512)  //comment
            });
            paramOut.setDataToPointer(mFuncs, out);
            return 0;
        }
    }

    /**
     * Returns the single-file flag of one device as a BOOL.
     */
    static class GetSingleFile implements PluginFuncInterface{
        @Override
        public int pluginFunc(long userData, long in, long out){
            MpxDeviceController controller = getController(in);
            if(controller == null){
                return -1;
            }
            boolean singleFile = controller.getSingleFile();
            Parameters paramOut = new Parameters(new AbstractParameter[]{
                    new BOOL(singleFile)  //singleFile
            });
            paramOut.setDataToPointer(mFuncs, out);
            return 0;
        }
    }

}
