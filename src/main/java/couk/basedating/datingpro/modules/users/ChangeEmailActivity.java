/*
 * Shows a single email field prefilled with the signed-in user's stored email and sends a changed
 * address to the server. changeEmail checks the field locally first, and when it is empty or lacks
 * an @ it shows an error and focuses the field instead of sending. A successful change makes Base
 * reload the application state before the server messages are shown. A failed change shows its
 * messages straight away.
 */
package couk.basedating.datingpro.modules.users;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;
import couk.basedating.datingpro.modules.users.models.AuthUser;

public class ChangeEmailActivity extends BaseActivity {
    private AutoCompleteTextView mEmailView;
    private Button mChangeEmailButton;
    /**
     * Always true, so this screen offers back navigation.
     */
    private static final boolean isBackNavigation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the user isn't logged in, onCreate stops before any view is looked up or given a
        // listener.
        if (!checkUserLogin(true)) {
            return;
        }

        // Set up the change email form.
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
        mChangeEmailButton = (Button) findViewById(R.id.change_email_button);
        mChangeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeEmail();
            }
        });
        // The stored email is put in the field, so saving without edits sends the current address.
        mEmailView.setText(AuthUser.getInstance().load().getEmail());
    }
    @Override
    public int getActivityLayout() {
        return R.layout.content_change_email;
    }
    /**
     * Validates the email field and sends the change request.
     * If the email is missing or invalid, the error is presented and
     * no request is made.
     */
    private void changeEmail() {
        // Reset errors.
        mEmailView.setError(null);

        // Store values at the time of the change attempt.
        String email = mEmailView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email.
        if (TextUtils.isEmpty(email)) {
            // The message is the translated text when the language pages have it, else the string
            // resource.
            mEmailView.setError(LanguagePages.getInstance().get("error_field_required", getString(R.string.error_field_required)));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_invalid_email", getString(R.string.error_invalid_email)));
            focusView = mEmailView;
            cancel = true;
        }

        // At most one error is set, since the empty check and the @ check exclude each other.
        if (cancel) {
            // There was an error; focus the form field with an error.
            focusView.requestFocus();
        } else {
            // Hide the keyboard.
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEmailView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Show a progress dialog to the user.
            showProgress(true);

            UsersApiClient.getInstance().changeEmail(email, new UsersResponseHandler() {
                @Override
                public void onSuccess(final String[] messages) {
                    // Both outcomes of the reload hide the progress and show the messages from the
                    // email change; the reload's own errors are not shown.
                    Base.getInstance().init(
                            new MobileResponseHandler() {
                                @Override
                                public void onSuccess() {
                                    showProgress(false);
                                    showMessages(messages);
                                }

                                @Override
                                public void onFailure(String[] errors) {
                                    showProgress(false);
                                    showMessages(messages);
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

    /**
     * Only the presence of @ is checked: "a@" passes, "ab.com" fails.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages pages = super.setLangs();
        getSupportActionBar().setTitle(pages.get("page_settings_change_email", getTitle().toString()));

        // The hint goes on the wrapping TextInputLayout when there is one; otherwise no hint is
        // set here.
        if(mEmailView.getParent() instanceof TextInputLayout) {
            ((TextInputLayout) mEmailView.getParent()).setHint(pages.get("field_email", getString(R.string.prompt_email)));
        }

        // Uses the translated btn_save text, falling back to the string resource.
        mChangeEmailButton.setText(pages.get("btn_save", getString(R.string.btn_save)));

        return pages;
    }

    /**
     * Disable showing of Options menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Hides each menu item so no option is shown on this screen.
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
