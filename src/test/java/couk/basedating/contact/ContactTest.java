package couk.basedating.contact;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import couk.basedating.AppTest;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.MainMenu;
import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.LogoutActivity;
import couk.basedating.datingpro.modules.users.ProfileActivity;
import stubserver.StubServer;
import stubserver.Store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the contact tests share: the seeded members (alex, the one signed in, and bella, the other
 * member), what bella does from her own phone, and waiting for what a screen or a poll shows.
 */
abstract class ContactTest extends AppTest {

    static final int ALEX = 1;
    static final int BELLA = 2;

    static void signInAs(String nickname) {
        signIn(nickname + "@example.com", "pass1234");
    }

    /** Logs out through the app's logout screen and signs in as another member. */
    static void switchTo(String nickname) {
        LogoutActivity logout = launch(LogoutActivity.class);
        waitUntilStarted(logout);
        signInAs(nickname);
    }

    /** A POST another member makes from their own phone, with their own token; the reply's text. */
    static String asMember(String nickname, String endpoint, String... nameValues) throws Exception {
        Store store = StubServer.get().store();
        StringBuilder body = new StringBuilder("token=" + store.newToken(store.userByEmail(nickname + "@example.com")));
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            body.append('&').append(URLEncoder.encode(nameValues[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.get().baseUrl() + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    /** Waits until the view, laid out again as the next frame would, shows the text. */
    static void waitForText(final View view, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return visibleTexts(laidOut(view)).contains(text);
            }
        });
    }

    /** As AppTest's, but the screen is laid out again while waiting. */
    public static void waitForText(Activity activity, String text) {
        waitForText(activity.getWindow().getDecorView(), text);
    }

    /** Lets the background poll (BackendManager, 10 s apart) run until the condition holds. */
    static void pollUntil(final Callable<Boolean> condition) {
        final long[] next = {0};
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > next[0]) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
                    next[0] = System.currentTimeMillis() + 1000;
                }
                return false;
            }
        });
    }

    /** The badge count the polled indicators keep for a menu entry ("" for none). */
    static Callable<Boolean> indicator(final String name, final String value) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.equals(MainMenu.getInstance().getIndicator(name));
            }
        };
    }

    /** The texts of the notifications posted so far. */
    static List<String> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** Taps an item of the screen's options menu (in its toolbar), which must be showing. */
    static void tapMenu(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem item = menu.findItem(id);
        assertTrue("menu item shown", item != null && item.isVisible());
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a member's profile from the home screen's featured strip, with its menu ready. */
    static ProfileActivity profileOf(String nickname, int menuItemId) {
        return profileMenu((ProfileActivity) openFeatured(launch(MainActivity.class), nickname), menuItemId);
    }

    /** Waits until the profile's menu offers the item (once the member and the friend status are in). */
    static ProfileActivity profileMenu(final ProfileActivity profile, final int menuItemId) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MenuItem item = profile.toolbar.getMenu().findItem(menuItemId);
                return item != null && item.isVisible();
            }
        });
        return profile;
    }

    /** Waits until the screen has started another one (a reply going back, say). */
    static void waitUntilStarted(final Activity from) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return startedFrom(from) != null;
            }
        });
    }

    /** Opens a screen from the drawer of the one in front. */
    static Activity fromDrawer(BaseActivity from, int itemId) {
        MenuItem item = ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().findItem(itemId);
        assertTrue("drawer item shown", item != null && item.isVisible());
        from.onNavigationItemSelected(item);
        return follow(from);
    }

    /** The pictures offered in rows (kisses, gifts) once they are there. */
    static List<ImageView> pictures(Activity activity, int containerId) {
        final LinearLayout rows = (LinearLayout) activity.findViewById(containerId);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getChildCount() > 0;
            }
        });
        List<ImageView> pictures = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                pictures.add((ImageView) row.getChildAt(j));
            }
        }
        return pictures;
    }

    /** The row at position of a list, laid out. */
    static View row(RecyclerView list, int position) {
        return laidOut(list).findViewHolderForAdapterPosition(position).itemView;
    }
}
