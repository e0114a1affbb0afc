// Stand-in for Google sign-in's client (com.google.android.gms.auth.api.signin.GoogleSignInClient):
// its intent opens the stand-in sign-in screen with the client's options.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(context, GoogleSignInActivity.class);
        intent.setAction(GoogleSignInActivity.ACTION_SIGN_IN);
        intent.putExtra(GoogleSignInActivity.EXTRA_SERVER_CLIENT_ID, options.serverClientId);
        intent.putExtra(GoogleSignInActivity.EXTRA_REQUEST_EMAIL, options.requestEmail);
        return intent;
    }
}
