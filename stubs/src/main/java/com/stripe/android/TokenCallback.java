// Stand-in for the card service's TokenCallback (answer to a card tokenisation request).
// Written for this project from the app's calls.
package com.stripe.android;

import com.stripe.android.model.Token;

public abstract class TokenCallback {
    public abstract void onSuccess(Token token);

    public abstract void onError(Exception error);
}
