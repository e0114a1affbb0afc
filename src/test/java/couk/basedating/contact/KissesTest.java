package couk.basedating.contact;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;

import java.util.List;

import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.kisses.KissesActivity;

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
}
