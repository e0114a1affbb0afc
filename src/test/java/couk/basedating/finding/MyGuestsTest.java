/*
 * Checks the My guests list, the guests badge on home and the empty state against the stub
 * server's seeded profile views. The first test adds a fresh view by having another member open
 * the profile, then signs in again as the viewed member. Rows are counted with the footer
 * included, so a page of eight guests gives nine rows. Badge checks run the background polling on
 * the main looper and read the menu indicator singleton.
 */
package couk.basedating.finding;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import android.os.Looper;

import org.junit.Test;

import couk.basedating.datingpro.modules.my_guests.MyGuestsActivity;
import couk.basedating.datingpro.modules.my_guests.R;

import couk.basedating.application.models.MainMenu;
import couk.basedating.datingpro.MainActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyGuestsTest extends FindingTest {

    @Test
    public void myGuestsAreListedWithTheirLatestViewDateAndPaged() {
        // Bella opens Alex's profile from home's featured strip today.
        signInAs("bella@example.com");
        // Opening the profile from home records today's view, which puts this guest first in the
        // list.
        waitForText(openFeatured(launch(MainActivity.class), "alex"), "alex");
        signInAsAlex();
        Activity guests = launch(MyGuestsActivity.class);
        // Ten members viewed Alex (Bella thrice; unconfirmed Leo's view does not count): eight a page.
        RecyclerView list = waitForRows(guests, R.id.guests_list_rv, 9);
        assertEquals("bella", text(list, 0, R.id.guest_name));
        String today = text(list, 0, R.id.view_date);
        // A view from today shows only a time such as 9:05, while older views show a date label.
        assertTrue(today, today.matches("\\d{1,2}:\\d\\d"));
        assertEquals("gina", text(list, 7, R.id.guest_name));
        row(list, 8).findViewById(R.id.btMore).performClick();

        // The More button loads the last two guests: 10 guests plus the footer make 11 rows.
        list = waitForRows(guests, R.id.guests_list_rv, 11);
        assertEquals("dan", text(list, 9, R.id.guest_name));
        assertEquals("2 Jul, 24", text(list, 9, R.id.view_date));
        assertEquals(today, text(list, 0, R.id.view_date));
        // On the last page, the footer's More button is hidden.
        assertEquals(View.GONE, row(list, 10).findViewById(R.id.btMore).getVisibility());

        row(list, 9).findViewById(R.id.guest_card).performClick();
        Intent profile = shadowOf(guests).getNextStartedActivity();
        assertEquals("couk.basedating.datingpro.modules.users.ProfileActivity", profile.getComponent().getClassName());
        assertEquals(4, profile.getIntExtra("id", 0));
    }

    @Test
    public void theGuestsBadgeCountsNewViewersUntilMyGuestsIsOpened() {
        signInAsAlex();
        launch(couk.basedating.datingpro.MainActivity.class);
        // The badge counts the ten seeded viewers until My guests is opened.
        pollUntilGuestsBadge("10");

        waitForRows(launch(MyGuestsActivity.class), R.id.guests_list_rv, 9);
        // Opening the list resets the count, so the next poll turns the badge empty.
        pollUntilGuestsBadge("");
    }

    /** Lets the background polling tick until the guests badge shows the text. */
    private static void pollUntilGuestsBadge(final String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(MainMenu.getInstance().getIndicator("my_guests"));
            }
        });
    }

    @Test
    public void withoutGuestsTheEmptyTextAndSearchShow() {
        signInAs("jack@example.com");
        final Activity guests = launch(MyGuestsActivity.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return guests.findViewById(R.id.no_guests_layout).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, guests.findViewById(R.id.guests_list_rv).getVisibility());
        guests.findViewById(R.id.button_search).performClick();
        assertEquals("couk.basedating.datingpro.modules.users.SearchActivity", startedFrom(guests));
    }
}
