/*
 * Covers how the app starts and recovers, with a stub server whose shared store both seeds the
 * data and checks it. A guest start gets a token without a user and stays on the start screen. A
 * signed-in start lands on home with the featured members and the drawer. Polling tests change
 * store values, advance the main looper's clock and then wait for the app's singletons to pick up
 * the new values. The last two tests make the network or a route fail and check that the connect
 * or error screen leads back home.
 */
package couk.basedating.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import couk.basedating.AppTest;
import couk.basedating.api.ApiClient;
import couk.basedating.application.ConnectActivity;
import couk.basedating.application.ErrorActivity;
import couk.basedating.application.models.Settings;
import couk.basedating.datingpro.MainActivity;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.StartActivity;
import couk.basedating.datingpro.modules.users.models.AuthUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.Reply;
import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    private static Store store() {
        return StubServer.get().store();
    }

    /**
     * Treats the new-members grid as loaded only once its adapter exists and holds at least one
     * item.
     */
    private static void waitForGrid(final Activity activity) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView grid = (RecyclerView) activity.findViewById(R.id.new_registered);
                return grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0;
            }
        });
    }

    /**
     * Signs in first, so the start screen goes on to home instead of staying put, and waits for
     * the featured strip.
     */
    private static MainActivity startLoggedIn() {
        signIn("alex@example.com", "pass1234");
        StartActivity start = launch(StartActivity.class);
        return waitForFeatured((MainActivity) follow(start));
    }

    /**
     * Flattens the drawer menu into a list of titles, with each item's submenu titles right after
     * it.
     */
    private static List<String> drawerTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            titles.add(item.getTitle().toString());
            SubMenu sub = item.getSubMenu();
            // Items without a submenu return null here, and the loop condition skips them.
            for (int j = 0; sub != null && j < sub.size(); j++) {
                titles.add(sub.getItem(j).getTitle().toString());
            }
        }
        return titles;
    }

    @Test
    public void guestStartShowsTheStartScreenWithNewMembers() {
        StartActivity start = launch(StartActivity.class);
        waitForGrid(start);

        // A guest token from the server, and no user data.
        String token = ApiClient.getInstance().getToken();
        // A guest token must be issued but belong to no user in the store.
        assertFalse(token.isEmpty());
        assertNull(store().userForToken(token));
        assertFalse(Settings.isUserLogin());

        List<String> texts = visibleTexts(start.getWindow().getDecorView());
        assertTrue(texts.contains("Sign up"));
        assertTrue(texts.contains("Sign in"));
        assertTrue(texts.contains("Language"));
        RecyclerView grid = (RecyclerView) start.findViewById(R.id.new_registered);
        // The seed has at least six members to show in the grid.
        assertTrue(grid.getAdapter().getItemCount() >= 6);
        // The guest stays on the start screen: it does not start itself again.
        assertNull(startedFrom(start));
    }

    @Test
    public void loggedInStartOpensHomeWithFeaturedMembersAndTheDrawer() {
        MainActivity main = startLoggedIn();

        List<String> texts = visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts.contains("Search"));
        assertTrue(texts.contains("Messages"));
        int featured = 0;
        // Works out the expected number of featured views from the store's flags rather than a
        // fixed number, so a seed change doesn't break the check.
        for (Store.User user : store().users()) {
            if (user.featured) {
                featured++;
            }
        }
        assertEquals(featured, ((LinearLayout) main.findViewById(R.id.featured)).getChildCount());

        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        TextView name = (TextView) nav.getHeaderView(0).findViewById(R.id.tvUserName);
        assertEquals(store().userByEmail("alex@example.com").outputName(), name.getText().toString());
        List<String> titles = drawerTitles(main);
        // Module items come from the modules the server reports active, with its titles.
        assertTrue(titles.toString(), titles.size() > 5);
    }

    @Test
    public void pollingShowsTheServersCountsAndBalance() {
        final MainActivity main = startLoggedIn();
        final int alex = store().userByEmail("alex@example.com").id;
        store().setCount("new_guests", alex, 2);
        int expected = 0;
        for (String name : new String[]{"new_messages", "new_friends", "new_kisses", "new_gifts", "new_guests", "new_files"}) {
            expected += store().indicatorValue(name, alex);
        }
        store().userByEmail("alex@example.com").account = 99.5;

        // Moves the main looper's clock forward 11 seconds so the scheduled polling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The balance is the last value to land from the poll, so once it matches, the
                // counts have been read too.
                return AuthUser.getInstance().getAccount() == 99.5;
            }
        });
        // The menu holds the badge, so it has to be rebuilt and the looper idled before the total
        // can be read.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        TextView total = (TextView) main.findViewById(R.id.main_menu_indicator);
        assertTrue(expected >= 2);
        assertEquals(String.valueOf(expected), total.getText().toString());
        // The stored user data holds the balance as a Number and is compared with a 0.001
        // tolerance.
        assertEquals(99.5, ((Number) Settings.getInstance().getUserData().get("account")).doubleValue(), 0.001);
    }

    @Test
    public void pollingStartsAgainAfterAGuestStartStoppedIt() {
        // The guest start stopped the polling; logging in and opening home starts it again.
        startLoggedIn();
        // A balance different from the earlier test's shows that a poll actually happened after
        // this login.
        store().userByEmail("alex@example.com").account = 7;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AuthUser.getInstance().getAccount() == 7;
            }
        });
    }

    @Test
    public void noConnectionOpensConnectAndItsButtonLeadsHome() {
        signIn("alex@example.com", "pass1234");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = launch(MainActivity.class);
        Activity connect = follow(main);
        assertEquals(ConnectActivity.class, connect.getClass());

        // Still offline: the button does nothing.
        connect.findViewById(R.id.btConnect).performClick();
        // While offline, the connect button starts nothing.
        assertNull(startedFrom(connect));

        shadowOf(cm).setActiveNetworkInfo(online);
        connect.findViewById(R.id.btConnect).performClick();
        assertEquals(MainActivity.class.getName(), startedFrom(connect));
    }

    @Test
    public void notFoundReplyOpensErrorAndItsButtonLeadsHome() {
        signIn("alex@example.com", "pass1234");
        // Only the featured route answers 404, which is enough to send home to the error screen.
        StubServer.get().route("users/featured", r -> Reply.status(404, Reply.errors("Not found")));
        final MainActivity main = launch(MainActivity.class);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ErrorActivity.class.getName().equals(startedFrom(main));
            }
        });
        Activity error = follow(main);
        error.findViewById(R.id.btBack).performClick();
        assertEquals(MainActivity.class.getName(), startedFrom(error));
    }
}
