/*
 * Logs the current user out as soon as the screen opens, showing progress while the users API call
 * runs. On success it ends the Google sign-in session when connected, asks the server to drop this
 * user's FCM token, cancels notifications, stops the backend connection and clears stored user
 * data. It then re-initializes the app and opens LoginActivity whatever the init outcome. On
 * failure it hides progress and shows the server messages, leaving the user on this screen.
 */
package couk.basedating.datingpro.modules.users;

import android.app.NotificationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.google.android.gms.auth.api.Auth;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.handlers.MobileResponseHandler;
import couk.basedating.application.models.History;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.MainMenu;
import couk.basedating.application.models.Settings;
import couk.basedating.backend.models.BackendManager;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;
import couk.basedating.datingpro.modules.users.models.AuthUser;

public class LogoutActivity extends BaseActivity {
    private static final String deleteFcmTokenMethod = "mobile/deleteFcmRegistrationToken";
    private String userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is captured before logging out, since the success path later clears AuthUser;
        // deleteFcmRegToken sends this copy.
        userId = String.valueOf(AuthUser.getInstance().load().getId());
        attemptLogout();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_logout;
    }

    /**
     * Attempts to logout the current account.
     * On failure the error messages are shown.
     */
    private void attemptLogout() {
        showProgress(true);
        UsersApiClient.getInstance().logout(new UsersResponseHandler() {
            public void onSuccess() {
                try {
                    // A failed Google sign-out is only reported, so the remaining cleanup still
                    // runs.
                    if (LogoutActivity.this.client.isConnected()) {
                        Auth.GoogleSignInApi.signOut(LogoutActivity.this.client);
                        Log.d("Logout", "social logout");
                    }
                } catch (Exception e) {
                    Base.reportCrash(e);
                }

                //delete registration token
                deleteFcmRegToken();

                //delete notifications
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();

                //stop backend connection
                BackendManager.getInstance().stop();

                Settings.getInstance().clearUserData();
                AuthUser.getInstance().clear();
                History.getInstance().add(Base.getInstance().getApplicationPackageName() + ".StartActivity", new Bundle());

                // start init
                Base.getInstance().init(new MobileResponseHandler() {
                    @Override
                    public void onSuccess() {
                        MainMenu.getInstance().clearIndicators();
                        Base.getInstance().startModuleActivity("users", "LoginActivity");
                    }

                    @Override
                    public void onFailure(String[] messages) {
                        Base.getInstance().startModuleActivity("users", "LoginActivity");
                    }
                });
            }

            public void onFailure(String[] messages) {
                showProgress(false);
                showMessages(messages);
            }
        });
    }

    @Override
    public void setHistory(){

    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        getSupportActionBar().setTitle(langs.get("btn_logout", getTitle().toString()));

        return langs;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every menu item so no other action can be started while logging out.
        for (int i = 0; i < menu.size(); i++) menu.getItem(i).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        getDelegate().onDestroy();
    }

    public void deleteFcmRegToken() {
        // Sends nothing when no user id was captured.
        if ((userId == null) || (userId.equals(""))) {
            return;
        }
        Log.d("LogoutActivity", "deleteFcmRegToken");
        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        // Posts user_id with a default ApiResponseHandler and does not wait for the result, so
        // logout proceeds whatever the server answers.
        ApiClient.getInstance().post(deleteFcmTokenMethod, params, new ApiResponseHandler());
    }
}
