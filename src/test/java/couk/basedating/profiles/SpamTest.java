/*
 * Tests reporting a photo from bella's gallery. A report with a reason and a message returns to
 * the gallery with a thanks message and hides the report item. A second report of the same photo
 * shows the server's refusal and starts no screen. bellasGallery opens the gallery directly with
 * the extras a profile strip passes, and send fills in and submits the report form.
 */
package couk.basedating.profiles;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.media.GalleryActivity;
import couk.basedating.datingpro.modules.spam.SpamActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SpamTest extends ProfilesTest {

    @Test
    public void reportAMembersPhotoWithAReasonAndAMessage() {
        GalleryActivity gallery = bellasGallery();
        shadowOf(gallery).clickMenuItem(R.id.action_spam_mark);
        SpamActivity spam = (SpamActivity) follow(gallery);
        send(spam, 2, "Not her photo");
        GalleryActivity back = (GalleryActivity) followLater(spam);
        waitForText(back, "Thank you, the moderators will look into it");
        waitUntil(() -> ((ViewFlipper) back.findViewById(R.id.photos)).getChildCount() == 2);
        // Once the report is accepted, the report item is no longer visible on the returned
        // gallery.
        assertFalse(back.toolbar.getMenu().findItem(R.id.action_spam_mark).isVisible());
    }

    @Test
    public void aSecondReportIsRefused() {
        GalleryActivity gallery = bellasGallery();
        shadowOf(gallery).clickMenuItem(R.id.action_spam_mark);
        // peek leaves the intent queued so that follow still finds it; the intent is kept so that
        // a second report screen can start with the same extras.
        Intent report = shadowOf(gallery).peekNextStartedActivity();
        SpamActivity spam = (SpamActivity) follow(gallery);
        // The first report uses reason 0 and an empty message.
        send(spam, 0, "");
        // Waiting for the first screen to return means the server holds the first report before
        // the second is sent.
        followLater(spam);

        spam = launch(SpamActivity.class, report);
        send(spam, 1, "Again");
        waitForText(spam, "You have already reported this");
        // A refused report starts no screen.
        assertNull(shadowOf(spam).peekNextStartedActivity());
    }

    /** Bella's gallery at her photo 4, as her profile's photo strip opens it. */
    private static GalleryActivity bellasGallery() {
        signIn("alex@example.com", "pass1234");
        final GalleryActivity gallery = launch(GalleryActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GalleryActivity.class).putExtra("user_id", 2).putExtra("media_id", 4).putExtra("user_name", "bella"));
        // Two pages show that the gallery has loaded around photo 4.
        waitUntil(() -> ((ViewFlipper) gallery.findViewById(R.id.photos)).getChildCount() == 2);
        return gallery;
    }

    /** Picks the reason at that place of the list, types the message and sends. */
    private static void send(SpamActivity spam, int reason, String message) {
        final Spinner reasons = (Spinner) spam.findViewById(R.id.reason);
        waitUntil(() -> reasons.getAdapter() != null && reasons.getAdapter().getCount() == 4);
        // idle runs the queued main-thread work so the selection takes effect before the message
        // is typed and sent.
        reasons.setSelection(reason);
        idle();
        ((EditText) spam.findViewById(R.id.message)).setText(message);
        spam.findViewById(R.id.send_report_button).performClick();
        idle();
    }
}
