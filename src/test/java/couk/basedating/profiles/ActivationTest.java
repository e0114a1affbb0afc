/*
 * Checks activating a profile in search from the member's own profile screen. Each test first
 * marks the member out of search, taps Activate and then reads the member's flag from the stub
 * server. The flag turns on when every field is filled. It stays off when fields are missing, when
 * the photo awaits moderation, or when the server reports that activation must be bought; in that
 * last case the app opens the payment screen for that service.
 */
package couk.basedating.profiles;

import android.content.Intent;

import org.junit.Test;

import couk.basedating.datingpro.modules.services.PaymentActivity;
import couk.basedating.datingpro.modules.users.EditActivity;
import couk.basedating.datingpro.modules.users.MyProfileActivity;

import stubserver.Reply;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivationTest extends ProfilesTest {

    @Test
    public void activateWhenEveryFieldIsFilled() {
        member(1).activity = false;
        MyProfileActivity my = openMyProfile("alex@example.com");
        tapText(my, "Activate", 0);
        waitForText(my, "Your profile is now shown in search");
        assertTrue(member(1).activity);
        assertFalse(shows(my, "Activate"));
        // a photo arriving later redraws the card, and the button stays hidden
        profileList(my).getAdapter().notifyDataSetChanged();
        // The list lays out again after the change, before the button is checked.
        laidOut(profileList(my));
        assertFalse(shows(my, "Activate"));
    }

    @Test
    public void missingFieldsLeadToTheFormThatFillsThem() {
        member(9).activity = false;
        member(9).idRegion = 0;
        MyProfileActivity my = openMyProfile("ivy@example.com");
        tapText(my, "Activate", 0);
        // The message lists every missing field in one text, separated by commas.
        assertTrue(shows(my, "Please choose your region, Please upload a profile photo"));
        // The dialog offers Location, then Profile photo.
        tapDialogItem(0);
        Intent form = shadowOf(my).peekNextStartedActivity();
        assertEquals(EditActivity.class.getName(), form.getComponent().getClassName());
        // The extra tells the edit form which part to focus on.
        assertEquals("location", form.getStringExtra("focus_on"));
        // Choosing a field only opens the form, and the member stays out of search.
        assertFalse(member(9).activity);
    }

    @Test
    public void photoAwaitingModerationKeepsMeOutOfSearch() {
        member(11).activity = false;
        MyProfileActivity my = openMyProfile("kate@example.com");
        tapText(my, "Activate", 0);
        waitForText(my, "Your photo is awaiting moderation");
        // settle lets pending requests finish, so the flag is read after the server has had its
        // chance to change it.
        settle();
        assertFalse(member(11).activity);
    }

    @Test
    public void unpaidActivationLeadsToItsPayment() {
        // Overrides the availability check so that activation is reported as not available.
        StubServer.get().route("users/available_user_activate_in_search",
                r -> Reply.data(Reply.map("available", 0, "content_buy_block", "false")));
        member(1).activity = false;
        MyProfileActivity my = openMyProfile("alex@example.com");
        tapText(my, "Activate", 0);
        final MyProfileActivity screen = my;
        waitUntil(() -> PaymentActivity.class.getName().equals(startedFrom(screen)));
        Intent payment = shadowOf(my).peekNextStartedActivity();
        // The payment screen is told which service to sell.
        assertEquals("user_activate_in_search", payment.getStringExtra("service_gid"));
        assertFalse(member(1).activity);
    }
}
