/*
 * Reflection helpers shared by FuncCaller and FuncCallerResult that find and call a constructor
 * with zero or one argument, turning each caught reflective failure into a FuncCallException
 * carrying the caller's code and message plus the exception text.
 */
package cz.renvelin.pixelman.shared.funccaller;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class FuncCallerCore {
    /**
     * A null parameter selects the no-argument constructor; otherwise only a public constructor
     * whose single parameter type equals the parameter's exact runtime class matches, with no
     * boxing or supertype search.
     */
    protected static <T> Constructor<T> getConstructor(Class<T> clazz, Object constructorParam, int errorCode, String errorMessage) throws FuncCallException {
        try {
            if (constructorParam == null) return clazz.getConstructor();
            else return clazz.getConstructor(constructorParam.getClass());
        } catch (NoSuchMethodException ex) {
            throw new FuncCallException(errorCode, errorMessage + " NoSuchMethodException: " + ex);
        } catch (SecurityException ex) {
            throw new FuncCallException(errorCode, errorMessage + " SecurityException: " + ex);
        }
    }
    protected static <T> T newInstance(Constructor<T> constructor, Object parameter, int errorCode, String message) throws FuncCallException {
        try {
            // Because parameter is typed Object, an array argument is passed as the one
            // constructor argument rather than spread; null again means the no-argument form,
            // matching getConstructor.
            if (parameter == null) return constructor.newInstance();
            else return constructor.newInstance(parameter);
        } catch (InstantiationException ex) {
            throw new FuncCallException(errorCode, message + " InstantiationException: " + ex);
        } catch (IllegalAccessException ex) {
            throw new FuncCallException(errorCode, message + " IllegalAccessException: " + ex);
        } catch (IllegalArgumentException ex) {
            throw new FuncCallException(errorCode, message + " IllegalArgumentException: " + ex);
        } catch (InvocationTargetException ex) {
            throw new FuncCallException(errorCode, message + " InvocationTargetException: " + ex);
        }
    }
}
