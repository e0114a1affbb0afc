// Stand-in for Google sign-in's account (com.google.android.gms.auth.api.signin.GoogleSignInAccount),
// as the stand-in sign-in screen (GoogleSignInActivity) returns it in its result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

/**
 * Keeps only the id, id token, email, display name and photo; Google's account also offers given
 * and family names and a server auth code, absent here.
 */
public class GoogleSignInAccount {

    static final String EXTRA_ID = "com.google.android.gms.auth.account.id";
    static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.account.id_token";
    static final String EXTRA_EMAIL = "com.google.android.gms.auth.account.email";
    static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.account.display_name";
    static final String EXTRA_PHOTO_URL = "com.google.android.gms.auth.account.photo_url";

    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    private GoogleSignInAccount(Intent data) {
        id = data.getStringExtra(EXTRA_ID);
        idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        email = data.getStringExtra(EXTRA_EMAIL);
        displayName = data.getStringExtra(EXTRA_DISPLAY_NAME);
        String photo = data.getStringExtra(EXTRA_PHOTO_URL);
        photoUrl = photo == null || photo.isEmpty() ? null : Uri.parse(photo);
    }

    static GoogleSignInAccount fromResult(Intent data) {
        return data == null || data.getStringExtra(EXTRA_ID) == null ? null : new GoogleSignInAccount(data);
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
