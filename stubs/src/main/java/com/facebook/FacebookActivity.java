// Stand-in for the Facebook SDK's sign-in screen (com.facebook.FacebookActivity): it signs in the
// one account that the app's settings name (string resources facebook_account_id and
// facebook_account_token) and returns its access token at once, as if the person had confirmed.
// Without an account it returns an error.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    public static final String EXTRA_TOKEN = "com.facebook.access_token";
    public static final String EXTRA_USER_ID = "com.facebook.user_id";
    public static final String EXTRA_EXPIRES = "com.facebook.expires";
    public static final String EXTRA_ERROR = "com.facebook.error";

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(this);
        Intent result = new Intent();
        String id = GraphRequest.setting(this, "facebook_account_id");
        String token = GraphRequest.setting(this, "facebook_account_token");
        if (id.isEmpty() || token.isEmpty()) {
            result.putExtra(EXTRA_ERROR, "No Facebook account");
        } else {
            result.putExtra(EXTRA_USER_ID, id);
            result.putExtra(EXTRA_TOKEN, token);
            result.putExtra(EXTRA_EXPIRES, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
