package couk.basedating.accounts;

import android.app.Activity;
import android.widget.EditText;

import couk.basedating.AppTest;
import couk.basedating.datingpro.StartActivity;

import java.util.concurrent.Callable;

import stubserver.StubServer;
import stubserver.Store;

/**
 * Helpers of the account tests: the start screen, typing, tapping and the texts a screen shows.
 */
public abstract class AccountsAppTest extends AppTest {

    /** The launcher screen, as a guest sees it. */
    static StartActivity start() {
        return launch(StartActivity.class);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits until the screen shows the text (a field, a button or a snackbar). */
    static void waitForText(final Activity activity, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visibleTexts(activity.getWindow().getDecorView()).contains(text);
            }
        });
    }

    /** Waits until the screen has started the next one, and returns its class name. */
    static String waitForNext(final Activity activity) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return startedFrom(activity) != null;
            }
        });
        return startedFrom(activity);
    }

    static Store store() {
        return StubServer.get().store();
    }
}
