/*
 * The start screen for users who are not logged in. A logged-in user is sent straight to
 * MainActivity. Otherwise the screen wires up the register, sign-in and language links, links to
 * the social pages, and a grid of newly registered users that an asynchronous UsersApiClient
 * request fills through NewRegisteredAdapter. A social-login fragment is found by class name at
 * run time and placed in the social box when the users_connections module and a social app id are
 * present; if not, the box is hidden. On each resume, setLangs relabels the views from
 * LanguagePages and passes the same pages to that fragment by reflection.
 */
package couk.basedating.datingpro;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.adapters.NewRegisteredAdapter;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;
import couk.basedating.datingpro.modules.users.models.User;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class StartActivity extends BaseActivity {

    /**
     * Span count of the newly-registered grid; setRecyclerViewLayout passes this value to
     * GridLayoutManager.
     */
    private static final int COLUMN_OF_LANDSCAPE = 6;
    private static final int COLUMN_OF_PORTRATE = 6;
    /**
     * The tag under which onCreate adds the social-login fragment and under which setLangs looks
     * it up again, so both must use the same value.
     */
    private static final String SOCIAL_BOX = "social_box";
    private Button mRegisterView;
    private TextView mSignInView;
    private TextView mLanguageView;
    private TextView mWelcome;
    private TextView mAlreadyHaveAccount;
    private ImageView mInstagramPage;
    private ImageView mYoutubePage;
    private ImageView mFacebookPage;
    private ImageView mLinkedinPage;
    private RecyclerView mNewRegistered;
    /**
     * Returned to the base activity through isActionBar; nothing in this class changes it.
     */
    private boolean actionBarEnabled = false;
    /**
     * Built when the activity is constructed, with the activity as its context;
     * populateNewRegistered appends users to it later.
     */
    private NewRegisteredAdapter adapter = new NewRegisteredAdapter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When checkUserLogin reports a logged-in user, MainActivity is started and onCreate
        // returns, so none of the views below are looked up or wired.
        if (checkUserLogin(false)) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return;
        }

        mRegisterView = (Button) findViewById(R.id.sign_up);
        mRegisterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("users", "RegisterActivity");
            }
        });
        mSignInView = (TextView) findViewById(R.id.sign_in);
        mSignInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("users", "LoginActivity");
            }
        });
        mLanguageView = (TextView) findViewById(R.id.language);
        mLanguageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startApplicationActivity("LanguageActivity");
            }
        });

        // The social box appears only if the users_connections module is active and at least one
        // of the two social app ids is non-empty; setLangs tests the same condition, so change
        // both together.
        if (Arrays.asList(Base.getActiveModules()).contains("users_connections") &&
                (!Base.getInstance().getFacebookAppId().isEmpty() || !Base.getInstance().
                        getGoogleAppId().isEmpty())) {
            try {
                String packageName = this.getPackageName();
                // The fragment class is resolved as "<package>.SocialLoginFragment" from the
                // runtime package name; if the lookup or newInstance fails, Base.reportCrash
                // receives the error and the box stays empty.
                Class socialLoginClass = Class.forName(packageName + ".SocialLoginFragment");
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX);

                // After recreation the fragment manager restores the tagged fragment, so a new one
                // is added only when no fragment with that tag exists.
                if (fragment == null) {
                    ft.add(R.id.social_box, (Fragment) socialLoginClass.newInstance(),
                            SOCIAL_BOX);
                }

                // The back-stack entry and the commit happen on every pass, whether or not a
                // fragment was added above.
                ft.addToBackStack(null);
                ft.commit();
            } catch (ClassNotFoundException e) {
                Base.reportCrash(e);
            } catch (java.lang.InstantiationException e) {
                Base.reportCrash(e);
            } catch (IllegalAccessException e) {
                Base.reportCrash(e);
            }
        } else {
            findViewById(R.id.social_box).setVisibility(View.GONE);
        }

        mWelcome = (TextView) findViewById(R.id.welcome);
        mAlreadyHaveAccount = (TextView) findViewById(R.id.already_have_account);
        mNewRegistered = (RecyclerView) findViewById(R.id.new_registered);

        // Tells RecyclerView that changes to the adapter's contents do not change the list's own
        // size.
        mNewRegistered.setHasFixedSize(true);
        mNewRegistered.setAdapter(adapter);
        setRecyclerViewLayout();

        mYoutubePage = (ImageView) findViewById(R.id.youtube_page);
        mYoutubePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(R.string.youtube_page);
            }
        });
        mInstagramPage = (ImageView) findViewById(R.id.instagram_page);
        mInstagramPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(R.string.instagram_page);
            }
        });
        mLinkedinPage = (ImageView) findViewById(R.id.linkedin_page);
        mLinkedinPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(R.string.linkedin_page);
            }
        });
        mFacebookPage = (ImageView) findViewById(R.id.facebook_page);
        mFacebookPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(R.string.facebook_page);
            }
        });

        // Requested after the adapter is attached, so the users that arrive go into the list
        // already on screen.
        populateNewRegistered();
    }

    /**
     * Makes one asynchronous request; only onSuccess is overridden, and it appends the returned
     * users through adapter.setData.
     */
    private void populateNewRegistered() {
        UsersApiClient client = UsersApiClient.getInstance();

        client.getNewRegistered(new UsersResponseHandler() {
            @Override
            public void onSuccess(User[] users) {
                adapter.setData(users);
            }
        });
    }

    /**
     * Builds a vertical grid with COLUMN_OF_LANDSCAPE spans; the lookup gives every item one span,
     * so with 6 spans each row holds 6 users.
     */
    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        Configuration config = getResources().getConfiguration();
        GridLayoutManager lLayout;

        lLayout = new GridLayoutManager(this, COLUMN_OF_LANDSCAPE, GridLayoutManager.VERTICAL,
                false);
        mNewRegistered.setLayoutManager(lLayout);
        lLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
    }

    /**
     * Opens the URL held in the given string resource with an ACTION_VIEW intent;
     * FLAG_ACTIVITY_NEW_TASK starts the receiving app in its own task.
     */
    private void openPage(int urlResId) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);

        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.setData(Uri.parse(getString(urlResId)));
        startActivity(browserIntent);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_start;
    }

    @Override
    public boolean isActionBar() {
        return actionBarEnabled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Labels are refreshed on every resume, so a language chosen in LanguageActivity shows on
        // return.
        setLangs();
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages pages  = super.setLangs();

        mRegisterView.setText(pages.get("btn_register", getString((R.string.btn_register))));
        mSignInView.setText(pages.get("btn_login", getString((R.string.btn_login))));
        mLanguageView.setText(pages.get("btn_change_lang",
                getString((R.string.link_language))));
        mWelcome.setText(pages.get("welcome", getString((R.string.welcome))));
        mAlreadyHaveAccount.setText(pages.get("already_have_account",
                getString(R.string.already_have_account)));

        // The same condition onCreate uses to decide whether the fragment was added.
        if (Arrays.asList(Base.getActiveModules()).contains("users_connections") &&
                (!Base.getInstance().getFacebookAppId().isEmpty() || !Base.getInstance().
                        getGoogleAppId().isEmpty())) {
            try {
                String packageName = this.getPackageName();
                Class classSocialLogin = Class.forName(packageName + ".SocialLoginFragment");
                // Finds setLangs(LanguagePages) on the fragment class and calls it on the fragment
                // found by tag; any of the listed reflection errors ends this step without undoing
                // the labels set above.
                Method setLangs = classSocialLogin.getDeclaredMethod("setLangs",
                        LanguagePages.class);
                Object instance = getSupportFragmentManager().findFragmentByTag(SOCIAL_BOX);

                setLangs.invoke(instance, pages);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                    InvocationTargetException e) {}
        }

        return pages;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After the normal teardown, the AppCompat delegate also gets an onDestroy call.
        this.getDelegate().onDestroy();
    }
}
