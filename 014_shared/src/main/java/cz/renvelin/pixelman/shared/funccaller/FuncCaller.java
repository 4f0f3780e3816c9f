/*
 * Calls a named function of a named Pixelman plugin through the shared PixelmanFuncsInterface,
 * turning Java arguments into typed parameter objects and collecting the results. callExp asks the
 * interface for the function's description and checks the argument count. It then uses the
 * FuncCallerCore reflection helpers to build one parameter object per input and one empty,
 * pre-sized parameter object per output. Each side is packed into a Parameters buffer and both
 * buffers go to callFuncItem. The output side comes back wrapped in a FuncCallerResult, while call
 * unwraps it to the bare Parameters; failures are reported as FuncCallException, with interface
 * codes passed through and local checks using -302.
 */
package cz.renvelin.pixelman.shared.funccaller;

import cz.renvelin.jplugininterface.PixelmanFuncsInterface;
import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.jplugininterface.structs.ExtParamInfo;
import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.buffersutils.AbstractParameter;
import cz.renvelin.pixelman.shared.buffersutils.BOOL;
import cz.renvelin.pixelman.shared.buffersutils.BYTE;
import cz.renvelin.pixelman.shared.buffersutils.CHAR;
import cz.renvelin.pixelman.shared.buffersutils.DOUBLE;
import cz.renvelin.pixelman.shared.buffersutils.FLOAT;
import cz.renvelin.pixelman.shared.buffersutils.I16;
import cz.renvelin.pixelman.shared.buffersutils.I32;
import cz.renvelin.pixelman.shared.buffersutils.I64;
import cz.renvelin.pixelman.shared.buffersutils.Parameters;
import cz.renvelin.pixelman.shared.buffersutils.STRING;
import cz.renvelin.pixelman.shared.buffersutils.U16;
import cz.renvelin.pixelman.shared.buffersutils.U32;
import cz.renvelin.pixelman.shared.buffersutils.U64;
import cz.renvelin.pixelman.shared.buffersutils.UCHAR;

import java.lang.reflect.Constructor;

public class FuncCaller extends FuncCallerCore {


    /**
     * Fetched once when the class is initialised; when it is null, isInitialized returns false and
     * callExp throws code -302 before any lookup.
     */
    private static final PixelmanFuncsInterface mgr = SharedFuncs.getPixelmanFuncs();

    /**
     * Maps the interface's numeric type code to the parameter class used for both inputs and
     * outputs; codes outside 0 to 12 give null.
     */
    private static Class<? extends AbstractParameter> getArgumentType(ExtParamInfo paramInfo) {
        switch (paramInfo.type){
            case 0:  return BOOL.class;
            case 1:  return CHAR.class;
            case 2:  return UCHAR.class;
            case 3:  return BYTE.class;
            case 4:  return I16.class;
            case 5:  return U16.class;
            case 6:  return I32.class;
            case 7:  return U32.class;
            case 8:  return I64.class;
            case 9:  return U64.class;
            case 10: return FLOAT.class;
            case 11: return DOUBLE.class;
            case 12: return STRING.class;
        }
        return null;
    }

    /**
     * Builds the single constructor argument for an empty output parameter: a primitive array of
     * paramInfo.count elements for most codes, or the boxed count itself for CHAR, UCHAR and
     * STRING. For example type 7 with count 4 yields new long[4], so U32 needs a public
     * constructor taking long[], while type 12 with count 64 yields Integer 64, needing a STRING
     * constructor taking Integer.
     */
    private static Object getArgumentTypeParameter(ExtParamInfo paramInfo) {
        switch (paramInfo.type){
            case 0:  return new boolean[paramInfo.count];
            case 1:  return paramInfo.count;
            case 2:  return paramInfo.count;
            case 3:  return new byte[paramInfo.count];
            case 4:  return new short[paramInfo.count];
            case 5:  return new int[paramInfo.count];
            case 6:  return new int[paramInfo.count];
            case 7:  return new long[paramInfo.count];
            case 8:  return new long[paramInfo.count];
            case 9:  return new long[paramInfo.count];
            case 10: return new float[paramInfo.count];
            case 11: return new double[paramInfo.count];
            case 12: return paramInfo.count;
        }
        return null;
    }

