// Stand-in for Google sign-in's entry point (com.google.android.gms.auth.api.signin.GoogleSignIn):
// makes clients and reads the account out of the sign-in screen's result.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Returns a task holding the account from the sign-in screen's result, or else an ApiException
 * with the result's status, which defaults to cancelled.
 */
public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = GoogleSignInAccount.fromResult(data);
        if (account != null) {
            return Tasks.forResult(account);
        }
        int status = data == null ? GoogleSignInActivity.SIGN_IN_CANCELLED
                : data.getIntExtra(GoogleSignInActivity.EXTRA_STATUS, GoogleSignInActivity.SIGN_IN_CANCELLED);
        return Tasks.forException(new ApiException(status, status == GoogleSignInActivity.DEVELOPER_ERROR
                ? "DEVELOPER_ERROR" : "SIGN_IN_CANCELLED"));
    }
}
