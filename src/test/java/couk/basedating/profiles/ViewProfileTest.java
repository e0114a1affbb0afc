/*
 * Tests opening a member's profile. Opened from the home screen's featured strip, it shows bella's
 * card and sections, her name as the title, and the menu offered for another member. Launching the
 * profile activity with the signed-in member's own id starts My profile instead. An unknown id
 * shows the server's error, leaves the list empty and hides the chat item.
 */
package couk.basedating.profiles;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.MyProfileActivity;
import couk.basedating.datingpro.modules.users.ProfileActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ViewProfileTest extends ProfilesTest {

    @Test
    public void memberFromTheFeaturedStrip() {
        signIn("alex@example.com", "pass1234");
        ProfileActivity profile = (ProfileActivity) openFeatured(launch(MainActivity.class), "bella");
        // The list fills from the server's reply, so the About text is awaited before the visible
        // texts are read.
        waitForText(profile, "Painter who loves the sea.");
        List<String> texts = visibleTexts(profileList(profile));
        assertTrue(texts.containsAll(java.util.Arrays.asList("bella", "Manchester, United Kingdom", "About me",
                "Artist", "160-175 cm", "Sport, Travel, Cinema", "Send")));
        assertEquals("bella", profile.getSupportActionBar().getTitle());

        Menu menu = profile.toolbar.getMenu();
        assertTrue(menu.findItem(R.id.action_im_chat).isVisible());
        assertTrue(menu.findItem(R.id.action_spam_mark).isVisible());
        assertTrue(menu.findItem(R.id.action_send_kiss).isVisible());
        assertTrue(menu.findItem(R.id.action_add_to_blacklist).isVisible());
        // Of the two blacklist items, only the one that adds bella is visible.
        assertFalse(menu.findItem(R.id.action_remove_from_blacklist).isVisible());
    }

    /** The profile adapter edits only through My profile, so my own id opens My profile. */
    @Test
    public void myOwnIdOpensMyProfile() {
        signIn("alex@example.com", "pass1234");
        Activity profile = launch(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("id", 1));
        // Id 1 is the member signed in as alex; startedFrom gives the class name of the screen the
        // profile started.
        assertEquals(MyProfileActivity.class.getName(), startedFrom(profile));
    }

    @Test
    public void unknownMemberShowsTheServerError() {
        signIn("alex@example.com", "pass1234");
        ProfileActivity profile = launch(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("id", 999));
        waitForText(profile, "This member does not exist");
        // A failed load leaves the adapter with no rows.
        assertEquals(0, profileList(profile).getAdapter().getItemCount());
        assertFalse(profile.toolbar.getMenu().findItem(R.id.action_im_chat).isVisible());
    }
}
