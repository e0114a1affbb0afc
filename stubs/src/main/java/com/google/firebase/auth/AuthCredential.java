// Stand-in for Firebase Auth's credential (com.google.firebase.auth.AuthCredential): a provider's
// tokens, handed to FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }
}
