package couk.basedating.payments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import couk.basedating.AppTest;
import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the payments tests: helpers to read the server's balance and find what a screen shows.
 */
public abstract class PaymentsTest extends AppTest {

    /** The member's balance as the server keeps it. */
    static double balance(String email) {
        return StubServer.get().store().userByEmail(email).account;
    }

    /** Waits until a visible text of the screen contains the given one (AppTest's wants it whole). */
    public static void waitForText(final Activity activity, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(activity, text);
            }
        });
    }

    static boolean shows(Activity activity, String text) {
        for (String shown : visibleTexts(activity.getWindow().getDecorView())) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The row of a list (a RecyclerView) that shows a view with the id and text, once shown;
     * scrolls through the list to find it, letting the next frame lay out a list that asks for it.
     */
    static View row(final RecyclerView list, final int id, final String text) {
        final View[] found = {null};
        final int[] next = {0};
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (list.isLayoutRequested()) {
                    shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
                }
                for (int i = 0; i < list.getChildCount(); i++) {
                    View child = list.getChildAt(i);
                    View view = child.findViewById(id);
                    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                        found[0] = child;
                        return true;
                    }
                }
                int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
                if (count > 0) {
                    list.scrollToPosition(next[0]++ % count);
                }
                return false;
            }
        });
        return found[0];
    }

    /** Taps a button of the dialog in front (DialogInterface.BUTTON_POSITIVE...). */
    static void tapDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog is shown", dialog);
        ((AlertDialog) dialog).getButton(which).performClick();
    }

    static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
