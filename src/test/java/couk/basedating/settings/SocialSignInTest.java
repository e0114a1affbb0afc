/*
 * Drives social sign-in end to end against the stub server. A click on a Google or Facebook button
 * launches a provider screen for a result, and completeSignIn builds that screen and hands its
 * result back. The app then either logs a known account in or opens the registration form, which
 * registrationForm reaches and the pick helpers fill. The assertions read the app's state
 * (Settings, ApiClient, the settings database) and the stub's Store. Tests change the server
 * through StubServer.get(), by replacing a route or by clearing the Store's sessions.
 */
package couk.basedating.settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.FacebookActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import couk.basedating.AppTest;
import couk.basedating.api.ApiClient;
import couk.basedating.application.database.SettingsDatabaseAdapter;
import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.StartActivity;
import couk.basedating.datingpro.modules.users_connections.AuthActivity;
import stubserver.Reply;
import stubserver.Store;
import stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocialSignInTest extends AppTest {

    private static final String PKG = "couk.basedating.datingpro.";

    @Test
    public void aConnectedGoogleAccountLogsInAndStaysAfterARestart() throws Exception {
        StartActivity start = launch(StartActivity.class);
        start.findViewById(R.id.google_sign_in).performClick();
        // Plays the provider's part; this Google account is already linked to a member, so the app
        // goes to the logged-in screen instead of the registration form.
        completeSignIn(start);

        waitForScreen(start, PKG + "modules.like_me.LikeMeActivity");
        assertEquals("2", String.valueOf(Settings.getInstance().getUserData().get("id")));

        // The login must survive a restart, so the login flag and the saved member id are checked
        // again afterwards.
        restartApp();
        assertTrue(Settings.isUserLogin());
        assertEquals("2", String.valueOf(Settings.getInstance().getUserData().get("id")));
    }

    @Test
    public void anUnknownFacebookAccountRegistersAndItsTokenIsRenewedOrTheRefusalShown() throws Exception {
        AuthActivity auth = registrationForm();
        // The email field arrives filled from the Facebook profile; the test never types it.
        assertEquals("robin.fairfax@example.com", text(auth, R.id.email));
        ((EditText) auth.findViewById(R.id.username)).setText("robin");
        // Month 4 is May, since DatePicker months count from 0, so the server is expected to store
        // 1990-05-07.
        pickBirthday(auth, 1990, 4, 7);
        pickCountry(auth, "United Kingdom");
        auth.findViewById(R.id.sign_up_button).performClick();

        waitForScreen(auth, PKG + "modules.users.EditActivity");
        Store store = StubServer.get().store();
        Store.User robin = store.userByEmail("robin.fairfax@example.com");
        assertEquals("robin", robin.nickname);
        // The first name is not on the form, so it must come from the Facebook profile passed on
        // by registration.
        assertEquals("Robin", robin.fname);
        assertEquals("1990-05-07", robin.birthDate);
        assertEquals("GB", robin.idCountry);
        // The token the app now holds belongs to the new member, so registration also logged it
        // in.
        assertEquals(robin, store.userForToken(ApiClient.getInstance().getToken()));

        // With every session gone, the app's stored token maps to no member, so the launch below
        // must log in anew; the next assertion proves the new token is the same member's.
        forgetTokens(store);
        MainActivity main = launch(MainActivity.class);
        waitForScreen(main, PKG + "MainActivity");
        assertEquals(robin, store.userForToken(ApiClient.getInstance().getToken()));

        // A login made again that the server refuses is told.
        forgetTokens(store);
        // From here every oauth_login answers with an error, so the renewed login at the next
        // launch fails and its message must appear as a toast.
        StubServer.get().route("users_connections/oauth_login", r -> Reply.errors("Service unavailable"));
        launch(MainActivity.class);
        waitForToast("Service unavailable");
    }

    @Test
    public void theFormNeedsANicknameAndABirthday() {
        AuthActivity auth = registrationForm();
        auth.findViewById(R.id.sign_up_button).performClick();
        settle();

        // Sign-up with only the prefilled email must flag both the nickname and the birthday and
        // create no account.
        assertNotNull(((EditText) auth.findViewById(R.id.username)).getError());
        assertNotNull(((EditText) auth.findViewById(R.id.birth_day)).getError());
        assertNull(StubServer.get().store().userByEmail("robin.fairfax@example.com"));
    }

    @Test
    public void aRefusedRegistrationStaysOnTheFormAndForgetsTheLogin() {
        AuthActivity auth = registrationForm();
        ((EditText) auth.findViewById(R.id.username)).setText("robin");
        ((EditText) auth.findViewById(R.id.email)).setText("alex@example.com");
        pickBirthday(auth, 1990, 4, 7);
        // The email typed above is one another member already has, so the server refuses this
        // sign-up.
        auth.findViewById(R.id.sign_up_button).performClick();
        settle();

        assertEquals(null, startedFrom(auth));
        // The refusal must put the saved auth_type back to email, dropping the social login the
        // form started from.
        assertEquals("email", new SettingsDatabaseAdapter().getByGid("auth_type"));
        assertEquals(0, countNickname("robin"));
    }

    @Test
    public void aLoginErrorOpensNoRegistration() {
        StubServer.get().route("users_connections/oauth_login", r -> Reply.errors("Service unavailable"));
        StartActivity start = launch(StartActivity.class);
        start.findViewById(R.id.facebook_sign_in).performClick();
        completeSignIn(start);
        settle();

        assertEquals(null, startedFrom(start));
        assertTrue(!Settings.isUserLogin());
    }

    /** A Facebook profile that can't be read, as with a revoked token, stops the sign-in with an error. */
    @Test
    public void anUnreadableFacebookProfileShowsAnError() {
        StartActivity start = launch(StartActivity.class);
        start.findViewById(R.id.facebook_sign_in).performClick();
        // Robolectric records a launch for a result in both the plain and the for-result lists;
        // taking the plain record first keeps it out of the later startedFrom check.
        shadowOf(start).getNextStartedActivity();
        ShadowActivity.IntentForResult request = shadowOf(start).getNextStartedActivityForResult();
        Activity facebook = Robolectric.buildActivity(FacebookActivity.class, request.intent).create().get();
        // A token that cannot be used to read the profile, as after a revoke, is put on the
        // provider's result.
        Intent result = shadowOf(facebook).getResultIntent().putExtra(FacebookActivity.EXTRA_TOKEN, "revoked-token");
        shadowOf(start).receiveResult(request.intent, shadowOf(facebook).getResultCode(), result);

        waitForText(start, "Error");
        assertEquals(null, startedFrom(start));
    }

    /** Facebook sign-in of the unknown account from the start screen, up to the registration form. */
    private static AuthActivity registrationForm() {
        StartActivity start = launch(StartActivity.class);
        start.findViewById(R.id.facebook_sign_in).performClick();
        completeSignIn(start);
        waitForScreen(start, PKG + "modules.users_connections.AuthActivity");
        return (AuthActivity) follow(start);
    }

    /**
     * Runs the sign-in screen the app opened for a result, as the system would (it signs in the
     * account the settings name), and hands its result back to the app.
     */
    private static void completeSignIn(Activity host) {
        // Drops the plain record of the launch, as above, so later startedFrom checks see only
        // screens started after the sign-in.
        shadowOf(host).getNextStartedActivity();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(request.intent.getComponent().getClassName());
            // The screen is only created, so only a result it sets during creation reaches the
            // app.
            Activity screen = Robolectric.buildActivity(type, request.intent).create().get();
            shadowOf(host).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static void pickBirthday(AuthActivity auth, int year, int month, int day) {
        auth.findViewById(R.id.ibBirthDay).performClick();
        settle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the callback the positive click posts, so the birthday field holds the date before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickCountry(AuthActivity auth, String name) {
        final Spinner countries = (Spinner) auth.findViewById(R.id.spCountry);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The spinner fills once the country list arrives; more than one entry counts as
                // loaded.
                return countries.getAdapter() != null && countries.getCount() > 1;
            }
        });
        // With no break, the last entry of that name wins; a name not listed leaves the selection
        // as it was.
        for (int i = 0; i < countries.getCount(); i++) {
            if (name.equals(countries.getItemAtPosition(i))) {
                countries.setSelection(i);
            }
        }
        settle();
    }

    private static void waitForScreen(final Activity from, final String screen) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.equals(startedFrom(from));
            }
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int countNickname(String nickname) {
        int n = 0;
        for (Store.User u : StubServer.get().store().users()) {
            // Counts stub members with this exact nickname, so zero proves the refused sign-up
            // stored no account.
            n += u.nickname.equals(nickname) ? 1 : 0;
        }
        return n;
    }

    /** The server forgets every token it gave, as after its restart. */
    @SuppressWarnings("unchecked")
    private static void forgetTokens(Store store) throws Exception {
        // Reads Store's private sessions map by name; renaming that field makes getDeclaredField
        // throw NoSuchFieldException, which the method passes on.
        Field sessions = Store.class.getDeclaredField("sessions");
        sessions.setAccessible(true);
        ((Map<String, ?>) sessions.get(store)).clear();
    }
}
