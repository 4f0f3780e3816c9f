/*
 * Holds the description and filled output Parameters of one plugin call and reads outputs back by
 * position or by their description text. Named lookup scans the output descriptions in order and
 * fails with code -2 when nothing matches. The readObject family fills Java objects through their
 * public one-argument setters: each setter's name minus its set prefix, plus an optional suffix,
 * is looked up as an output name and its value passed in. readObjects repeats this with numeric
 * suffixes to build a list.
 */
package cz.renvelin.pixelman.shared.funccaller;

import cz.renvelin.jplugininterface.structs.ExtFunctionInfo;
import cz.renvelin.jplugininterface.structs.ExtParamInfo;
import cz.renvelin.pixelman.shared.buffersutils.AbstractParameter;
import cz.renvelin.pixelman.shared.buffersutils.Parameters;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class FuncCallerResult extends FuncCallerCore implements Serializable {
    private static final long serialVersionUID = -1084708229934913706L;
    private final ExtFunctionInfo functionInfo;
    private final Parameters params;

    public FuncCallerResult(ExtFunctionInfo functionInfo, Parameters params) {
        this.functionInfo = functionInfo;
        this.params = params;
    }

    public ExtFunctionInfo getFunctionInfo() {
        return functionInfo;
    }

    public Parameters getParameters(){
        return params;
    }
    /**
     * Returns the index of the first of paramOutCount output entries whose description matches, so
     * duplicate descriptions resolve to the earliest; id always equals i.
     */
    private int getParameterId(String parameterName,  boolean ignoreCase) throws FuncCallException {
        int id = 0;
        for (int i=0;i<functionInfo.paramOutCount;i++) {
            ExtParamInfo paramInfo = functionInfo.paramsInfoOut[i];

            if (ignoreCase){
                if (parameterName.equalsIgnoreCase(paramInfo.description)) return id;
            } else {
                if (parameterName.equals(paramInfo.description)) return id;
            }
            id++;
        }
        throw new FuncCallException(-2, "Could not find parameter \"" + parameterName + '"');
    }
    /**
     * No range check is made; an id outside the array raises ArrayIndexOutOfBoundsException.
     */
    public AbstractParameter getParameter(int parameterId) {
        return params.getParams()[parameterId];
    }
    /**
     * Matches the name ignoring case by default.
     */
    public AbstractParameter getParameter(String parameterName) throws FuncCallException {
        return getParameter(getParameterId(parameterName, true));
    }
    public AbstractParameter getParameter(String parameterName, boolean ignoreCase) throws FuncCallException {
        return getParameter(getParameterId(parameterName, ignoreCase));
    }

    /**
     * With a null object a new instance of objClazz is made by its no-argument constructor,
     * failing with code -1; otherwise the given object is filled using its runtime class and
     * objClazz is unused.
     */
    private <T> T readObjectDataImpl(T object, Class<T> objClazz, String methodSuffix, boolean ignoreCase, boolean skipUndefined) throws FuncCallException {
        Class<? extends Object> clazz;
        T result;
        if (object == null){
            clazz = objClazz;
            Constructor<T> constructor = getConstructor(objClazz, null, -1, "Could not find non-parametric constructor for class " + clazz.getName() + '.');
            result = newInstance(constructor, null, -1,	"Could create instance of class " + clazz.getName() + '.');
        } else {
            result = object;
            clazz = object.getClass();
        }

        for (Method method : clazz.getMethods()){
            // Every public method, inherited ones included, named set plus at least one more
            // character and taking one argument is treated as a setter; for setGain with suffix
            // "3" the output named Gain3 is read.
            if (method.getName().startsWith("set") && method.getName().length()>3 && method.getParameterTypes().length == 1) {
                String parameterName = method.getName().substring(3, method.getName().length()) + (methodSuffix != null ? methodSuffix : "");
                Object parameterValue = null;
                try {
                    parameterValue = getParameter(parameterName, ignoreCase).getValue();
                } catch (FuncCallException ex) {
                    // A missing name is skipped when skipUndefined is set and otherwise rethrown
                    // with its code -2.
                    if (skipUndefined) continue;
                    if (ex.getErrorCode() == -2) throw ex;
                }
                // A null value leaves the property untouched; a value whose type the setter cannot
                // accept raises IllegalArgumentException, reported with code -1.
                if (parameterValue != null){
                    try {
                        method.invoke(result, parameterValue);
                    } catch (IllegalAccessException ex) {
                        throw new FuncCallException(-1, "Could not set " + parameterName + ". IllegalAccessException: " + ex);
                    } catch (IllegalArgumentException ex) {
                        throw new FuncCallException(-1, "Could not set " + parameterName + ". IllegalArgumentException: " + ex);
                    } catch (InvocationTargetException ex) {
                        throw new FuncCallException(-1, "Could not set " + parameterName + ". InvocationTargetException: " + ex);
                    }
                }
            }
        }
        return result;
    }
    /**
     * Overloads without ignoreCase match case-insensitively; those without skipUndefined fail on
     * any setter whose name has no matching output.
     */
    public <T> T readObject(Class<T> clazz) throws FuncCallException {
        return readObjectDataImpl(null, clazz, null, true, false);
    }
    public <T> T readObject(Class<T> clazz, boolean ignoreCase) throws FuncCallException {
        return readObjectDataImpl(null, clazz, null, ignoreCase, false);
    }
    public <T> T readObject(Class<T> clazz, boolean ignoreCase, boolean skipUndefined) throws FuncCallException {
        return readObjectDataImpl(null, clazz, null, ignoreCase, skipUndefined);
    }
    public <T> T readObjectData(T object) throws FuncCallException {
        return readObjectDataImpl(object, null, null, true, false);
    }
    public <T> T readObjectData(T object, boolean ignoreCase) throws FuncCallException {
        return readObjectDataImpl(object, null, null, ignoreCase, false);
    }
    public <T> T readObjectData(T object, boolean ignoreCase, boolean skipUndefined) throws FuncCallException {
        return readObjectDataImpl(object, null, null, ignoreCase, skipUndefined);
    }
    public <T> ArrayList<T> readObjects(Class<T> clazz, long objectsCount, long start, boolean ignoreCase) throws FuncCallException {
        return readObjects(clazz, objectsCount, start, ignoreCase, false);
    }
    /**
     * Each object uses suffix i + start in decimal, so three objects from start 1 read names
     * ending 1, 2 and 3; objectsCount is narrowed to int only for the initial capacity.
     */
    public <T> ArrayList<T> readObjects(Class<T> clazz, long objectsCount, long start, boolean ignoreCase, boolean skipUndefined) throws FuncCallException {
        ArrayList<T> result = new ArrayList<T>((int)objectsCount);
        for (int i=0;i<objectsCount;i++){
            result.add(readObjectDataImpl(null, clazz, ""+(i+start), ignoreCase, skipUndefined));
        }
        return result;
    }
    public <T> ArrayList<T> readObjects(Class<T> clazz, long objectsCount, boolean ignoreCase) throws FuncCallException {
        return readObjects(clazz, objectsCount, 0, ignoreCase);
    }
    /**
     * Starts at suffix 0, matches case-insensitively and fails on undefined names.
     */
    public <T> ArrayList<T> readObjects(Class<T> clazz, long objectsCount) throws FuncCallException {
        return readObjects(clazz, objectsCount, 0, true);
    }
}
