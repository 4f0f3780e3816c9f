package cz.renvelin.pixelman.shared.gui;

/**
 * Callback for Observable; arg may be null.
 */
public interface Observer<O> {

    /**
     *
     * @param obs Observable object
     * @param arg Observer argument
     */
    void update(Observable<O> obs, O arg);

}
