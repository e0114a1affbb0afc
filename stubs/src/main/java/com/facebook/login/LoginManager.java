// Stand-in for the Facebook SDK's LoginManager (com.facebook.login.LoginManager): logging in opens
// the stand-in sign-in screen (com.facebook.FacebookActivity) for a result; the result, handed back
// through CallbackManager.onActivityResult, becomes the callback's onSuccess (with the account's
// access token), onCancel or onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.Date;

/**
 * Unlike the SDK, logging in here ignores the permissions and never reaches Facebook. logOut
 * clears only this manager's stored token, not the SDK's current access token.
 */
public class LoginManager {

    static final int LOGIN_REQUEST_CODE = 0xFB01;

    private static LoginManager instance;

    private AccessToken currentAccessToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        currentAccessToken = null;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Intent intent = new Intent(fragment.getActivity(), FacebookActivity.class);
        fragment.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.hasExtra(FacebookActivity.EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(FacebookActivity.EXTRA_ERROR)));
                } else {
                    currentAccessToken = new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_TOKEN),
                            data.getStringExtra(FacebookActivity.EXTRA_USER_ID),
                            new Date(data.getLongExtra(FacebookActivity.EXTRA_EXPIRES, 0)));
                    callback.onSuccess(new LoginResult(currentAccessToken));
                }
                return true;
            }
        });
    }
}
