/*
 * Robolectric UI tests for friends. They cover open requests followed by paged friends, deletion
 * in edit mode, the badge and notifications, and the request, accept and decline actions in a
 * profile's menu. Tests act as alex through the app. asMember acts as, or queries as, other
 * members against the stub server, and its raw JSON replies are checked by substring, such as
 * "\"data\":4". Row indexes count the footer row that follows the cards.
 */
package couk.basedating.contact;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.friendlist.FriendsActivity;
import couk.basedating.datingpro.modules.friendlist.RequestActivity;
import couk.basedating.datingpro.modules.users.ProfileActivity;
import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FriendsTest extends ContactTest {

    /**
     * Signs in as alex, taps the favourites button on the main screen and follows the started
     * FriendsActivity. It returns once "frank", the first open request, is shown.
     */
    private FriendsActivity friends() {
        signInAs("alex");
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.favourites).performClick();
        FriendsActivity friends = (FriendsActivity) follow(main);
        waitForText(friends, "frank");
        return friends;
    }

    /**
     * Callable for waitUntil that is true when the adapter holds count cards plus the footer. For
     * example, rows(list, 5) becomes true at 6 items.
     */
    private static Callable<Boolean> rows(final RecyclerView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the cards and the footer
                return list.getAdapter().getItemCount() == count + 1;
            }
        };
    }

    @Test
    public void openRequestsComeFirstThenFriendsPageThrough() throws Exception {
        // four newcomers ask too: 6 open requests and 6 friends, 5 a page
        for (int i = 1; i <= 4; i++) {
            // Each newcomer is added to the stub store and then sends a request to ALEX as itself,
            // adding four requests to the two already open.
            Store.User newcomer = new Store.User();
            newcomer.nickname = "new" + i;
            newcomer.email = "new" + i + "@example.com";
            StubServer.get().store().addUser(newcomer);
            asMember("new" + i, "friendlist/request", "id_dest_user", String.valueOf(ALEX));
        }
        FriendsActivity friends = friends();
        RecyclerView list = (RecyclerView) friends.findViewById(R.id.frieldlist);
        // The first load shows five cards, all open requests.
        waitUntil(rows(list, 5));
        List<String> frank = visibleTexts(row(list, 0));
        // The row's texts are passed as the assertion message so that a failure shows what the row
        // held.
        assertTrue(frank.toString(), frank.contains("frank") && frank.contains("Let's be friends"));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.new_friend_mark).getVisibility());

        // the last request, then the first page of friends
        row(list, 5).findViewById(R.id.btMore).performClick();
        waitUntil(rows(list, 6 + 5));
        assertTrue(visibleTexts(row(list, 5)).contains("new4"));
        assertTrue(visibleTexts(row(list, 6)).contains("dan"));
        assertEquals(View.GONE, row(list, 6).findViewById(R.id.new_friend_mark).getVisibility());

        // The footer is now at 11. The next page adds the sixth friend, kate, at index 11, and the
        // new footer at 12 hides More because nothing is left.
        row(list, 11).findViewById(R.id.btMore).performClick();
        waitUntil(rows(list, 6 + 6));
        assertTrue(visibleTexts(row(list, 11)).contains("kate"));
        assertEquals(View.GONE, row(list, 12).findViewById(R.id.btMore).getVisibility());
    }

    @Test
    public void ticksFriendsAndDeletesThem() throws Exception {
        // Starts with two open requests and five friends.
        FriendsActivity friends = friends();
        RecyclerView list = (RecyclerView) friends.findViewById(R.id.frieldlist);
        waitUntil(rows(list, 2 + 5));
        // Edit mode shows a delete checkbox on each card. Rows 2 and 3 are the first two friends,
        // so finishing leaves 2 + 3 cards and the server's friend count drops from 6 to 4.
        tapMenu(friends, R.id.action_friends_edit);
        ((CheckBox) row(list, 2).findViewById(R.id.delete)).setChecked(true);
        ((CheckBox) row(list, 3).findViewById(R.id.delete)).setChecked(true);
        tapMenu(friends, R.id.action_friends_done);
        waitUntil(rows(list, 2 + 3));
        List<String> texts = visibleTexts(list);
        assertFalse(texts.contains("dan"));
        assertFalse(texts.contains("emma"));
        assertTrue(asMember("alex", "friendlist/friendlist_count").contains("\"data\":4"));
    }

    @Test
    public void theBadgeCountsOpenRequestsAndARequestOrAnAcceptNotifies() throws Exception {
        signInAs("alex");
        launch(MainActivity.class);
        // The badge starts at 2 for the two open requests; bella's request raises it to 3 and
        // raises a notification.
        pollUntil(indicator("friends", "2"));

        asMember("bella", "friendlist/request", "id_dest_user", String.valueOf(ALEX), "comment", "Hi!");
        pollUntil(indicator("friends", "3"));
        assertTrue(notifications().contains("bella wants to be your friend"));

        // alex's request to id 8 is placed before hugo's accept, which is expected to notify alex.
        asMember("alex", "friendlist/request", "id_dest_user", "8");
        asMember("hugo", "friendlist/accept", "id_dest_user", String.valueOf(ALEX));
        pollUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications().contains("hugo accepted your friend request");
            }
        });
    }

    @Test
    public void aRequestFromAProfileIsAcceptedByTheOtherMember() throws Exception {
        signInAs("alex");
        ProfileActivity bella = profileOf("bella", R.id.action_friend_request);
        tapMenu(bella, R.id.action_friend_request);
        // follow returns the RequestActivity that the menu tap started; the comment typed there
        // travels with the request.
        RequestActivity request = (RequestActivity) follow(bella);
        assertTrue(texts(request).contains("bella"));
        ((EditText) request.findViewById(R.id.comment)).setText("Let's be friends!");
        request.findViewById(R.id.send_button).performClick();
        waitUntilStarted(request);
        // After sending, the profile's menu offers deleting the request instead of sending one.
        ProfileActivity back = profileMenu((ProfileActivity) follow(request), R.id.action_request_delete);
        waitForText(back, "Friend request sent");
        assertFalse(back.toolbar.getMenu().findItem(R.id.action_friend_request).isVisible());

        // As bella, the request shows in her list with its comment. Tapping its card opens alex's
        // profile, whose menu offers accept, and accepting leaves bella with one friend.
        switchTo("bella");
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.favourites).performClick();
        FriendsActivity friends = (FriendsActivity) follow(main);
        waitForText(friends, "Let's be friends!");
        row((RecyclerView) friends.findViewById(R.id.frieldlist), 0).findViewById(R.id.card).performClick();
        ProfileActivity alex = profileMenu((ProfileActivity) follow(friends), R.id.action_friend_accept);
        assertEquals("alex", alex.getSupportActionBar().getTitle());
        tapMenu(alex, R.id.action_friend_accept);
        waitForText(alex, "Friend request accepted");
        assertTrue(asMember("bella", "friendlist/friendlist_count").contains("\"data\":1"));
    }

    /** A profile opened over another, as from a notification, leaves the first one its own friend actions. */
    @Test
    public void aProfileBackInFrontKeepsItsOwnFriendActions() {
        signInAs("alex");
        // The lifecycle is driven by hand. dan's profile (id 4) shows the delete action and is
        // stopped. bella's profile (id 2), which offers a request, is then opened over it and
        // destroyed. Finally dan's profile is brought back to the front.
        ActivityController<ProfileActivity> dan = Robolectric.buildActivity(ProfileActivity.class, profile(4));
        dan.create().start().postCreate(null).resume().visible();
        profileMenu(dan.get(), R.id.action_friend_delete);
        dan.pause().stop();
        ActivityController<ProfileActivity> bella = Robolectric.buildActivity(ProfileActivity.class, profile(2));
        bella.create().start().postCreate(null).resume().visible();
        profileMenu(bella.get(), R.id.action_friend_request);
        bella.pause().stop().destroy();

        dan.restart().start().resume();
        // Redraws the menu from the shared flags, as any later redraw would.
        dan.get().invalidateOptionsMenu();
        profileMenu(dan.get(), R.id.action_friend_delete);
        assertFalse(dan.get().toolbar.getMenu().findItem(R.id.action_friend_request).isVisible());
    }

    /**
     * Intent for a ProfileActivity whose int extra "id" selects the member.
     */
    private static Intent profile(int id) {
        return new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("id", id);
    }

    @Test
    public void aDeclinedRequestMakesNoFriendship() throws Exception {
        // bella's request is made before sign-in so that her profile opens with the decline
        // action. After declining, open requests return to 2 and the friend count stays at 6.
        asMember("bella", "friendlist/request", "id_dest_user", String.valueOf(ALEX), "comment", "Hi");
        signInAs("alex");
        ProfileActivity bella = profileOf("bella", R.id.action_friend_decline);
        tapMenu(bella, R.id.action_friend_decline);
        waitForText(bella, "Friend request declined");
        profileMenu(bella, R.id.action_friend_request);
        assertTrue(asMember("alex", "friendlist/friends_requests_count").contains("\"data\":2"));
        assertTrue(asMember("alex", "friendlist/friendlist_count").contains("\"data\":6"));
    }
}
