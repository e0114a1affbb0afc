/*
 * Robolectric UI tests for instant messages. They cover the conversation list, a chat whose reply
 * arrives by polling, the unread badge and notification, and refused sends. Helpers open the
 * conversations from the main screen's messages button and the chat from bella's first contact
 * row. They type into the message box and read the chat's visible texts. Replies from other
 * members are posted to the stub server through asMember, and the app is left to pick them up.
 */
package couk.basedating.contact;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.im.ChatActivity;
import couk.basedating.datingpro.modules.im.ImActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MessagesTest extends ContactTest {

    /** Typed with a quote and an accent, which the app sends Java-escaped. */
    private static final String TYPED = "Saturday at \"Caf\u00e9 Rouge\"?";

    private ImActivity conversations() {
        signInAs("alex");
        return conversations(launch(MainActivity.class));
    }

    /**
     * Taps the messages button on the given main screen and returns the conversations once bella
     * is listed. The overload above first signs in and launches the main screen.
     */
    private ImActivity conversations(MainActivity main) {
        main.findViewById(R.id.messages).performClick();
        ImActivity im = (ImActivity) follow(main);
        waitForText(im, "bella");
        return im;
    }

    /**
     * Opens the first contact row, bella's, and returns once her earlier message "Hi Bella!" is
     * shown.
     */
    private ChatActivity chatWithBella(ImActivity im) {
        RecyclerView contacts = (RecyclerView) im.findViewById(R.id.contacts);
        row(contacts, 0).findViewById(R.id.contact_card).performClick();
        ChatActivity chat = (ChatActivity) follow(im);
        waitForText(chat, "Hi Bella!");
        return chat;
    }

    /**
     * Only sets the text and taps send; any waiting is left to the caller.
     */
    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message)).setText(text);
        chat.findViewById(R.id.send).performClick();
    }

    private static List<String> bubbles(ChatActivity chat) {
        return visibleTexts(chat.findViewById(R.id.chat));
    }

    /**
     * Callable for waitUntil or pollUntil that is true once the chat shows exactly this text.
     */
    private static Callable<Boolean> shows(final ChatActivity chat, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bubbles(chat).contains(text);
            }
        };
    }

    @Test
    public void conversationsThenAChatWhereTheReplyArrivesByPoll() throws Exception {
        ImActivity im = conversations();
        RecyclerView contacts = (RecyclerView) im.findViewById(R.id.contacts);
        // bella's last message is unread; carla's conversation ends with alex's own message
        List<String> bella = visibleTexts(row(contacts, 0));
        // The "1" in bella's row is her unread count.
        assertTrue(bella.toString(), bella.contains("bella") && bella.contains("1"));
        List<String> carla = visibleTexts(row(contacts, 1));
        assertTrue(carla.toString(), carla.contains("carla") && carla.contains("Thanks!"));

        row(contacts, 0).findViewById(R.id.contact_card).performClick();
        final ChatActivity chat = (ChatActivity) follow(im);
        waitForText(chat, "Hi Bella!");
        send(chat, TYPED);
        final EditText box = (EditText) chat.findViewById(R.id.message);
        // An emptied box signals that the send went through; the bubble itself arrives by polling.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box.getText().length() == 0;
            }
        });
        pollUntil(shows(chat, TYPED));

        // bella's reply is posted straight to the server, and the open chat must poll to show it
        // after the sent text.
        asMember("bella", "im/post_message", "id_contact", String.valueOf(ALEX), "text", "Great to hear!", "max_id", "0");
        pollUntil(shows(chat, "Great to hear!"));
        List<String> texts = bubbles(chat);
        assertTrue(texts.indexOf(TYPED) < texts.indexOf("Great to hear!"));
    }

    @Test
    public void theBadgeCountsUnreadMessagesAndANewOneNotifies() throws Exception {
        signInAs("alex");
        MainActivity main = launch(MainActivity.class);
        // The badge goes from 1 to 2 unread, and notifications returns exactly one entry.
        pollUntil(indicator("im", "1"));

        asMember("bella", "im/post_message", "id_contact", String.valueOf(ALEX), "text", "Are you there?", "max_id", "0");
        pollUntil(indicator("im", "2"));
        // the seeded unread message was told of long ago: only the new one notifies
        assertEquals(Arrays.asList("New message from bella"), notifications());

        // reading the chat leaves nothing unread
        chatWithBella(conversations(main));
        // After the chat is read, the badge shows an empty string.
        pollUntil(indicator("im", ""));
    }

    @Test
    public void anEmptyMessageIsNotSentAndAMemberWhoBlockedMeRefusesMine() throws Exception {
        ChatActivity chat = chatWithBella(conversations());
        // An empty message sets an error on the box instead of being sent.
        send(chat, "");
        assertNotNull(((EditText) chat.findViewById(R.id.message)).getError());

        // Once bella blocks alex, the server refuses his message. After settling, no bubble for it
        // appears.
        asMember("bella", "blacklist/add", "id_dest_user", String.valueOf(ALEX));
        send(chat, "Hello?");
        waitForToast("This member does not accept your messages");
        // the refused text stays in the box
        assertEquals("Hello?", ((EditText) chat.findViewById(R.id.message)).getText().toString());
        settle();
        assertFalse(bubbles(chat).contains("Hello?"));
    }
}
