// Stand-in for Play services' Auth entry point (not served): the sign-in API a client is built with.
package com.google.android.gms.auth.api;

import com.google.android.gms.common.api.Api;

public class Auth {
    public static final Api GOOGLE_SIGN_IN_API = new Api("Auth.GOOGLE_SIGN_IN_API");
}
