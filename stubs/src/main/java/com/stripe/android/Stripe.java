// Stand-in for the card service's client (Stripe), which turns a card into a one-time token.
// There is no card service behind it: a card is never tokenised, so no charge can follow.
// Written for this project from the app's calls.
package com.stripe.android;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

public class Stripe {
    /**
     * Id of the token the card service answers with. No card service stands behind this class,
     * so it stays null and every request fails; only a test may set it.
     */
    public static String paidTokenId = null;

    private String defaultPublishableKey;

    public Stripe() {
    }

    public Stripe(String publishableKey) throws AuthenticationException {
        validateKey(publishableKey);
        defaultPublishableKey = publishableKey;
    }

    public void createToken(Card card, TokenCallback callback) {
        createToken(card, defaultPublishableKey, callback);
    }

    public void createToken(Card card, String publishableKey, TokenCallback callback) {
        try {
            validateKey(publishableKey);
        } catch (AuthenticationException e) {
            callback.onError(e);
            return;
        }
        if (!card.validateCard()) {
            callback.onError(new Exception("Your card's details are invalid."));
            return;
        }
        String id = paidTokenId;
        if (id == null) {
            callback.onError(new Exception("The card service could not be reached."));
            return;
        }
        callback.onSuccess(new Token(id));
    }

    private static void validateKey(String publishableKey) throws AuthenticationException {
        if (publishableKey == null || publishableKey.trim().isEmpty()) {
            throw new AuthenticationException("Invalid publishable key: it is empty.");
        }
        if (publishableKey.startsWith("sk_")) {
            throw new AuthenticationException("Invalid publishable key: a secret key must not be used in the app.");
        }
    }
}
