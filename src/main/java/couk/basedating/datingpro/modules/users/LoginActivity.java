/*
 * Shows an email/password login form and sends valid input to the users API, or opens registration
 * when both fields are left empty. onCreate first redirects an already logged-in user to the main
 * activity. It then wires the keyboard action and the sign-in button to attemptLogin and, when the
 * connections module is active and a Facebook or Google app id is set, adds a social login
 * fragment that it finds by reflection. setLangs fills the localized labels and passes the same
 * LanguagePages to that fragment through a reflective setLangs call. After a successful login the
 * app is re-initialized, and the main activity opens whether or not that init succeeds.
 */
package couk.basedating.datingpro.modules.users;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A login screen that offers login with email/password.
 */
public class LoginActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private Button mEmailSignInButton;
    private static final String SOCIAL_BOX = "social_login_box";
    private static final int PASSWORD_MIN_LENGTH = 5;
    /**
     * Returned by isBackNavigation, so this screen always reports back navigation as enabled.
     */
    private static final boolean isBackNavigation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops here when checkUserLogin reports a logged-in user, so none of the form views are
        // looked up or wired.
        if (checkUserLogin(false)) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        // Set up the login form.
        mEmailView = (EditText) findViewById(R.id.email);


        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Handles both the action id the layout gives the password field and IME_NULL,
                // which a hardware Enter key sends; returning true consumes the event so the
                // editor does nothing more.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // The social area starts hidden and is only made visible after its fragment transaction is
        // committed below.
        findViewById(R.id.social_box).setVisibility(View.GONE);

        // Social login needs both the users_connections module and at least one non-empty Facebook
        // or Google app id; setLangs repeats this same test before forwarding labels.
        if (Arrays.asList(Base.getActiveModules()).contains("users_connections")
                && (!Base.getInstance().getFacebookAppId().isEmpty() || !Base.getInstance().getGoogleAppId().isEmpty())) {
            try {
                // The fragment class name is the application package plus ".SocialLoginFragment",
                // and newInstance needs a public no-argument constructor on that class.
                Class socialLoginClass = Class.forName(Base.getInstance().getApplicationPackageName() + ".SocialLoginFragment");
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The tag lookup keeps a restored fragment from being added twice when the
                // activity is recreated; the transaction is still committed and the box shown
                // either way.
                if (getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX) == null) {
                    ft.add(R.id.social_box, (Fragment) socialLoginClass.newInstance(), SOCIAL_BOX);
                }
                // The transaction goes on the back stack, so a back press pops it before the
                // activity itself is left.
                ft.addToBackStack(null);
                ft.commit();
                findViewById(R.id.social_box).setVisibility(View.VISIBLE);

            } catch (ClassNotFoundException e) {
                // Any of these reflection failures is reported and the social box stays hidden,
                // leaving plain email login.
                Base.reportCrash(e);
            } catch (java.lang.InstantiationException e) {
                Base.reportCrash(e);
            } catch (IllegalAccessException e) {
                Base.reportCrash(e);
            }
        }
    }

    @Override
    public int getActivityLayout() {
        // Devices on API 21 (Lollipop) or newer get content_login; older ones get the KitKat
        // variant of the layout.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return R.layout.content_login;
        } else {
            return R.layout.content_login_kitkat;
        }
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        // Each label is looked up by key in langs, with the bundled string resource passed as the
        // second argument; "btn_login" feeds both the short keyboard action label and the button
        // text.
        getSupportActionBar().setTitle(langs.get("login", getTitle().toString()));
        mEmailView.setHint(langs.get("field_email", this.getString(R.string.prompt_email)));
        mPasswordView.setHint(langs.get("field_password", this.getString(R.string.prompt_password)));
        // Reuses the field's current IME action id so only the label changes and onEditorAction
        // still receives the same id.
        mPasswordView.setImeActionLabel(langs.get("btn_login", this.getString(R.string.action_sign_in_short)), mPasswordView.getImeActionId());
        mEmailSignInButton.setText(langs.get("btn_login", this.getString(R.string.action_sign_in)));


        // Looks up setLangs(LanguagePages) on the social fragment class and invokes it on the
        // fragment registered under SOCIAL_BOX; the caught reflection failures are ignored,
        // leaving the fragment's own labels.
        if (Arrays.asList(Base.getActiveModules()).contains("users_connections")
                && (!Base.getInstance().getFacebookAppId().isEmpty() || !Base.getInstance().getGoogleAppId().isEmpty())) {
            try {
                Class<?> clazz = Class.forName(Base.getInstance().getApplicationPackageName() + ".SocialLoginFragment");
                Method setLangs = clazz.getDeclaredMethod("setLangs", LanguagePages.class);
                setLangs.invoke(getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX), langs);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        return langs;
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);


        hideInput();

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        //Start register
        if (email.isEmpty() && password.isEmpty()) {
            Base.getInstance().startModuleActivity("users", "RegisterActivity");
            return;
        }

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_field_required", this.getString(R.string.error_field_required)));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(LanguagePages.getInstance().get("error_invalid_email", this.getString(R.string.error_invalid_email)));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);

            // login reports one of three outcomes: success re-initializes the app, failure shows
            // the server messages on this screen, and a needed confirmation opens ConfirmActivity.
            UsersApiClient.getInstance().login(email, password, new UsersResponseHandler() {
                public void onSuccess() {
                    // start init
                    Base.getInstance().init(new MobileResponseHandler() {
                        @Override
                        public void onSuccess() {
                            showProgress(false);
                            Base.getInstance().startApplicationActivity("MainActivity");
                        }

                        // An init failure is not shown; the user goes to the main activity just as
                        // on success.
                        @Override
                        public void onFailure(String[] messages) {
                            showProgress(false);
                            Base.getInstance().startApplicationActivity("MainActivity");
                        }
                    });
                }

                public void onFailure(String[] messages) {
                    showProgress(false);
                    showMessages(messages);
                }

                public void onNeedConfirm() {
                    showProgress(false);
                    Base.getInstance().startModuleActivity("users", "ConfirmActivity");
                }
            });
        }
    }

    private boolean isEmailValid(String email) {
        // Uses the platform EMAIL_ADDRESS pattern with matches(), so the whole string must be an
        // address, not just a part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isPasswordValid(String password) {
        return (password.length() >= PASSWORD_MIN_LENGTH);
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
