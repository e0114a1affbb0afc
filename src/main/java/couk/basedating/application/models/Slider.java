/*
 * Abstract observable counter: setCount stores a value, notifies observers and returns itself for
 * chaining; the constructor ignores its view.
 */
package couk.basedating.application.models;

import android.view.View;

import java.util.Observable;

abstract public class Slider extends Observable {
    private int count = 0;

    public Slider(View view) {

    }

    public int getCount() {
        return this.count;
    }

    public Slider setCount(int count) {
        this.count = count;

        setChanged();
        notifyObservers();

        return this;
    }
}
