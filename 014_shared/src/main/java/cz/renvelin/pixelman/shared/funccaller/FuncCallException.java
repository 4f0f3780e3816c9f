package cz.renvelin.pixelman.shared.funccaller;

/**
 * Failure of a plugin function call made through FuncCaller, with the host's (or -302 for a
 * Java-side) error code.
 */
public class FuncCallException extends Exception {

    private int mErrorCode;

    public FuncCallException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    /**
     * This is the code given to the constructor; -302 marks a failure on the Java side.
     */
    public int getErrorCode() {
        return mErrorCode;
    }
}
