/*
 * Checks what My profile shows the signed-in member: the card and section texts, no Activate
 * button while the account is active, the title, a hidden chat action, and a photo strip that
 * fills with the member's two photos. A second test marks the member inactive in the stub store
 * before the screen opens and expects the Activate button.
 */
package couk.basedating.profiles;

import android.widget.LinearLayout;

import org.junit.Test;

import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.MyProfileActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MyProfileTest extends ProfilesTest {

    @Test
    public void myCardPhotoStripAndSections() {
        MyProfileActivity my = openMyProfile("alex@example.com");
        assertTrue(visibleTexts(profileList(my)).containsAll(Arrays.asList("alex", "London, United Kingdom",
                "Coffee, long walks and old films.", "Architect", "Over 175 cm", "Music, Travel", "Upload photo")));
        assertFalse(shows(my, "Activate"));
        assertEquals("My profile", my.getSupportActionBar().getTitle());
        // The chat action stays hidden on the member's own profile.
        assertFalse(my.toolbar.getMenu().findItem(R.id.action_im_chat).isVisible());

        final LinearLayout strip = (LinearLayout) my.findViewById(R.id.slider_content);
        // The strip fills only after the photos load, so it is awaited rather than asserted at
        // once.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return strip.getChildCount() == 2;
            }
        });
    }

    @Test
    public void inactiveAccountShowsActivate() {
        // The flag is changed before the screen opens so that its first load reads the inactive
        // state.
        member(1).activity = false;
        MyProfileActivity my = openMyProfile("alex@example.com");
        assertTrue(shows(my, "Activate"));
    }
}
