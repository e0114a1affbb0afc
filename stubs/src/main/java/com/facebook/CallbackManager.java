// Stand-in for the Facebook SDK's CallbackManager (com.facebook.CallbackManager): routes the
// result of the sign-in screen, handed on by the fragment's onActivityResult, to the callback
// registered for that request code.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
