// Stand-in for Firebase Auth's signed-in user (com.google.firebase.auth.FirebaseUser).
package com.google.firebase.auth;

public class FirebaseUser {

    final String providerId;

    FirebaseUser(String providerId) {
        this.providerId = providerId;
    }
}
