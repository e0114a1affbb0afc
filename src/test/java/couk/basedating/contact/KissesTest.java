/*
 * Robolectric UI tests for kisses. They cover sending one with a comment from a profile, the inbox
 * and outbox tabs, refusing a send with no kiss chosen, and retrying a failed More page. tab picks
 * a tab's view by its fragment's "type" argument. In the last test, stub-server routes replace the
 * inbox pages so the test can record which page the app asks for.
 */
package couk.basedating.contact;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.kisses.KissesActivity;
import couk.basedating.datingpro.modules.kisses.SendKissActivity;
import couk.basedating.datingpro.modules.users.ProfileActivity;

import stubserver.Reply;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class KissesTest extends ContactTest {

    /** The tab's view: "inbox" or "outbox". */
    static View tab(KissesActivity kisses, String type) {
        for (Fragment f : kisses.getSupportFragmentManager().getFragments()) {
            if (type.equals(f.getArguments().getString("type"))) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type + " tab");
    }

    /**
     * Opens the kisses screen through the drawer and returns once the inbox shows "bella".
     */
    static KissesActivity kisses() {
        KissesActivity kisses = (KissesActivity) fromDrawer(launch(MainActivity.class), R.id.nav_kisses);
        waitForText(tab(kisses, "inbox"), "bella");
        return kisses;
    }

    @Test
    public void aKissWithACommentFromAProfileIsListedAsSent() {
        signInAs("alex");
        ProfileActivity bella = profileOf("bella", R.id.action_send_kiss);
        tapMenu(bella, R.id.action_send_kiss);
        SendKissActivity send = (SendKissActivity) follow(bella);
        // Four kisses are offered, and the third is chosen. The comment holds a quote and an
        // accent and must come back unchanged in the outbox.
        List<? extends View> kisses = pictures(send, R.id.kisses_container);
        assertEquals(4, kisses.size());
        kisses.get(2).performClick();
        ((EditText) send.findViewById(R.id.comment_kiss)).setText("Ciao \"bella\", caf\u00e9?");
        send.findViewById(R.id.btn_send).performClick();
        waitUntilStarted(send);
        ProfileActivity back = (ProfileActivity) follow(send);
        waitForText(back, "Your kiss has been sent to bella");

        // received: bella's kiss, new; sent: mine to bella, and an older one to carla
        KissesActivity list = kisses();
        View inbox = laidOut(tab(list, "inbox"));
        assertTrue(visibleTexts(inbox).contains("Hello there"));
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.new_kiss_mark).getVisibility());
        waitForText(tab(list, "outbox"), "Ciao \"bella\", caf\u00e9?");
        List<String> sent = visibleTexts(laidOut(tab(list, "outbox")));
        // The kiss just sent to bella is listed before the older one to carla.
        assertTrue(sent.toString(), sent.indexOf("bella") < sent.indexOf("carla"));
    }

    @Test
    public void aKissMustBeChosenFirst() throws Exception {
        signInAs("alex");
        ProfileActivity bella = profileOf("bella", R.id.action_send_kiss);
        tapMenu(bella, R.id.action_send_kiss);
        SendKissActivity send = (SendKissActivity) follow(bella);
        // No kiss is chosen before send is tapped. The outbox count stays at "1", the kiss already
        // there, so the refusal never reaches the server.
        pictures(send, R.id.kisses_container);
        send.findViewById(R.id.btn_send).performClick();
        assertEquals("Choose a kiss first", ShadowToast.getTextOfLatestToast());
        assertTrue(asMember("alex", "kisses/index/outbox/1").contains("\"count\":\"1\""));
    }

    /** A More page that failed is asked for again by the next More. */
    @Test
    public void aMorePageThatFailedIsAskedForAgain() throws Exception {
        // bella sends five more kisses, so the inbox needs a More button; "more 4" is the last of
        // them.
        for (int i = 0; i < 5; i++) {
            asMember("bella", "kisses/setKisses", "kiss", "1", "object_id", String.valueOf(ALEX), "message", "more " + i);
        }
        signInAs("alex");
        View inbox = tab(kisses(), "inbox");
        waitForText(inbox, "more 4");
        final List<String> asked = new CopyOnWriteArrayList<>();
        // Pages 2 and 3 both answer with an error and record the page asked for. A retry shows up
        // as "2" recorded twice; moving on would record "3".
        StubServer.get().route("kisses/index/inbox/2", r -> {
            asked.add("2");
            return Reply.errors("Please try again later");
        });
        StubServer.get().route("kisses/index/inbox/3", r -> {
            asked.add("3");
            return Reply.errors("Please try again later");
        });
        laidOut(inbox).findViewById(R.id.btMore).performClick();
        waitUntil(() -> asked.size() == 1);
        // Lets the failed request's handling finish before More is tapped again.
        settle();
        laidOut(inbox).findViewById(R.id.btMore).performClick();
        waitUntil(() -> asked.size() == 2);
        assertEquals(Arrays.asList("2", "2"), asked);
    }
}
