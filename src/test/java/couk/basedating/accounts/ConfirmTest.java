/*
 * Checks the confirmation screen that opens when the unconfirmed member leo signs in. A wrong code
 * shows the server's error and leaves the account unconfirmed. The right code confirms it, signs
 * leo in and opens the main screen, even when the following mobile/init call fails.
 */
package couk.basedating.accounts;

import android.app.Activity;

import org.junit.Test;

import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.modules.users.ConfirmActivity;
import couk.basedating.datingpro.modules.users.LoginActivity;
import couk.basedating.datingpro.modules.users.R;

import stubserver.Reply;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConfirmTest extends AccountsAppTest {

    /** leo@example.com is seeded unconfirmed, with the code 123456 sent by email. */
    @Test
    public void confirmsWithTheEmailedCodeAndOpensMain() {
        Activity confirm = confirmScreen();

        type(confirm, R.id.code, "654321");
        tap(confirm, R.id.confirm_button);
        waitForText(confirm, "Wrong confirmation code");
        assertFalse(store().userByEmail("leo@example.com").confirmed);

        type(confirm, R.id.code, "123456");
        tap(confirm, R.id.confirm_button);
        assertEquals("couk.basedating.datingpro.MainActivity", waitForNext(confirm));
        assertTrue(store().userByEmail("leo@example.com").confirmed);
        assertTrue(Settings.isUserLogin());
    }

    @Test
    public void theRightCodeOpensMainEvenWhenTheReloadFails() {
        Activity confirm = confirmScreen();

        // Only mobile/init is made to fail, so the code check itself still succeeds.
        StubServer.get().route("mobile/init", r -> Reply.errors("Service unavailable"));
        type(confirm, R.id.code, "123456");
        tap(confirm, R.id.confirm_button);
        assertEquals("couk.basedating.datingpro.MainActivity", waitForNext(confirm));
        // The confirmation screen finishes itself rather than staying under the main screen.
        assertTrue(confirm.isFinishing());
    }

    /** Leo signs in, and the app asks for the code. */
    private static Activity confirmScreen() {
        Activity login = launch(LoginActivity.class);
        type(login, R.id.email, "leo@example.com");
        type(login, R.id.password, "pass1234");
        tap(login, R.id.email_sign_in_button);
        // Signing in as leo leads to ConfirmActivity instead of the main screen, and follow(login)
        // then hands back that screen.
        assertEquals(ConfirmActivity.class.getName(), waitForNext(login));
        return follow(login);
    }
}
