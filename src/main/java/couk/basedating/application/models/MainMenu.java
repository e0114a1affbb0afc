/*
 * Holds the menu badge counts as indicators mapping a name to a number string, plus their cached
 * total. It notifies observers only when the indicators actually change.
 */
package couk.basedating.application.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class MainMenu extends Observable {

    private static MainMenu instance;

    private HashMap<String, String> indicators = new HashMap<>();

    private int count;

    public static synchronized MainMenu getInstance() {
        if (instance == null) {
            instance = new MainMenu();
        }
        return instance;
    }

    /**
     * Sums all values as ints, e.g. {mail: "2", likes: "3"} gives 5; a non-numeric value throws
     * NumberFormatException.
     */
    private void recalcCount() {
        this.count = 0;
        for (Map.Entry<String, String> indicator : indicators.entrySet()) {
            this.count += Integer.parseInt(indicator.getValue());
        }
    }

    public String getIndicator(String indicator) {
        return this.indicators.containsKey(indicator) ? this.indicators.get(indicator) : "";
    }

    public void setIndicator(String indicator, String value) {
        // An unchanged value returns early, so observers are not notified for repeated values.
        if (this.indicators.containsKey(indicator) && this.indicators.get(indicator).equals(value)) return;

        this.indicators.put(indicator, value);
        this.recalcCount();
        setChanged();
        notifyObservers();
    }

    public void setIndicators(HashMap<String, String> indicators) {
        if (!isChanged(indicators)) return;

        // The caller's map is kept as it is, not copied, so later edits to it bypass both the
        // count and the notifications.
        this.indicators = indicators;
        this.recalcCount();
        setChanged();
        notifyObservers();
    }

    public void clearIndicator(String indicator) {
        if (!this.indicators.containsKey(indicator)) return;
        this.indicators.remove(indicator);
        this.recalcCount();

        setChanged();
        notifyObservers();
    }

    public void clearIndicators() {
        if (this.indicators.size() == 0) return;
        this.indicators.clear();
        this.recalcCount();

        setChanged();
        notifyObservers();
    }

    public int getCount() {
        return this.count;
    }

    /**
     * The maps count as different only if their sizes differ or any incoming key is missing or has
     * another value; with equal sizes, this one-way key check is enough.
     */
    private boolean isChanged(HashMap<String, String> indicators) {

        if (this.indicators.size() != indicators.size()) {
            return true;
        }

        for (Map.Entry<String, String> nI : indicators.entrySet()) {
            String name = nI.getKey();

            if (!this.indicators.containsKey(name) || !this.indicators.get(name).equals(nI.getValue())) {
                return true;
            }
        }

        return false;
    }
}
