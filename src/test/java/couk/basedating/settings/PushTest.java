/*
 * Tests push notifications. The settings switches persist across screens and silence their kind of
 * push. A registration token reaches the server on sign-in and is removed on logout. Chat and
 * profile-view pushes post notifications that open the chat or the profile, pushes for another
 * member post nothing, and repeated views by one viewer are announced once. Each test signs in as
 * member 1 and resets ChatActivity and ProfileActivity static fields first. Pushes are messaging
 * intents with string extras, delivered by creating and starting the messaging service, and posted
 * notifications are read from the shadow notification manager.
 */
package couk.basedating.settings;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.FirebaseMessagingService;

import couk.basedating.AppTest;
import couk.basedating.datingpro.MessagingService;
import couk.basedating.datingpro.PushNotificationsActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.im.ChatActivity;
import couk.basedating.datingpro.modules.users.LogoutActivity;
import couk.basedating.datingpro.modules.users.ProfileActivity;
import stubserver.StubServer;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    /**
     * This package prefix, joined with a module and class name, gives the class a notification's
     * intent must target.
     */
    private static final String PKG = "couk.basedating.datingpro.modules.";

    @Before
    public void signedIn() {
        signIn("alex@example.com", "pass1234");
        // no chat in front (an earlier test's chat screen may still count as resumed)
        ChatActivity.active = false;
        // The notify lists are reset together with the chat flag, so each test starts from the
        // same static state.
        ChatActivity.dialogUserIdsForNotify = null;
        ProfileActivity.profileIdsForNotify = null;
    }

    @Test
    public void theSwitchesAreKeptAndFollowed() {
        PushNotificationsActivity screen = launch(PushNotificationsActivity.class);
        // Both switches start turned on.
        assertTrue(pushSwitch(screen, 0).isChecked());
        assertTrue(pushSwitch(screen, 1).isChecked());

        // Turning off switch 0 is kept: a newly launched screen shows it off and switch 1 still
        // on.
        pushSwitch(screen, 0).performClick();
        PushNotificationsActivity again = launch(PushNotificationsActivity.class);
        assertFalse(pushSwitch(again, 0).isChecked());
        assertTrue(pushSwitch(again, 1).isChecked());

        // With row 0 off, a chat push posts nothing while a profile-view push still posts one.
        push(chat(1, 2));
        assertTrue(notifications().isEmpty());
        push(profileView(1, 3));
        assertEquals(1, notifications().size());
    }

    @Test
    public void aPushOpensTheChatOrTheProfile() {
        // The device hands the app a registration token; the next sign-in tells the site.
        push(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "device-token-1"));
        signIn("alex@example.com", "pass1234");
        // The token reaches the server under fcm_registration_token only after the later sign-in,
        // so the test waits for it.
        waitUntil(() -> "device-token-1".equals(StubServer.get().store().user(1).extra.get("fcm_registration_token")));

        push(chat(1, 2));
        push(profileView(1, 3));

        // Both pushes are addressed to member 1, so each posts one notification.
        assertEquals(2, notifications().size());
        Intent chat = opens(PKG + "im.ChatActivity");
        assertEquals(2, chat.getIntExtra("contact_id", 0));
        assertEquals("bella", chat.getStringExtra("contact_name"));
        // Viewer id 3 becomes the profile screen's id extra.
        assertEquals(3, opens(PKG + "users.ProfileActivity").getIntExtra("id", 0));

        launch(LogoutActivity.class);
        // Logging out removes the token key from the member's stored extras.
        waitUntil(() -> !StubServer.get().store().user(1).extra.containsKey("fcm_registration_token"));
    }

    @Test
    public void aPushForAnotherMemberPostsNothing() {
        // Receiver 5 is not the signed-in member 1.
        push(chat(5, 2));
        push(profileView(5, 3));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aViewerIsAnnouncedOnceInFiveMinutes() {
        push(profileView(1, 3));
        push(profileView(1, 3));
        push(profileView(1, 4));
        // Two views by viewer 3 and one by viewer 4 give two notifications: the repeat by viewer 3
        // posts nothing.
        assertEquals(2, notifications().size());
    }

    private static SwitchCompat pushSwitch(PushNotificationsActivity screen, int row) {
        ListView list = (ListView) screen.findViewById(R.id.lvNotificationList);
        // getChildAt only reaches laid-out rows, so the row asked for must be on screen.
        return (SwitchCompat) list.getChildAt(row).findViewById(R.id.itemSwitch);
    }

    private static Intent chat(int receiverId, int contactId) {
        // Every value is put as a string; in Java source "\\n" is a backslash followed by n, not a
        // newline.
        return new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("receiver_id", String.valueOf(receiverId)).putExtra("module", "im")
                .putExtra("activity", "ChatActivity").putExtra("contact_id", String.valueOf(contactId))
                .putExtra("contact_name", "bella").putExtra("msg_count", "1").putExtra("all_msg_count", "1")
                .putExtra("title", "New message").putExtra("message", "Hello\\nthere");
    }

    private static Intent profileView(int receiverId, int viewerId) {
        return new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("receiver_id", String.valueOf(receiverId)).putExtra("module", "users")
                .putExtra("activity", "ProfileActivity").putExtra("viewer_id", String.valueOf(viewerId))
                .putExtra("title", "Profile view").putExtra("message", "Someone viewed your profile");
    }

    /** Delivers a push (or a new token) to the app's messaging service, as the device does. */
    private static void push(Intent push) {
        // buildService creates the service with the push intent, and startCommand(0, 1) delivers
        // it with flags 0 and start id 1.
        Robolectric.buildService(MessagingService.class, push).create().startCommand(0, 1);
    }

    /** The intent of the posted notification that opens that screen. */
    private static Intent opens(String screen) {
        for (Notification n : notifications()) {
            // getSavedIntent gives the intent that the notification's PendingIntent wraps.
            Intent intent = shadowOf(n.contentIntent).getSavedIntent();
            if (intent.getComponent().getClassName().equals(screen)) {
                return intent;
            }
        }
        // Thrown when no posted notification targets that screen, failing the test.
        throw new AssertionError("no notification opens " + screen);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }
}
