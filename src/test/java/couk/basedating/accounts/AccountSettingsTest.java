/*
 * Drives the screens for changing email and password as alex, user 1 in the stub server's store,
 * who signs in with pass1234. Each test opens the screen from the main menu or directly, fills the
 * fields and taps the button. It then checks both what the screen shows and what the store holds,
 * so a local refusal can be told apart from a server refusal.
 */
package couk.basedating.accounts;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;

import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.modules.users.ChangeEmailActivity;
import couk.basedating.datingpro.modules.users.ChangePasswordActivity;
import couk.basedating.datingpro.modules.users.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountSettingsTest extends AccountsAppTest {

    @Test
    public void changesEmailFromTheMenu() {
        signIn("alex@example.com", "pass1234");
        MainActivity main = launch(MainActivity.class);
        // The menu item ids come from the main app's R, while the screen's view ids come from the
        // users module's R imported above.
        shadowOf(main).clickMenuItem(couk.basedating.datingpro.R.id.action_change_email);
        Activity screen = follow(main);
        assertTrue(screen instanceof ChangeEmailActivity);
        // The email field opens filled with the current address, so the typing below replaces it.
        assertEquals("alex@example.com", ((EditText) screen.findViewById(R.id.email)).getText().toString());

        type(screen, R.id.email, "alex.new@example.com");
        tap(screen, R.id.change_email_button);
        waitForText(screen, "Your email has been changed");
        // Looking up the new address and getting id 1 shows the change went to alex's own record
        // rather than to a new one.
        assertEquals(1, store().userByEmail("alex.new@example.com").id);
    }

    @Test
    public void aTakenEmailShowsTheServersErrorAndOneWithoutAtSignIsRefused() {
        signIn("alex@example.com", "pass1234");
        Activity screen = launch(ChangeEmailActivity.class);
        type(screen, R.id.email, "alex.example.com");
        tap(screen, R.id.change_email_button);
        // An address with no at sign gets the field's invalid-email error straight after the tap,
        // with no wait for a reply.
        assertEquals(screen.getString(R.string.error_invalid_email), ((EditText) screen.findViewById(R.id.email)).getError().toString());

        type(screen, R.id.email, "bella@example.com");
        tap(screen, R.id.change_email_button);
        waitForText(screen, "This email is already in use");
        // After both attempts the store still has the old address, so the taken one was not saved.
        assertEquals("alex@example.com", store().user(1).email);
    }

    @Test
    public void changesPasswordFromTheMenu() {
        signIn("alex@example.com", "pass1234");
        MainActivity main = launch(MainActivity.class);
        shadowOf(main).clickMenuItem(couk.basedating.datingpro.R.id.action_change_password);
        Activity screen = follow(main);
        assertTrue(screen instanceof ChangePasswordActivity);

        type(screen, R.id.password, "newpass1");
        type(screen, R.id.rePassword, "newpass1");
        tap(screen, R.id.change_password_button);
        waitForText(screen, "Your password has been changed");
        assertEquals("newpass1", store().user(1).password);
    }

    @Test
    public void aShortOrUnmatchedPasswordIsRefusedBeforeSending() {
        signIn("alex@example.com", "pass1234");
        Activity screen = launch(ChangePasswordActivity.class);
        // The field is read once, because both refusals below put their error on the first
        // password field, not on the repeat.
        EditText password = (EditText) screen.findViewById(R.id.password);
        type(screen, R.id.password, "abcd");
        type(screen, R.id.rePassword, "abcd");
        tap(screen, R.id.change_password_button);
        assertEquals(screen.getString(R.string.error_invalid_password), password.getError().toString());

        // Four characters were refused as too short, but five pass the length rule, so here only
        // the mismatch can cause the error.
        type(screen, R.id.password, "abcde");
        type(screen, R.id.rePassword, "abcdf");
        tap(screen, R.id.change_password_button);
        assertEquals(screen.getString(R.string.error_passwords_not_match), password.getError().toString());
        settle();
        assertEquals("pass1234", store().user(1).password);
    }
}
