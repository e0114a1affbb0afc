/*
 * Checks the settings screen. For a signed-in member the list holds one row per entry of the
 * screens array, and clicking a row's settings_box must start the screen at the same position. A
 * guest is sent to StartActivity and the list gets no adapter.
 */
package couk.basedating.settings;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import couk.basedating.AppTest;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SettingsScreenTest extends AppTest {

    private static final String PKG = "couk.basedating.datingpro.";

    @Test
    public void eachRowOpensItsScreen() {
        signIn("alex@example.com", "pass1234");
        String[] screens = {"modules.users.MyProfileActivity", "modules.users.ChangeEmailActivity",
                "modules.users.ChangePasswordActivity", "LanguageActivity", "FeedbackActivity",
                "PushNotificationsActivity", "modules.users.LogoutActivity"};
        for (int row = 0; row < screens.length; row++) {
            // A fresh SettingsActivity for each row, so the screen checked below is the one this
            // row's click started.
            SettingsActivity settings = launch(SettingsActivity.class);
            RecyclerView list = (RecyclerView) settings.findViewById(R.id.settings);
            assertEquals(screens.length, list.getAdapter().getItemCount());
            // The holder lookup needs every row laid out; a row off screen gives a null holder and
            // this line throws.
            list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.settings_box).performClick();
            assertEquals(PKG + screens[row], startedFrom(settings));
        }
    }

    @Test
    public void aGuestIsSentToTheStartScreen() {
        SettingsActivity settings = launch(SettingsActivity.class);
        assertEquals(PKG + "StartActivity", startedFrom(settings));
        assertNull(((RecyclerView) settings.findViewById(R.id.settings)).getAdapter());
    }
}
