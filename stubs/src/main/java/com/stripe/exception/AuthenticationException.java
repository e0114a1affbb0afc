// Stand-in for the card service's AuthenticationException (a publishable key the service does not
// accept). Written for this project from the app's calls.
package com.stripe.exception;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
