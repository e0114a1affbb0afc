// Stand-in for the card service's Token (a one-time id standing for a card).
// Written for this project from the app's calls.
package com.stripe.android.model;

public class Token {
    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
