package cz.renvelin.pixelman.shared.multidevmgr;

/** This interface is used to pass a newly created Controller back to its manager
 *  so it can be added for correct position to internal table
 */
public interface NewControllerInterface {
    /** DO NOT CALL THIS METHOD DIRECTLY! This method is used as callback for the manager */
    void newController(Object c, int devID);
}
