/*
 * Shows the social sign-in buttons and turns a Google or Facebook sign-in into a login against the
 * app's backend through UsersConnectionsApiClient. A button click shows the progress indicator and
 * starts the provider's sign-in activity. The result comes back through onActivityResult, which
 * routes it by request code either to the Firebase credential step for Google or to the Facebook
 * CallbackManager. Each path then calls login with a Service holding the provider gid and user id.
 * The handler then picks the next screen: onSuccess runs Base.init and opens LikeMeActivity, or
 * MainActivity if init fails, while onRegister packs the provider profile into a Bundle for
 * AuthActivity.
 */
package couk.basedating.datingpro;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.users_connections.api.UsersConnectionsApiClient;
import couk.basedating.datingpro.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import couk.basedating.datingpro.modules.users_connections.models.Service;
import couk.basedating.datingpro.modules.users_connections.models.services.Facebook;
import couk.basedating.datingpro.modules.users_connections.models.services.Google;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because attemptGoogleLogin passes this fragment to
 * enableAutoManage as the connection-failure listener.
 */
public class SocialLoginFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Static, so one GoogleApiClient is shared by every instance of this fragment; it is built on
     * the first attemptGoogleLogin call and reused after that.
     */
    public static GoogleApiClient mGoogleApiClient;
    /**
     * Request codes given to startActivityForResult; onActivityResult compares against them to
     * tell the GoogleSignInApi result from the GoogleSignIn/Firebase result, and any other code
     * goes to the Facebook CallbackManager.
     */
    private static final int RC_GOOGLE_SIGN_IN = 1;
    private static final int RC_FIREBASE_SIGN_IN = 9001;
    private ImageView googleButton;
    private ImageView facebookButton;
    /**
     * Created anew on each Facebook button click and null until then, which onActivityResult
     * checks before forwarding results.
     */
    private CallbackManager callbackManager;
    /**
     * Built in onCreateView with an ID token request; firebaseAuthWithGoogle needs that token to
     * make the Firebase credential.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Stays null if FirebaseAuth.getInstance threw in onCreateView; firebaseAuthWithGoogle and
     * onStart both check for that.
     */
    private FirebaseAuth mAuth;

    public void setLangs(LanguagePages langs) {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Facebook SDK is initialised with the application context before LoginManager is used
        // further down.
        FacebookSdk.sdkInitialize(Base.getInstance().getApplicationContext());
        int layout = R.layout.social_login_fragment;
        // Devices below API 21 get a separate layout; both layouts must contain the google_sign_in
        // and facebook_sign_in ImageViews, since setOnClickListener is called on the looked-up
        // views without a null check.
        if(Build.VERSION.SDK_INT < 21) {
            layout = R.layout.social_login_fragment_kitkat;
        }
        View view = inflater.inflate(layout, container, false);

        googleButton = (ImageView) view.findViewById(R.id.google_sign_in);
        // The Google button starts the Firebase-backed flow, not attemptGoogleLogin.
        googleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptGoogleLoginFirebase(v);
            }
        });

        facebookButton = (ImageView) view.findViewById(R.id.facebook_sign_in);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptFacebookLogin(v);
            }
        });

        // An empty app id from Base hides the matching button, so that provider's flow cannot be
        // started from this screen.
        if (Base.getInstance().getGoogleAppId().isEmpty()) {
            googleButton.setVisibility(View.GONE);
        }
        if (Base.getInstance().getFacebookAppId().isEmpty()) {
            facebookButton.setVisibility(View.GONE);
        }
        // Any Facebook session left from an earlier login is cleared before the user can start a
        // new one; an exception here is only printed.
        try {
            LoginManager.getInstance().logOut();
        }catch (Exception e){
            e.printStackTrace();
        }

        // requestIdToken uses the Google app id from Base; the ID token it yields is what
        // firebaseAuthWithGoogle hands to GoogleAuthProvider, and requestEmail makes getEmail
        // available for the registration bundle.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(Base.getInstance().getGoogleAppId())
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(view.getContext(), gso);

        // Initialize Firebase Auth
        try{
            mAuth = FirebaseAuth.getInstance();
        } catch (Exception e){}


        return view;
    }

    /**
     * Shows progress and launches the GoogleSignInClient intent; progress is hidden again by
     * onActivityResult on an ApiException, or by the callbacks reached through
     * firebaseAuthWithGoogle.
     */
    private void attemptGoogleLoginFirebase(View v) {
        ((BaseActivity) getActivity()).showProgress(true);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_FIREBASE_SIGN_IN);
    }

    /**
     * Google sign-in through GoogleApiClient rather than GoogleSignInClient; its result comes back
     * under RC_GOOGLE_SIGN_IN and is handled by handleSignInResult.
     */
    private void attemptGoogleLogin(View v) {
        ((BaseActivity) getActivity()).showProgress(true);
        // The client is built only once because the field is static; enableAutoManage binds it to
        // the current activity and reports connection failures to onConnectionFailed.
        if (mGoogleApiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .requestId()
                    .build();
            mGoogleApiClient = new GoogleApiClient.Builder(v.getContext())
                    .enableAutoManage(getActivity(), this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
    }

    /**
     * Starts a Facebook login asking for email, photos and public profile, and registers a
     * callback that maps the result to a backend login or to the registration screen.
     */
    private void attemptFacebookLogin(View v) {


        final BaseActivity activity = (BaseActivity) getActivity();
        activity.showProgress(true);

        // A new CallbackManager per click; onActivityResult forwards results to it, and
        // registerCallback below ties it to the LoginManager callback.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().logInWithReadPermissions(
                this,
                Arrays.asList("email", "user_photos", "public_profile"));

        // Registering after logInWithReadPermissions still catches the result, because the login
        // activity reports back later through onActivityResult and callbackManager, by which time
        // the callback is in place.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        final AccessToken accessToken = loginResult.getAccessToken();
                        // The backend login is keyed by the Facebook service gid plus the Facebook
                        // user id taken from the access token.
                        Service s = new Service();
                        s.setGID(Facebook.getGid());
                        s.setUserId(accessToken.getUserId());
                        UsersConnectionsApiClient.getInstance().login(s, new UsersConnectionsResponseHandler() {
                            @Override
                            public void onRegister() {
                                // onRegister fetches the Graph me profile with the same access
                                // token; this callback is only built here and runs after
                                // executeAsync below completes.
                                GraphRequest request = GraphRequest.newMeRequest(
                                        accessToken,
                                        new GraphRequest.GraphJSONObjectCallback() {
                                            @Override
                                            public void onCompleted(JSONObject object, GraphResponse response) {


                                                // A null object means the Graph request returned no
                                                // profile, so the user sees a generic error and the
                                                // registration flow stops here.
                                                if (object == null) {
                                                    activity.showProgress(false);
                                                    activity.showMessages(new String[]{"Error"});
                                                    return;
                                                }
                                                Log.d("Facebook", "FB jsonObject = " + object.toString());
                                                final Bundle bundle = new Bundle();

                                                // The token expiry is stored as epoch milliseconds
                                                // from the AccessToken's Date, and the token secret
                                                // is always an empty string for this provider.
                                                bundle.putString("service_gid", Facebook.getGid());
                                                bundle.putString("service_token", accessToken.getToken());
                                                bundle.putLong("service_token_expires", accessToken.getExpires().getTime());
                                                bundle.putString("service_token_secret", "");

                                                try {
                                                    // id is read without a has check, so a response
                                                    // without it throws JSONException, which is reported
                                                    // through Base.reportCrash while AuthActivity still
                                                    // starts with the keys put so far. Facebook's
                                                    // last_name is stored as second_name, birthday as
                                                    // birth_date, and only the name of the nested
                                                    // location object is kept.
                                                    bundle.putString("service_user_id", String.valueOf(object.get("id")));
                                                    if (object.has("email")) bundle.putString("email", String.valueOf(object.get("email")));
                                                    if (object.has("gender")) bundle.putString("gender", String.valueOf(object.get("gender")));
                                                    if (object.has("first_name")) bundle.putString("first_name", String.valueOf(object.get("first_name")));
                                                    if (object.has("last_name")) bundle.putString("second_name", String.valueOf(object.get("last_name")));
                                                    if (object.has("birthday")) bundle.putString("birth_date", String.valueOf(object.get("birthday")));
                                                    if (object.has("location")) bundle.putString("location", String.valueOf(((JSONObject)object.get("location")).get("name")));

                                                    // The profile picture is a URL built from the user
                                                    // id rather than a field of the response.
                                                    String icon = "http://graph.facebook.com/" + object.get("id") + "/picture?type=large";
                                                    bundle.putString("icon", icon);
                                                } catch (JSONException ex) {
                                                    Base.reportCrash(ex);
                                                }
                                                activity.showProgress(false);
                                                Base.getInstance().startModuleActivity("users_connections", "AuthActivity", bundle);
                                            }
                                        });

                                // The event is tracked when the request is sent, before its result
                                // is known.
                                Base.getInstance().trackEvent("Event", "Facebook registration");
                                Bundle parameters = new Bundle();
                                // These fields decide which keys the callback can find; any that
                                // come back missing are skipped by the has checks.
                                parameters.putString("fields", "id,first_name,last_name,email,gender,birthday,location");
                                request.setParameters(parameters);
                                request.executeAsync();
                            }

                            @Override
                            public void onSuccess() {
                                // For an existing account Base.init runs first, then
                                // LikeMeActivity opens on success or MainActivity on failure, with
                                // progress hidden in both cases.
                                Base.getInstance().init(new MobileResponseHandler() {
                                    @Override
                                    public void onSuccess() {

                                        activity.showProgress(false);

                                        Base.getInstance().startModuleActivity("like_me", "LikeMeActivity");
                                    }

                                    @Override
                                    public void onFailure(String[] errors) {
                                        Base.getInstance().trackEvent("Event", "Failure init after facebook registration");
                                        activity.showProgress(false);

                                        Base.getInstance().startApplicationActivity("MainActivity");
                                    }

                                });
                            }
                            // Backend login errors are shown to the user as the list the handler
                            // passed in.
                            @Override
                            public void onFailure(String[] errors) {
                                Base.getInstance().trackEvent("Event", "Failure login after facebook registration");
                                activity.showProgress(false);

                                activity.showMessages(errors);
                            }
                        });




                    }

                    // A cancelled Facebook dialog only hides progress, with no message.
                    @Override
                    public void onCancel() {
                        activity.showProgress(false);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Base.getInstance().trackEvent("Event", "Error facebook registration via callback");
                        activity.showProgress(false);
                        String[] res = new String[1];
                        res[0] = "Error";
                        activity.showMessages(res);
                    }
                });
    }

    /**
     * Routes by request code: RC_GOOGLE_SIGN_IN to handleSignInResult, RC_FIREBASE_SIGN_IN to the
     * Firebase credential step, anything else to the Facebook CallbackManager if one was created.
     * The super call comes first so the base Fragment handling still runs.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (requestCode == RC_FIREBASE_SIGN_IN) {
            final BaseActivity activity = (BaseActivity) getActivity();
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                // A failed or cancelled Google sign-in shows up as an ApiException from getResult,
                // and the user only sees the progress indicator go away.
                activity.showProgress(false);
            }
        } else if(callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Exchanges the Google account's ID token for a Firebase credential, then, once Firebase
     * sign-in completes, logs in to the backend with the Google gid and account id.
     */
    private void firebaseAuthWithGoogle(final GoogleSignInAccount acct) {
        // mAuth is null only when FirebaseAuth could not be obtained in onCreateView; the user
        // then sees a generic error.
        if(mAuth == null) {
            BaseActivity activity = (BaseActivity) getActivity();
            activity.showProgress(false);
            activity.showMessages(new String[]{"Error"});
            return;
        }

        // The second argument is the access token, passed as null so only the ID token requested
        // in onCreateView builds the credential.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        final BaseActivity activity = (BaseActivity) getActivity();

                        // An unsuccessful Firebase sign-in skips the backend login and only
                        // reaches the showProgress call after this block.
                        if (task.isSuccessful()) {
                            mAuth.getCurrentUser();
                            Service s = new Service();
                            s.setGID(Google.getGid());
                            // The user id sent here is the Google account id, not the Firebase
                            // user id.
                            s.setUserId(acct.getId());
                            UsersConnectionsApiClient.getInstance().login(s, new UsersConnectionsResponseHandler() {
                                @Override
                                public void onSuccess() {
                                    Base.getInstance().init(new MobileResponseHandler() {
                                        @Override
                                        public void onSuccess() {
                                            activity.showProgress(false);
                                            Base.getInstance().startModuleActivity("like_me", "LikeMeActivity");
                                        }

                                        @Override
                                        public void onFailure(String[] errors) {
                                            activity.showProgress(false);
                                            Base.getInstance().startApplicationActivity("MainActivity");
                                        }

                                    });
                                }

                                @Override
                                public void onFailure(String[] errors) {
                                    Base.getInstance().trackEvent("Event", "Failure login after google registration");
                                    activity.showProgress(false);
                                }

                                @Override
                                public void onRegister() {
                                    // The Google account id also fills service_token, and the
                                    // expiry is the current time in epoch milliseconds, as no
                                    // token expiry is read from the account.
                                    Bundle bundle = new Bundle();
                                    bundle.putString("service_user_id", acct.getId());
                                    bundle.putString("service_gid", Google.getGid());
                                    bundle.putString("service_token", acct.getId());
                                    bundle.putString("service_token_secret", "");
                                    bundle.putLong("service_token_expires", new Date().getTime());
                                    bundle.putString("email", acct.getEmail());

                                    // A missing photo URL gives an empty icon rather than leaving
                                    // the key out.
                                    Uri imageUri = acct.getPhotoUrl();
                                    if (imageUri != null) {
                                        bundle.putString("icon", imageUri.toString());
                                    } else {
                                        bundle.putString("icon", "");
                                    }

                                    bundle.putString("birth_date", "");
                                    bundle.putString("location", "");
                                    String displayName = acct.getDisplayName();

                                    // Splits the display name on single spaces; with three or more
                                    // words the length of the second-last word decides where the
                                    // surname starts. For "Aaa Bbbb Ccc" that word has four
                                    // letters, so first_name is "Aaa Bbbb" and second_name is
                                    // "Ccc"; for "Aaa de Ccc" it has two, giving "Aaa" and "de
                                    // Ccc". Two words go one to each field, and a single word goes
                                    // whole into first_name with no second_name put.
                                    if(displayName != null && !displayName.isEmpty()) {
                                        String[] nameParts = displayName.split(" ");

                                        if (nameParts.length > 2) {
                                            String secondLastWord = nameParts[nameParts.length - 2];

                                            if (secondLastWord.length() > 2) {
                                                bundle.putString("first_name", TextUtils.join(" ", Arrays.copyOfRange(nameParts, 0, nameParts.length - 1)));
                                                bundle.putString("second_name", TextUtils.join(" ", Arrays.copyOfRange(nameParts, nameParts.length - 1, nameParts.length)));
                                            } else {
                                                bundle.putString("first_name", TextUtils.join(" ", Arrays.copyOfRange(nameParts, 0, nameParts.length - 2)));
                                                bundle.putString("second_name", TextUtils.join(" ", Arrays.copyOfRange(nameParts, nameParts.length - 2, nameParts.length)));
                                            }
                                        } else if (nameParts.length == 2) {
                                            bundle.putString("first_name", nameParts[0]);
                                            bundle.putString("second_name", nameParts[1]);
                                        } else {
                                            bundle.putString("first_name", displayName);
                                        }
                                    }

                                    Base.getInstance().trackEvent("Event", "Google registration");
                                    activity.showProgress(false);

                                    Base.getInstance().startModuleActivity("users_connections", "AuthActivity", bundle);
                                }
                            });
                        }
                        activity.showProgress(false);
                    }
                });
    }

    public void onStart() {
        super.onStart();

        if(mAuth == null) return;

        mAuth.getCurrentUser();
    }

    /**
     * Facebook app event logging is activated here and deactivated in onPause, so the two calls
     * stay paired with the fragment's resumed lifetime.
     */
    public void onResume() {
        super.onResume();

        AppEventsLogger.activateApp(getActivity());
    }

    public void onPause() {
        super.onPause();

        AppEventsLogger.deactivateApp(getActivity());
    }

    /**
     * Required by the listener interface passed to enableAutoManage; connection failures are not
     * acted on.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    /**
     * Handles the RC_GOOGLE_SIGN_IN result with the same backend login and registration bundle as
     * firebaseAuthWithGoogle, but with no Firebase step; a failed result is tracked and only hides
     * progress.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        final BaseActivity activity = (BaseActivity) getActivity();
        if (result.isSuccess()) {
            // Signed in successfully.
            final GoogleSignInAccount acct = result.getSignInAccount();

            Service s = new Service();
            s.setGID(Google.getGid());
            s.setUserId(acct.getId());
            UsersConnectionsApiClient.getInstance().login(s, new UsersConnectionsResponseHandler() {
                @Override
                public void onSuccess() {
                    Base.getInstance().init(new MobileResponseHandler() {
                        @Override
                        public void onSuccess() {
                            activity.showProgress(false);

                            Base.getInstance().startModuleActivity("like_me", "LikeMeActivity");
                        }

                        @Override
                        public void onFailure(String[] errors) {
                            activity.showProgress(false);
                            Base.getInstance().startApplicationActivity("MainActivity");
                        }

                    });
                }

                @Override
                public void onFailure(String[] errors) {
                    Base.getInstance().trackEvent("Event", "Failure login after google registration");
                    activity.showProgress(false);
                }

                @Override
                public void onRegister() {
                    // Same bundle layout as the Firebase path: account id as both user id and
                    // token, current time as expiry, and empty birth date and location.
                    Bundle bundle = new Bundle();
                    bundle.putString("service_user_id", acct.getId());
                    bundle.putString("service_gid", Google.getGid());
                    bundle.putString("service_token", acct.getId());
                    bundle.putString("service_token_secret", "");
                    bundle.putLong("service_token_expires", new Date().getTime());
                    bundle.putString("email", acct.getEmail());

                    Uri imageUri = acct.getPhotoUrl();
                    if (imageUri != null) {
                        bundle.putString("icon", imageUri.toString());
                    } else {
                        bundle.putString("icon", "");
                    }

                    bundle.putString("birth_date", "");
                    bundle.putString("location", "");
                    String displayName = acct.getDisplayName();

                    if(displayName != null && !displayName.isEmpty()) {
                        // Same name split as the Firebase path: with more than two words, a
                        // second-last word of up to two characters joins the surname, otherwise
                        // only the last word does.
                        String[] nameParts = displayName.split(" ");

                        if (nameParts.length > 2) {
                            String secondLastWord = nameParts[nameParts.length - 2];

                            if (secondLastWord.length() > 2) {
                                bundle.putString("first_name", TextUtils.join(" ", Arrays.copyOfRange(nameParts, 0, nameParts.length - 1)));
                                bundle.putString("second_name", TextUtils.join(" ", Arrays.copyOfRange(nameParts, nameParts.length - 1, nameParts.length)));
                            } else {
                                bundle.putString("first_name", TextUtils.join(" ", Arrays.copyOfRange(nameParts, 0, nameParts.length - 2)));
                                bundle.putString("second_name", TextUtils.join(" ", Arrays.copyOfRange(nameParts, nameParts.length - 2, nameParts.length)));
                            }
                        } else if (nameParts.length == 2) {
                            bundle.putString("first_name", nameParts[0]);
                            bundle.putString("second_name", nameParts[1]);
                        } else {
                            bundle.putString("first_name", displayName);
                        }
                    }

                    Base.getInstance().trackEvent("Event", "Google registration");
                    activity.showProgress(false);

                    Base.getInstance().startModuleActivity("users_connections", "AuthActivity", bundle);
                }
            });

        } else {
            Base.getInstance().trackEvent("Event", "Failure registration via Google Sign-In");
            activity.showProgress(false);
        }
    }
}
