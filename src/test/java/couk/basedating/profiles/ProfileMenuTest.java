/*
 * Tests the toolbar menu of another member's profile. The chat item starts the chat screen for
 * that member. The report item opens a report screen whose send returns to the profile with a
 * thanks message. When the member's blacklist holds the signed-in member's id, every contact
 * action is hidden while reporting stays available. openProfile signs in and waits for a text, and
 * click waits for an item to become visible and returns the intent it started.
 */
package couk.basedating.profiles;

import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.spam.SpamActivity;
import couk.basedating.datingpro.modules.users.ProfileActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions of another member's profile menu. */
public class ProfileMenuTest extends ProfilesTest {

    /**
     * Waiting for the given text makes sure the profile's data has loaded before the menu is read.
     */
    static ProfileActivity openProfile(int id, String shows) {
        signIn("alex@example.com", "pass1234");
        ProfileActivity profile = launch(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("id", id));
        waitForText(profile, shows);
        return profile;
    }

    static boolean visible(ProfileActivity profile, int item) {
        // Menu.findItem returns null for an item that is not in the menu, so an unknown id fails
        // here with a NullPointerException.
        return profile.toolbar.getMenu().findItem(item).isVisible();
    }

    @Test
    public void chatWithAndReportTheMember() {
        ProfileActivity profile = openProfile(2, "bella");
        Intent chat = click(profile, R.id.action_im_chat);
        assertEquals("couk.basedating.datingpro.modules.im.ChatActivity", chat.getComponent().getClassName());
        // The contact id extra must be 2; the default of 0 would show that the extra was missing.
        assertEquals(2, chat.getIntExtra("contact_id", 0));
        assertEquals("bella", chat.getStringExtra("contact_name"));

        SpamActivity spam = launch(SpamActivity.class, click(profile, R.id.action_spam_mark));
        final Spinner reasons = (Spinner) spam.findViewById(R.id.reason);
        // The reasons arrive asynchronously; all four must be present before index 2, the third,
        // is selected.
        waitUntil(() -> reasons.getAdapter() != null && reasons.getAdapter().getCount() == 4);
        reasons.setSelection(2);
        spam.findViewById(R.id.send_report_button).performClick();
        // The report screen returns to the profile only after the server has answered.
        ProfileActivity back = (ProfileActivity) followLater(spam);
        waitForText(back, "Thank you, the moderators will look into it");
        assertEquals("bella", back.getSupportActionBar().getTitle());
    }

    /** A member who blocked me: no way to contact them from their profile. */
    @Test
    public void blockedByTheMemberHidesContact() {
        // Member 2's blacklist holds id 1, the member signed in as alex.
        member(2).extra.put("blacklist", Arrays.asList(1));
        ProfileActivity profile = openProfile(2, "bella");
        for (int item : new int[]{R.id.action_im_chat, R.id.action_send_kiss, R.id.action_send_gift, R.id.action_friend_request}) {
            assertFalse(visible(profile, item));
        }
        // The profile list shows no Send text either.
        assertFalse(shows(profile, "Send"));
        assertTrue(visible(profile, R.id.action_spam_mark));
    }

    private static Intent click(ProfileActivity profile, int item) {
        waitUntil(() -> visible(profile, item));
        shadowOf(profile).clickMenuItem(item);
        Intent started = shadowOf(profile).getNextStartedActivity();
        // The started intent is read from the activity first and, if there is none, from the
        // application, so the helper works whichever context started it.
        return started != null ? started : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
