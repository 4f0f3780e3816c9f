/*
 * Keeps a list of Observers and calls update on each in registration order, passing itself and a
 * value. While pauseNotifications(true) holds, notifications are dropped, not queued.
 */
package cz.renvelin.pixelman.shared.gui;

import java.util.ArrayList;
import java.util.List;

public class Observable<O> {

    private List<Observer<O>>   mObservers = new ArrayList<Observer<O>>();
    private boolean             mPauseNotification = false;  // zastavi notifikace

    public Observable() {
    }


    /**
     * Null is rejected, and a duplicate (by equals) is ignored, so each observer gets one update
     * per notification.
     */
    public void addObserver(Observer<O> obs) {
        if (obs == null) {
            throw new IllegalArgumentException();
        }
        if (mObservers.contains(obs)) {
            return;
        }
        mObservers.add(obs);
    }

    public void deleteObserver(Observer<O> obs) {
        mObservers.remove(obs);
    }

    public void notifyObservers(O data) {

        if (mPauseNotification) {
            return;
        }

        for (Observer<O> obs : mObservers) {
            obs.update(this, data);
        }
    }

    public void notifyObservers() {

        if (mPauseNotification) {
            return;
        }

        for (Observer<O> obs : mObservers) {
            // Observers receive null here, so update implementations must accept a null argument.
            obs.update(this, null);
        }
    }

    public void pauseNotifications(boolean pause) {
        mPauseNotification = pause;
    }
}
