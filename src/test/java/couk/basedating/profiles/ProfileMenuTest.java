package couk.basedating.profiles;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.ProfileActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions of another member's profile menu, as the friendship flags and blacklist set them. */
public class ProfileMenuTest extends ProfilesTest {

    static ProfileActivity openProfile(int id, String shows) {
        signIn("alex@example.com", "pass1234");
        ProfileActivity profile = launch(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("id", id));
        waitForText(profile, shows);
        return profile;
    }

    static boolean visible(ProfileActivity profile, int item) {
        return profile.toolbar.getMenu().findItem(item).isVisible();
    }

    @Test
    public void acceptAFriendRequest() {
        final ProfileActivity profile = openProfile(3, "carla");
        waitUntil(() -> visible(profile, R.id.action_friend_accept));
        assertTrue(visible(profile, R.id.action_friend_decline));
        assertFalse(visible(profile, R.id.action_friend_request));
        shadowOf(profile).clickMenuItem(R.id.action_friend_accept);
        waitForText(profile, "Friend request accepted");
        assertTrue(visible(profile, R.id.action_friend_delete));
        assertFalse(visible(profile, R.id.action_friend_accept));
    }

    @Test
    public void declineAFriendRequest() {
        final ProfileActivity profile = openProfile(6, "frank");
        waitUntil(() -> visible(profile, R.id.action_friend_decline));
        shadowOf(profile).clickMenuItem(R.id.action_friend_decline);
        waitForText(profile, "Friend request declined");
        assertTrue(visible(profile, R.id.action_friend_request));
    }

    @Test
    public void blockAndUnblockAMember() {
        ProfileActivity profile = openProfile(2, "bella");
        shadowOf(profile).clickMenuItem(R.id.action_add_to_blacklist);
        waitForText(profile, "bella is on your blacklist");
        assertEquals(Arrays.asList(8, 2), member(1).extra.get("blacklist"));
        assertTrue(visible(profile, R.id.action_remove_from_blacklist));

        shadowOf(profile).clickMenuItem(R.id.action_remove_from_blacklist);
        waitForText(profile, "Removed from your blacklist");
        assertEquals(Arrays.asList(8), member(1).extra.get("blacklist"));
        assertTrue(visible(profile, R.id.action_add_to_blacklist));
    }

    @Test
    public void actionsOpenTheirScreensForTheMember() {
        ProfileActivity profile = openProfile(2, "bella");
        Intent chat = click(profile, R.id.action_im_chat);
        assertEquals("couk.basedating.datingpro.modules.im.ChatActivity", chat.getComponent().getClassName());
        assertEquals(2, chat.getIntExtra("contact_id", 0));
        Intent report = click(profile, R.id.action_spam_mark);
        assertEquals("users_object", report.getStringExtra("type_gid"));
        assertEquals(2, report.getIntExtra("object_id", 0));
        assertEquals(2, click(profile, R.id.action_send_kiss).getIntExtra("user_id", 0));
        assertEquals(2, click(profile, R.id.action_send_gift).getIntExtra("user_id", 0));
        assertEquals(2, click(profile, R.id.action_friend_request).getIntExtra("user_id", 0));
    }

    /** A member who blocked me: no way to contact them from their profile. */
    @Test
    public void blockedByTheMemberHidesContact() {
        member(2).extra.put("blacklist", Arrays.asList(1));
        ProfileActivity profile = openProfile(2, "bella");
        for (int item : new int[]{R.id.action_im_chat, R.id.action_send_kiss, R.id.action_send_gift, R.id.action_friend_request}) {
            assertFalse(visible(profile, item));
        }
        assertFalse(shows(profile, "Send"));
        assertTrue(visible(profile, R.id.action_spam_mark));
    }

    private static Intent click(ProfileActivity profile, int item) {
        waitUntil(() -> visible(profile, item));
        shadowOf(profile).clickMenuItem(item);
        Intent started = shadowOf(profile).getNextStartedActivity();
        return started != null ? started : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
