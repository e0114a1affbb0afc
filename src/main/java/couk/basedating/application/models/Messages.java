/*
 * Process-wide queue of pending message strings: add and set append to it, and get returns
 * everything queued and then empties it, so each message is handed out once.
 */
package couk.basedating.application.models;

import java.util.ArrayList;
import java.util.Collections;

public class Messages {

    private static Messages instance;

    private ArrayList<String> messages = new ArrayList<>();

    public static synchronized Messages getInstance() {
        if (instance == null) {
            instance = new Messages();
        }
        return instance;
    }

    public void add(String message) {
        this.messages.add(message);
    }

    /**
     * Appends to the queued messages rather than replacing them.
     */
    public void set(String[] messages) {
        Collections.addAll(this.messages, messages);
    }

    public void clear() {
        this.messages.clear();
    }

    public String[] get() {
        String[] messages = this.messages.toArray(new String[this.messages.size()]);
        this.clear();
        return messages;
    }
}
