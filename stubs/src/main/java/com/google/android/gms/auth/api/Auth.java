// Stand-in for Play services' Auth entry point (not served): the sign-in API a client is built with,
// and the GoogleApiClient-based sign-in calls (GoogleSignInApi).
package com.google.android.gms.auth.api;

import com.google.android.gms.common.api.Api;

public class Auth {
    public static final Api GOOGLE_SIGN_IN_API = new Api("Auth.GOOGLE_SIGN_IN_API");

    public static final com.google.android.gms.auth.api.signin.GoogleSignInApi GoogleSignInApi =
            new com.google.android.gms.auth.api.signin.GoogleSignInApi.Impl();
}
