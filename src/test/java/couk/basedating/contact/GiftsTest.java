/*
 * Robolectric UI tests for virtual gifts. They check the received-gifts list with its accept and
 * decline buttons, and sending a gift from a profile. A sent gift is charged to the sender's
 * account, which the test reads straight from the stub store. The list is reopened through myGifts
 * after a change, so each check reads the server's state instead of text updated in place.
 */
package couk.basedating.contact;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.ProfileActivity;
import couk.basedating.datingpro.modules.virtual_gifts.GetGiftsActivity;
import couk.basedating.datingpro.modules.virtual_gifts.VirtualGiftsActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GiftsTest extends ContactTest {

    /**
     * Opens the gifts screen through the drawer of a new MainActivity and returns its list once
     * waitFor is shown.
     */
    static RecyclerView myGifts(String waitFor) {
        VirtualGiftsActivity gifts = (VirtualGiftsActivity) fromDrawer(launch(MainActivity.class), R.id.nav_virtual_gifts);
        waitForText(gifts, waitFor);
        return (RecyclerView) gifts.findViewById(R.id.gifts_list);
    }

    @Test
    public void aDeclinedGiftIsNoLongerPending() {
        signInAs("alex");
        RecyclerView list = myGifts("For you!");
        // dan's gift waits for an answer; emma's was accepted before
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.status_block).getVisibility());
        row(list, 0).findViewById(R.id.btn_decline).performClick();
        waitForText(row(list, 0), "Gift declined");
        // Reloading the screen shows the row as the server now returns it.
        list = myGifts("For you!");
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.status_block).getVisibility());
    }

    /**
     * Opens the member's profile and taps "send gift" in its menu. It returns the GetGiftsActivity
     * that this starts.
     */
    static GetGiftsActivity giftsFor(String nickname) {
        ProfileActivity profile = profileOf(nickname, R.id.action_send_gift);
        tapMenu(profile, R.id.action_send_gift);
        return (GetGiftsActivity) follow(profile);
    }

    @Test
    public void aGiftFromAProfileIsPaidAndTheOtherMemberAcceptsIt() {
        signInAs("alex");
        GetGiftsActivity send = giftsFor("bella");
        List<ImageView> gifts = pictures(send, R.id.gifts_container);
        // Three gifts are offered, and the first costs 5 USD, so the account goes from 25 to 20.
        assertEquals(3, gifts.size());
        gifts.get(0).performClick();
        assertEquals("5 USD", ((TextView) send.findViewById(R.id.tvPrice)).getText().toString());
        ((EditText) send.findViewById(R.id.comment)).setText("A rose for you");
        send.findViewById(R.id.btn_send_gift).performClick();
        waitUntilStarted(send);
        waitForText(follow(send), "Your gift has been sent to bella");
        assertEquals(20.0, StubServer.get().store().user(ALEX).account, 0.001);

        switchTo("bella");
        RecyclerView list = myGifts("A rose for you");
        assertTrue(visibleTexts(row(list, 0)).contains("alex"));
        row(list, 0).findViewById(R.id.btn_approve).performClick();
        waitForText(row(list, 0), "Gift accepted");
    }

    @Test
    public void aGiftMustBeChosenAndPaidFor() {
        signInAs("alex");
        GetGiftsActivity send = giftsFor("bella");
        List<ImageView> gifts = pictures(send, R.id.gifts_container);
        // Sending with no gift chosen is refused on the same screen, before any payment.
        send.findViewById(R.id.btn_send_gift).performClick();
        waitForText(send, "Choose a gift first");

        // 50 USD, with 25 on the account
        gifts.get(2).performClick();
        // The 50 USD gift exceeds the 25 on the account. The refusal appears on the screen that
        // follows, and the balance is unchanged.
        send.findViewById(R.id.btn_send_gift).performClick();
        waitUntilStarted(send);
        waitForText(follow(send), "Not enough money on your account");
        assertEquals(25.0, StubServer.get().store().user(ALEX).account, 0.001);
    }
}
