/*
 * Exercises sign-in and sign-out as alex against the stub server. A good login opens the main
 * screen and marks the user logged in, and a wrong password shows the server's message. An empty
 * form opens sign-up, and a malformed form is refused on the spot. Logout is checked on the
 * server, where the token and push token must be gone, and on the device, where the stored email
 * and password must be empty. A request made with no token, whose credentials get_token refuses,
 * must ask for a token once and still finish.
 */
package couk.basedating.accounts;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.database.SettingsDatabaseAdapter;
import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.StartActivity;
import couk.basedating.datingpro.modules.users.LoginActivity;
import couk.basedating.datingpro.modules.users.LogoutActivity;
import couk.basedating.datingpro.modules.users.R;
import couk.basedating.datingpro.modules.users.RegisterActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.Reply;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AccountsAppTest {

    @Test
    public void logsInFromTheStartScreen() {
        // tapped() taps Sign in and returns the start screen, so follow() can get the screen that
        // tap opened.
        Activity login = follow(tapped(start(), couk.basedating.datingpro.R.id.sign_in));
        assertTrue(login instanceof LoginActivity);
        type(login, R.id.email, "alex@example.com");
        type(login, R.id.password, "pass1234");
        tap(login, R.id.email_sign_in_button);
        assertEquals(MainActivity.class.getName(), waitForNext(login));
        assertTrue(Settings.isUserLogin());
        Activity main = follow(login);
        waitForText(main, "Featured");
        waitForText(main, "alex");
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        Activity login = launch(LoginActivity.class);
        type(login, R.id.email, "alex@example.com");
        type(login, R.id.password, "wrong-password");
        tap(login, R.id.email_sign_in_button);
        waitForText(login, "Wrong email or password");
        assertFalse(Settings.isUserLogin());
        // No screen was started, so the app stays on the login form.
        assertNull(startedFrom(login));
    }

    @Test
    public void emptyFormOpensSignUpAndABadEmailIsRefusedLocally() {
        Activity login = launch(LoginActivity.class);
        tap(login, R.id.email_sign_in_button);
        assertEquals(RegisterActivity.class.getName(), startedFrom(login));
        // Pops the recorded start of RegisterActivity, so the null check at the end concerns only
        // the second tap.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        type(login, R.id.email, "alex.example.com");
        // Three characters are short enough to draw the invalid-password error alongside the email
        // error.
        type(login, R.id.password, "abc");
        tap(login, R.id.email_sign_in_button);
        assertEquals(login.getString(R.string.error_invalid_email), ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password), ((EditText) login.findViewById(R.id.password)).getError().toString());
        assertNull(startedFrom(login));
    }

    @Test
    public void logsOutFromTheMenu() {
        signIn("alex@example.com", "pass1234");
        // A push token is put on alex's record, so the wait below can see logout take it away.
        store().user(1).extra.put("fcm_registration_token", "device-1");
        // The token is read before logout, so the server can be asked afterwards whether it still
        // knows it.
        String token = ApiClient.getInstance().getToken();
        MainActivity main = launch(MainActivity.class);
        shadowOf(main).clickMenuItem(couk.basedating.datingpro.R.id.action_logout);
        Activity logout = follow(main);
        assertTrue(logout instanceof LogoutActivity);

        assertEquals(LoginActivity.class.getName(), waitForNext(logout));
        assertNull(store().userForToken(token));
        // The push token's removal is waited for separately rather than asserted at once.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !store().user(1).extra.containsKey("fcm_registration_token");
            }
        });
        assertFalse(Settings.isUserLogin());
        assertEquals("", new SettingsDatabaseAdapter().getByGid("email"));
        assertEquals("", new SettingsDatabaseAdapter().getByGid("password"));

        // Back from the login screen goes to the start screen the logout put in the history.
        Activity loginScreen = follow(logout);
        loginScreen.onBackPressed();
        assertEquals(StartActivity.class.getName(), startedFrom(loginScreen));
    }

    /** With no token and stored credentials that the server refuses, a request asks for a token once and hears back. */
    @Test
    public void aRefusedTokenIsAskedForOnceAndTheRequestHearsBack() {
        final AtomicInteger asked = new AtomicInteger();
        StubServer.get().open("get_token", r -> {
            asked.incrementAndGet();
            return Reply.errors("Wrong email or password");
        });
        // An empty token makes the client ask get_token, which the handler above refuses and
        // counts.
        ApiClient.getInstance().saveToken("");
        // A one-element array lets the anonymous handler set the flag from inside.
        final boolean[] finished = {false};
        ApiClient.getInstance().post("users/featured", new RequestParams(), new ApiResponseHandler() {
            @Override
            public void onFinish() {
                finished[0] = true;
            }
        });
        waitUntil(() -> finished[0]);
        // settle() runs after onFinish, so a second get_token request made later would still be
        // counted before the check.
        settle();
        assertEquals(1, asked.get());
    }
}
