package couk.basedating.accounts;

import android.app.Activity;

import org.junit.Test;

import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.modules.users.LoginActivity;
import couk.basedating.datingpro.modules.users.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AccountsAppTest {

    @Test
    public void logsInFromTheStartScreen() {
        Activity login = follow(tapped(start(), couk.basedating.datingpro.R.id.sign_in));
        assertTrue(login instanceof LoginActivity);
        type(login, R.id.email, "alex@example.com");
        type(login, R.id.password, "pass1234");
        tap(login, R.id.email_sign_in_button);
        assertEquals("couk.basedating.datingpro.MainActivity", waitForNext(login));
        assertTrue(Settings.isUserLogin());
    }

    static Activity tapped(Activity activity, int id) {
        tap(activity, id);
        return activity;
    }
}
