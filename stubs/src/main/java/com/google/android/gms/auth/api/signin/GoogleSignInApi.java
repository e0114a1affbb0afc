// Stand-in for Google sign-in's GoogleApiClient-based API (com.google.android.gms.auth.api.signin.GoogleSignInApi),
// reached as Auth.GoogleSignInApi. Its intent opens the stand-in sign-in screen with the default
// options (the id and the profile, no id token).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    void signOut(GoogleApiClient client);

    final class Impl implements GoogleSignInApi {

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(GoogleSignInActivity.ACTION_SIGN_IN);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(GoogleSignInAccount.fromResult(data));
        }

        @Override
        public void signOut(GoogleApiClient client) {
        }
    }
}
