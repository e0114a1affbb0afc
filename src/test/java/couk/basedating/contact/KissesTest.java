package couk.basedating.contact;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.kisses.KissesActivity;
import couk.basedating.datingpro.modules.kisses.SendKissActivity;
import couk.basedating.datingpro.modules.users.ProfileActivity;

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

    static KissesActivity kisses() {
        KissesActivity kisses = (KissesActivity) fromDrawer(launch(MainActivity.class), R.id.nav_kisses);
        waitForText(tab(kisses, "inbox"), "bella");
        return kisses;
    }

    @Test
    public void receivedAndSentKissesInTheirTabs() {
        signInAs("alex");
        KissesActivity kisses = kisses();
        View inbox = laidOut(tab(kisses, "inbox"));
        List<String> received = visibleTexts(inbox);
        assertTrue(received.toString(), received.contains("Hello there"));
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.new_kiss_mark).getVisibility());
        waitForText(tab(kisses, "outbox"), "carla");
        assertTrue(visibleTexts(tab(kisses, "outbox")).contains("Have a nice day"));
    }

    /** The kiss pictures offered, row by row. */
    static List<ImageView> offered(SendKissActivity send) {
        final LinearLayout rows = (LinearLayout) send.findViewById(R.id.kisses_container);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getChildCount() > 0;
            }
        });
        List<ImageView> kisses = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                kisses.add((ImageView) row.getChildAt(j));
            }
        }
        return kisses;
    }

    @Test
    public void aKissWithACommentFromAProfileIsListedAsSent() {
        signInAs("alex");
        ProfileActivity bella = profileOf("bella", R.id.action_send_kiss);
        tapMenu(bella, R.id.action_send_kiss);
        SendKissActivity send = (SendKissActivity) follow(bella);
        List<ImageView> kisses = offered(send);
        assertEquals(4, kisses.size());
        kisses.get(2).performClick();
        ((EditText) send.findViewById(R.id.comment_kiss)).setText("Thinking of you");
        send.findViewById(R.id.btn_send).performClick();
        waitUntilStarted(send);
        ProfileActivity back = (ProfileActivity) follow(send);
        waitForText(back, "Your kiss has been sent to bella");

        KissesActivity list = kisses();
        waitForText(tab(list, "outbox"), "Thinking of you");
        View sent = laidOut(tab(list, "outbox"));
        assertTrue(visibleTexts(sent).contains("bella"));
    }

    @Test
    public void aKissMustBeChosenFirst() throws Exception {
        signInAs("alex");
        ProfileActivity bella = profileOf("bella", R.id.action_send_kiss);
        tapMenu(bella, R.id.action_send_kiss);
        SendKissActivity send = (SendKissActivity) follow(bella);
        offered(send);
        send.findViewById(R.id.btn_send).performClick();
        assertEquals("Choose a kiss first", ShadowToast.getTextOfLatestToast());
        assertTrue(asMember("alex", "kisses/index/outbox/1").contains("\"count\":\"1\""));
    }
}
