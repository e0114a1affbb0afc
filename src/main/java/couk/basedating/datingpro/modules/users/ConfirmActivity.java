/*
 * Confirms the account with a code typed by the user. The code is sent either from the button or
 * from the keyboard's action, and an empty code is stopped locally with an error on the field.
 * After the server accepts it, Base reloads the application state, then the main screen opens and
 * this screen closes whichever way the reload ends. A rejected code shows the server messages.
 */
package couk.basedating.datingpro.modules.users;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;

/**
 * A screen that confirms the account with a code.
 */
public class ConfirmActivity extends BaseActivity {
    // UI references.
    private EditText mCodeView;
    private Button mResendCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the confirm form.
        mCodeView = (EditText) findViewById(R.id.code);
        // The keyboard's confirm action, or Enter where the editor reports IME_NULL, submits the
        // form; other actions fall through to the default handling.
        mCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.confirm || id == EditorInfo.IME_NULL) {
                    attemptConfirm();
                    return true;
                }
                return false;
            }
        });

        Button confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptConfirm();
            }
        });

        mResendCode = (Button) findViewById(R.id.resend_code);
        // The resend button is hidden as soon as the screen is created.
        mResendCode.setVisibility(View.GONE);
        mResendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }
    @Override
    public int getActivityLayout() {
        return R.layout.content_confirm;
    }
    /**
     * Validates the code field and sends the confirm request.
     * If the code is empty, the error is presented and no request is made.
     */
    private void attemptConfirm() {
        // Reset errors.
        mCodeView.setError(null);

        // Store values at the time of the confirm attempt.
        String code = mCodeView.getText().toString();

        // Only emptiness is checked before sending; any other check of the code is left to the
        // server.
        boolean cancel = false;
        View focusView = null;

        // Check for an entered code
        if (TextUtils.isEmpty(code)) {
            mCodeView.setError(getString(R.string.error_empty_confirm_code));
            focusView = mCodeView;
            cancel = true;
        }

        if(cancel) {
            // There was an error; focus the form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress dialog to the user.
            showProgress(true);

            // Progress stays on through the reload and is cleared only when the code is rejected,
            // since success leaves the screen.
            UsersApiClient.getInstance().confirm(code, new UsersResponseHandler() {
                @Override
                public void onSuccess(String[] messages) {
                    // The reload's result doesn't change the outcome: both branches open the main
                    // screen and finish this one, so back doesn't return here.
                    Base.getInstance().init(
                            new MobileResponseHandler() {
                                @Override
                                public void onSuccess() {
                                    Base.getInstance().startApplicationActivity("MainActivity");
                                    finish();
                                }

                                @Override
                                public void onFailure(String[] errors) {
                                    Base.getInstance().startApplicationActivity("MainActivity");
                                    finish();
                                }
                            }
                    );
                }

                @Override
                public void onFailure(final String[] messages) {
                    showProgress(false);
                    showMessages(messages);
                }
            });
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