    public static FuncCallerResult callExp(String pluginName, String functionName, Object... args) throws FuncCallException {
        ExtFunctionInfo functionInfo = new ExtFunctionInfo();

        if (mgr == null) throw new FuncCallException(-302, "PixelmanFuncsInterface is null!");
        int res = mgr.getFuncItem(pluginName, functionName, functionInfo);
        if (res != 0) throw new FuncCallException(res, "Could not get getFuncItem(\"" + pluginName + "\".\"" + functionName + "\")");
        // Rejects a mismatched argument count before building anything, so the input loop below
        // can index args by position.
        if (functionInfo.paramInCount != args.length) throw new FuncCallException(-302, "Try to call " + pluginName + '.' + functionName + " with " + args.length + " parameter(s) instead of " + functionInfo.paramInCount + '!');


        AbstractParameter[] inValues = new AbstractParameter[args.length];

        int argId = 0;
        // Stops at the first null description entry; each argument is wrapped by the constructor
        // whose parameter type exactly matches the argument's runtime class, so an Integer for an
        // I32 input needs an I32(Integer) constructor and an int[] needs I32(int[]).
        for (ExtParamInfo paramInfo : functionInfo.paramsInfoIn) {
            if (paramInfo == null) break;
            Object originArg = args[argId];
            Class<? extends AbstractParameter> argumentClass = getArgumentType(paramInfo);
            Constructor<? extends AbstractParameter> constructor = getConstructor(argumentClass, originArg, -302, "Try to call \"" + pluginName + "\".\"" + functionName + "\". Could not find construtor for "+(argId+1)+" parameter in.");

            AbstractParameter arg = newInstance(constructor, originArg, -302, "Try to call \"" + pluginName + "\".\"" + functionName + "\". Could not create "+(argId+1)+" parameter in.");
            inValues[argId++] = arg;
        }


        // Parameters is looked up by the runtime class of the array, AbstractParameter[], so it
        // must expose a public constructor taking exactly that type.
        Constructor<Parameters> constructorIn = getConstructor(Parameters.class, inValues, -302, "Try to call \"" + pluginName + "\".\"" + functionName + "\". Could not find constuctor for bufferIn.");
        Parameters paramsIn = newInstance(constructorIn, inValues, -302, "Try to call \"" + pluginName + "\".\"" + functionName + "\". Could not create bufferIn.");


        // The output buffer passed to callFuncItem is made from these pre-sized parameters, one
        // slot per paramOutCount.
        AbstractParameter[] outValues = new AbstractParameter[functionInfo.paramOutCount];


        argId = 0;
        for (ExtParamInfo paramInfo : functionInfo.paramsInfoOut) {
            if (paramInfo == null) break;
            Class<? extends AbstractParameter> argumentClass = getArgumentType(paramInfo);
            Object size = getArgumentTypeParameter(paramInfo);
            Constructor<? extends AbstractParameter> constructor = getConstructor(argumentClass, size, -302, "Try to call \"" + pluginName + "\".\"" + functionName + "\". Could not find construtor for "+(argId+1)+" parameter out.");

            AbstractParameter arg = newInstance(constructor, size instanceof Integer ? (Integer)size : size, -302, "Try to call \"" + pluginName + "\".\"" + functionName + "\". Could not create "+(argId+1)+" parameter out.");
            outValues[argId++] = arg;
        }


        Constructor<Parameters> constructorOut = getConstructor(Parameters.class, outValues, -302, "Try to call \"" + pluginName + "\".\"" + functionName + "\". Could not find constuctor for bufferOut.");
        Parameters paramsOut = newInstance(constructorOut, outValues, -302, "Try to call \"" + pluginName + "\".\"" + functionName + "\". Could not create bufferOut.");

        // Both buffers are handed over only after every parameter object was built; a non-zero
        // result from the interface is thrown with that same code.
        res = mgr.callFuncItem(pluginName, functionName, paramsIn.getBuffer(), paramsOut.getBuffer());
        if (res != 0) throw new FuncCallException(res, "Call " + pluginName + '.' + functionName + " failed!");

        return new FuncCallerResult(functionInfo, paramsOut);
    }
    /**
     * Same as callExp but discards the function description, returning only the output Parameters.
     */
    public static Parameters call(String pluginName, String functionName, Object... args) throws FuncCallException {
        return callExp(pluginName, functionName, args).getParameters();
    }

    /**
     * check if Pixelman jplugins are available
     * @return true - pixelman jplugins are available
     */
    public static boolean isInitialized(){
        return mgr != null;
    }
}
