// Stand-in for Google's sign-in screen: it signs in the one account that the app's settings name
// (string resources google_account_id, google_account_token, google_account_name,
// google_account_email) and returns it at once, as if the person had picked it. An id token is
// only issued for the app's own web client id (string resource google_client_id); asked for
// another client id it fails with DEVELOPER_ERROR, as Google's service does. With no account set,
// it returns "cancelled".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GoogleSignInActivity extends Activity {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.server_client_id";
    static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.request_email";
    static final String EXTRA_STATUS = "com.google.android.gms.auth.status";

    static final int DEVELOPER_ERROR = 10;
    static final int SIGN_IN_CANCELLED = 12501;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = setting("google_account_id");
        if (id.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent request = getIntent();
        String serverClientId = request.getStringExtra(EXTRA_SERVER_CLIENT_ID);
        Intent result = new Intent();
        if (serverClientId != null && !serverClientId.equals(setting("google_client_id"))) {
            result.putExtra(EXTRA_STATUS, DEVELOPER_ERROR);
        } else {
            result.putExtra(GoogleSignInAccount.EXTRA_ID, id);
            result.putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, setting("google_account_name"));
            if (serverClientId != null) {
                result.putExtra(GoogleSignInAccount.EXTRA_ID_TOKEN, setting("google_account_token"));
            }
            if (request.getBooleanExtra(EXTRA_REQUEST_EMAIL, false)) {
                result.putExtra(GoogleSignInAccount.EXTRA_EMAIL, setting("google_account_email"));
            }
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private String setting(String name) {
        int id = getResources().getIdentifier(name, "string", getPackageName());
        return id == 0 ? "" : getString(id);
    }
}
