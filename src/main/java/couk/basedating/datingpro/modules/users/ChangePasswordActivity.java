/*
 * Lets a logged-in user set a new password by entering it twice. changePassword checks locally
 * that the first entry has at least PASSWORD_MIN_LENGTH characters and that both entries match. On
 * either failure it marks the first field and focuses it instead of sending. When the checks pass,
 * both values go to UsersApiClient.changePassword, and whatever messages come back, success or
 * failure, are shown after the progress is hidden.
 */
package couk.basedating.datingpro.modules.users;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;

public class ChangePasswordActivity extends BaseActivity {
    // UI references.
    private EditText mPasswordView;
    private EditText mRepasswordView;
    private LinearLayout mPasswordForm;
    private Button mChangePasswordButton;
    /**
     * Minimum length counted in chars: "abcd" is rejected, "abcde" accepted.
     */
    private static final int PASSWORD_MIN_LENGTH = 5;
    private final boolean isBackNavigation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops before any view is bound when the user isn't logged in.
        if (!checkUserLogin(true)) {
            return;
        }

        mPasswordForm = (LinearLayout) findViewById(R.id.password_form);
        // Set up the change form.
        mPasswordView = (EditText) findViewById(R.id.password);
        mRepasswordView = (EditText) findViewById(R.id.rePassword);
        mChangePasswordButton = (Button) findViewById(R.id.change_password_button);
        mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });
    }
    @Override
    public int getActivityLayout() {
        return R.layout.content_change_password;
    }
    /**
     * Validates the password fields and sends the change request.
     * If the password is too short or the fields don't match, the error
     * is presented and no request is made.
     */
    private void changePassword() {
        // Reset errors.
        mPasswordView.setError(null);

        // Store values at the time of the change attempt.
        String password = mPasswordView.getText().toString();
        String rePassword = mRepasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password
        if (!isPasswordValid(password)) {
            // The length check runs first, so a short password reports that error even if the two
            // entries also differ.
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        } else if (!password.equals(rePassword)) {
            mPasswordView.setError(getString(R.string.error_passwords_not_match));
            focusView = mPasswordView;
            cancel = true;
        }

        if(cancel) {
            // There was an error; focus the form field with an error.
            focusView.requestFocus();
        } else {
            // Hide the keyboard.
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mPasswordForm.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Show a progress dialog to the user.
            showProgress(true);

            // Both entries are sent, so the server receives the repeat as well as the new
            // password.
            UsersApiClient.getInstance().changePassword(password, rePassword, new UsersResponseHandler() {
                @Override
                public void onSuccess(final String[] messages) {
                    // Success shows the messages directly, with no application reload.
                    showProgress(false);
                    showMessages(messages);
                }

                @Override
                public void onFailure(String[] messages) {
                    showProgress(false);
                    showMessages(messages);
                }
            });
        }
    }

    private boolean isPasswordValid(String password) {
        return password.length() >= PASSWORD_MIN_LENGTH;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages pages = super.setLangs();
        getSupportActionBar().setTitle(pages.get("page_settings_change_password", getTitle().toString()));

        // Each hint is applied only where the field sits inside a TextInputLayout.
        if(mPasswordView.getParent() instanceof TextInputLayout) {
            ((TextInputLayout) mPasswordView.getParent()).setHint(pages.get("field_password", getString(R.string.prompt_password)));
        }

        if(mRepasswordView.getParent() instanceof TextInputLayout) {
            ((TextInputLayout) mRepasswordView.getParent()).setHint(pages.get("field_repassword", getString(R.string.prompt_repassword)));
        }

        // Button text comes from the translated btn_save key, or the string resource.
        mChangePasswordButton.setText(pages.get("btn_save", getString(R.string.btn_save)));

        return pages;
    }

    /**
     * Disable showing of Options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Every menu item is hidden before the superclass prepares the menu.
        for(int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }
}
