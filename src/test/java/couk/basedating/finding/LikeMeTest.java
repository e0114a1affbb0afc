/*
 * Checks the like-me card deck against the seeded stub data while signed in as the member with id
 * 1. Cards are counted as children of the ViewFlipper, and child 0 is the front card. A like that
 * is returned opens the match screen, while a skip or an unreturned like only drops the front
 * card. Reload fetches the deck again without the members already liked. Failure paths cover a
 * like for a removed member, an inactive member, and a matches list that is empty.
 */
package couk.basedating.finding;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;

import couk.basedating.datingpro.modules.like_me.LikeMeActivity;
import couk.basedating.datingpro.modules.like_me.MatchesActivity;
import couk.basedating.datingpro.modules.like_me.R;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LikeMeTest extends FindingTest {

    @Test
    public void aMutualLikeOpensTheMatchScreenWhoseButtonsChatOrGoBack() {
        signInAsAlex();
        LikeMeActivity likeMe = launch(LikeMeActivity.class);
        // Women of 25 to 40 Alex has not liked yet: Bella, Carla, Emma and Kate; Bella likes Alex.
        waitForCards(likeMe, 4);
        assertTrue(frontName(likeMe).startsWith("bella,"));
        likeMe.findViewById(R.id.like).performClick();

        // Uses the private Callable overload of startedFrom, because the match screen is only
        // started after the like reply arrives.
        waitUntil(startedFrom(likeMe, "couk.basedating.datingpro.modules.like_me.MatchActivity"));
        Activity match = follow(likeMe);
        assertTrue(texts(match).contains("You and bella like each other!"));
        match.findViewById(R.id.btnConversation).performClick();
        Intent chat = shadowOf(match).getNextStartedActivity();
        assertEquals("couk.basedating.datingpro.modules.im.ChatActivity", chat.getComponent().getClassName());
        assertEquals(2, chat.getIntExtra("contact_id", 0));
        assertEquals("bella", chat.getStringExtra("contact_name"));
        match.findViewById(R.id.btnSurf).performClick();
        assertEquals("couk.basedating.datingpro.modules.like_me.LikeMeActivity", startedFrom(match));
    }

    @Test
    public void myMatchesListsTheMembersWhoLikeBack() {
        signInAsAlex();
        LikeMeActivity likeMe = launch(LikeMeActivity.class);
        waitForCards(likeMe, 4);
        shadowOf(likeMe).clickMenuItem(R.id.action_like_me_my_matches);

        Activity matches = follow(likeMe);
        // Gina and Alex liked each other in the seed.
        RecyclerView list = waitForRows(matches, R.id.matches, 2);
        assertEquals("gina", text(list, 0, R.id.name));
        row(list, 0).findViewById(R.id.user).performClick();
        // The row opens the profile of the matched member, who has id 7 in the seed.
        assertEquals(7, shadowOf(matches).getNextStartedActivity().getIntExtra("id", 0));
    }

    @Test
    public void skippingOrAnUnreturnedLikeShowsTheNextCardAndReloadBringsBackTheSkipped() {
        signInAsAlex();
        LikeMeActivity likeMe = launch(LikeMeActivity.class);
        waitForCards(likeMe, 4);
        likeMe.findViewById(R.id.skip).performClick();
        assertTrue(frontName(likeMe).startsWith("carla,"));
        likeMe.findViewById(R.id.like).performClick();
        // Each skip or unreturned like drops the front card: 4 minus one skip minus one like
        // leaves 2, and two more skips bring it to 0, which shows the empty layout.
        waitForCards(likeMe, 2);
        // The liked member does not like back, so no match screen starts.
        assertNull(startedFrom(likeMe));
        likeMe.findViewById(R.id.skip).performClick();
        likeMe.findViewById(R.id.skip).performClick();
        assertEquals(View.VISIBLE, likeMe.findViewById(R.id.no_users_layout).getVisibility());

        likeMe.findViewById(R.id.reloadBtn).performClick();
        // Carla, liked, is not suggested again.
        waitForCards(likeMe, 3);
        assertTrue(frontName(likeMe).startsWith("bella,"));
    }

    @Test
    public void aFailedLikeKeepsTheCardAndShowsTheError() {
        signInAsAlex();
        LikeMeActivity likeMe = launch(LikeMeActivity.class);
        waitForCards(likeMe, 4);
        // Removing the front member on the server makes the like call fail, so the card must stay
        // in front.
        StubServer.get().store().removeUser(2);
        likeMe.findViewById(R.id.like).performClick();
        waitForText(likeMe, "No such member");
        assertTrue(frontName(likeMe).startsWith("bella,"));
    }

    @Test
    public void anInactiveMemberIsSentToTheProfile() {
        // Clears the seeded member's activity flag before sign-in, which sends the like-me screen
        // straight to the member's own profile.
        StubServer.get().store().user(1).activity = false;
        signInAsAlex();
        LikeMeActivity likeMe = launch(LikeMeActivity.class);
        assertEquals("couk.basedating.datingpro.modules.users.MyProfileActivity", startedFrom(likeMe));
    }

    @Test
    public void withoutMatchesTheEmptyTextShows() {
        signInAs("carla@example.com");
        final Activity matches = launch(MatchesActivity.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return matches.findViewById(R.id.no_matches_layout).getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Waits both for the deck layout to show and for the exact number of cards, because the layout
     * can become visible before the cards are filled in.
     */
    private static void waitForCards(final Activity likeMe, final int cards) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return likeMe.findViewById(R.id.like_me_layout).getVisibility() == View.VISIBLE
                        && ((ViewFlipper) likeMe.findViewById(R.id.card)).getChildCount() == cards;
            }
        });
    }

    private static String frontName(Activity likeMe) {
        ViewFlipper cards = (ViewFlipper) likeMe.findViewById(R.id.card);
        return ((TextView) cards.getChildAt(0).findViewById(R.id.name)).getText().toString();
    }

    private static Callable<Boolean> startedFrom(final Activity from, final String type) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.equals(startedFrom(from));
            }
        };
    }
}
