/*
 * Exercises the support-ticket screen against the stub server as a signed-in member. The tickets()
 * helper opens the screen from the home drawer and waits until the seeded answer is drawn, so
 * every later read sees a loaded list. Messages reach the thread in two ways: from the box under
 * the list and from the separate send-ticket form, which comes back to the ticket list.
 */
package couk.basedating.contact;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.util.List;

import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.SendTicketActivity;
import couk.basedating.datingpro.modules.users.TicketsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SupportTest extends ContactTest {

    /**
     * Waiting for the seeded answer text, not just for the activity, guarantees that the thread
     * reply has been bound before any test reads the rows.
     */
    static TicketsActivity tickets() {
        TicketsActivity tickets = (TicketsActivity) fromDrawer(launch(MainActivity.class), R.id.nav_tickets);
        waitForText(laidOut(tickets.findViewById(R.id.lvTicketsList)), "You can switch it off under My profile.");
        return tickets;
    }

    static List<String> thread(TicketsActivity tickets) {
        return visibleTexts(laidOut((ListView) tickets.findViewById(R.id.lvTicketsList)));
    }

    @Test
    public void theThreadAndMessagesFromItsBoxAndFromTheForm() {
        signInAs("alex");
        final TicketsActivity tickets = tickets();
        List<String> thread = thread(tickets);
        // oldest first: my question, then support's answer
        assertTrue(thread.indexOf("How do I hide my profile from search?") < thread.indexOf("You can switch it off under My profile."));
        // Each message row carries a sender label, so both labels must appear among the visible
        // texts.
        assertTrue(thread.contains("Support: ") && thread.contains("You: "));

        ((EditText) tickets.findViewById(R.id.message)).setText("And how do I delete it?");
        tickets.findViewById(R.id.send).performClick();
        // The thread only shows the new text once the send has gone through and the list has been
        // refreshed.
        waitForText(laidOut(tickets.findViewById(R.id.lvTicketsList)), "And how do I delete it?");

        tapMenu(tickets, R.id.action_send_ticket);
        SendTicketActivity form = (SendTicketActivity) follow(tickets);
        ((EditText) form.findViewById(R.id.message)).setText("Thank you!");
        form.findViewById(R.id.send_ticket_button).performClick();
        // The form has to start the next screen before follow can pick it up.
        waitUntilStarted(form);
        TicketsActivity back = (TicketsActivity) follow(form);
        waitForText(back, "Your message has been sent");
        waitForText(laidOut(back.findViewById(R.id.lvTicketsList)), "Thank you!");
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        signInAs("alex");
        TicketsActivity tickets = tickets();
        tickets.findViewById(R.id.send).performClick();
        waitForText(tickets, "Please type a message");
        // Counts the "date_created" keys in the raw reply: split gives one more piece than there
        // are separators, so "a date_created b date_created c" gives 3 pieces and 2 messages. That
        // means the thread still holds only the two seeded ones.
        assertEquals(2, asMember("alex", "tickets/get_messages").split("date_created").length - 1);
    }
}
