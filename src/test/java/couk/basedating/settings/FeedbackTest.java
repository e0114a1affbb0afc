/*
 * Checks the feedback screen. Its text shows the app and code version lines, and its send button
 * opens a chooser that wraps a message/rfc822 send intent addressed to the feedback address. The
 * mail's body is the diagnostics text followed by a prompt line.
 */
package couk.basedating.settings;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import couk.basedating.AppTest;
import couk.basedating.datingpro.FeedbackActivity;
import couk.basedating.datingpro.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppTest {

    @Test
    public void sendOpensTheMailChooserWithTheDiagnostics() {
        FeedbackActivity feedback = launch(FeedbackActivity.class);
        String diagnostics = ((TextView) feedback.findViewById(R.id.messageText)).getText().toString();
        // The diagnostics are passed as the failure message, so a mismatch prints the text that
        // was shown.
        assertTrue(diagnostics, diagnostics.contains("App Version: 1.0\nCode Version: 1\n"));

        feedback.findViewById(R.id.sendMsgBtn).performClick();

        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real mail intent in its EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(diagnostics + "Type your message below.\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
