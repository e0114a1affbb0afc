/*
 * Process-wide Observable whose setChanges sets the changed flag before notifying, because
 * notifyObservers alone does nothing while that flag is clear.
 */
package couk.basedating.application.models;

import java.util.Observable;

public class DefaultObservable extends Observable {

    private static DefaultObservable instance;

    public static synchronized DefaultObservable getInstance() {
        if (instance == null) {
            instance = new DefaultObservable();
        }
        return instance;
    }

    public void setChanges() {
        setChanged();
        notifyObservers();
    }
}
