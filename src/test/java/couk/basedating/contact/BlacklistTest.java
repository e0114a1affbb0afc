/*
 * Checks the blacklist from both sides, signed in as alex. Blocking bella from her profile changes
 * the profile's menu, makes the server refuse her messages to alex and lists her beside hugo, who
 * is already blocked. Unblocking through the list's edit mode removes rows on screen and on the
 * server, and removing the last one shows the empty state.
 */
package couk.basedating.contact;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;

import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.blacklist.BlacklistActivity;

import couk.basedating.datingpro.modules.users.ProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BlacklistTest extends ContactTest {

    static BlacklistActivity blacklist(String waitFor) {
        BlacklistActivity blacklist = (BlacklistActivity) fromDrawer(launch(MainActivity.class), R.id.nav_blacklist);
        // Waiting for a known nickname shows the list has loaded before a test reads its rows.
        waitForText(blacklist, waitFor);
        return blacklist;
    }

    /** Ticks the row of a member and removes the ticked ones. */
    static void unblock(BlacklistActivity blacklist, int position) {
        RecyclerView list = (RecyclerView) blacklist.findViewById(R.id.users_list_rv);
        // Edit mode must be on before the delete checkboxes can be ticked, and Done then removes
        // the ticked rows.
        tapMenu(blacklist, R.id.action_blacklist_edit);
        ((CheckBox) row(list, position).findViewById(R.id.delete)).setChecked(true);
        tapMenu(blacklist, R.id.action_blacklist_done);
    }

    @Test
    public void blockedFromTheProfileListedThenUnblocked() throws Exception {
        signInAs("alex");
        ProfileActivity bella = profileOf("bella", R.id.action_add_to_blacklist);
        tapMenu(bella, R.id.action_add_to_blacklist);
        waitForText(bella, "bella is on your blacklist");
        // Once bella is blocked the profile's menu offers removal instead, so this wait confirms
        // the change reached the profile.
        profileMenu(bella, R.id.action_remove_from_blacklist);
        assertTrue(asMember("bella", "im/post_message", "id_contact", String.valueOf(ALEX), "text", "Hi", "max_id", "0")
                .contains("does not accept your messages"));

        BlacklistActivity blacklist = blacklist("bella");
        RecyclerView list = (RecyclerView) blacklist.findViewById(R.id.users_list_rv);
        assertTrue(visibleTexts(row(list, 0)).contains("hugo"));
        // Hugo fills row 0, so bella is at position 1.
        unblock(blacklist, 1);
        waitForText(blacklist, "Removed from your blacklist");
        assertFalse(visibleTexts(list).contains("bella"));
        assertFalse(asMember("alex", "blacklist/index").contains("bella"));
    }

    @Test
    public void unblockingTheLastMemberLeavesAnEmptyBlacklist() {
        signInAs("alex");
        BlacklistActivity blacklist = blacklist("hugo");
        RecyclerView list = (RecyclerView) blacklist.findViewById(R.id.users_list_rv);
        assertTrue(visibleTexts(row(list, 0)).contains("10 Feb, 24"));
        // Row 0, hugo, is the only entry, as the empty state below shows.
        unblock(blacklist, 0);
        waitForText(blacklist, "Removed from your blacklist");
        assertEquals(View.VISIBLE, blacklist.findViewById(R.id.no_users_layout).getVisibility());
        waitForText(blacklist, "Nobody is on your blacklist");
    }
}
