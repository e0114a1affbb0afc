/*
 * Tests finding members near a location fix, through the entry form, the paged list and the map,
 * with the stub server answering the search. A fix is injected through the shadow LocationManager
 * once location permissions are granted, and the helper builds the intent extras the list and map
 * screens read. Markers on the map are found by walking the view tree for content descriptions of
 * the form "lat,lon". The last two tests check the message left by a map that finds nobody,
 * including one that is destroyed before the reply comes back.
 */
package couk.basedating.finding;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import couk.basedating.application.models.Messages;
import couk.basedating.datingpro.modules.users.NearestUsersActivity;
import couk.basedating.datingpro.modules.users.NearestUsersListActivity;
import couk.basedating.datingpro.modules.users.NearestUsersMapActivity;
import couk.basedating.datingpro.modules.users.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import stubserver.Reply;
import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NearestUsersTest extends FindingTest {

    @Test
    public void withAFixAndARadiusTheMembersWithinArePaged() {
        signInAsAlex();
        for (int i = 0; i < 9; i++) {
            addMember("near" + i, "female", "1990-05-05", 51.51, -0.13);
        }
        NearestUsersActivity near = launchWithFix(51.5074, -0.1278);
        ((EditText) near.findViewById(R.id.editRange)).setText("300");
        near.findViewById(R.id.btn_find_people_near).performClick();

        Activity list = follow(near);
        // Nine added in London, then Ivy (Bristol, 170 km) and Bella (Manchester, 260 km), the
        // newest first; Edinburgh's Frank is 530 km away.
        RecyclerView users = waitForRows(list, R.id.users_list_rv, 11);
        assertEquals("ivy", text(users, 9, R.id.user_name));
        row(users, 10).findViewById(R.id.btMore).performClick();
        users = waitForRows(list, R.id.users_list_rv, 12);
        assertEquals("bella", text(users, 10, R.id.user_name));
        assertEquals(View.GONE, row(users, 11).findViewById(R.id.btMore).getVisibility());

        row(users, 10).findViewById(R.id.user_card).performClick();
        Intent profile = shadowOf(list).getNextStartedActivity();
        assertEquals("couk.basedating.datingpro.modules.users.ProfileActivity", profile.getComponent().getClassName());
        // The last member in range has id 2.
        assertEquals(2, profile.getIntExtra("id", 0));
    }

    @Test
    public void theMapShowsAMarkerPerPlaceWhoseNamesOpenProfiles() {
        signInAsAlex();
        Store.User neighbour = addMember("neighbour", "female", "1990-05-05", 51.4584, -2.592);
        // Opens the list directly with a 300 km range, skipping the form, and waits for three
        // members plus the footer.
        Activity list = launch(NearestUsersListActivity.class, nearestIntent(NearestUsersListActivity.class, 300));
        waitForRows(list, R.id.users_list_rv, 4);
        shadowOf(list).clickMenuItem(R.id.action_map);

        final Activity map = follow(list);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three members share two places, which gives two markers.
                return markers(map).size() == 2;
            }
        });
        // Ivy and the neighbour share a place in Bristol; Bella is in Manchester.
        View bristol = markers(map).get(0).getContentDescription().toString().equals("51.4584,-2.592")
                ? markers(map).get(0) : markers(map).get(1);
        bristol.performClick();
        ListView names = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.usersListView);
        assertEquals(2, names.getAdapter().getCount());
        assertEquals("neighbour", names.getAdapter().getItem(0));
        // The first name in the place's dialog opens that member's profile.
        names.performItemClick(null, 0, 0);
        Intent profile = shadowOf(map).getNextStartedActivity();
        assertEquals("couk.basedating.datingpro.modules.users.ProfileActivity", profile.getComponent().getClassName());
        assertEquals(neighbour.id, profile.getIntExtra("id", 0));
    }

    @Test
    public void findingNeedsAFixAndARadiusFrom1To500() {
        signInAsAlex();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NearestUsersActivity near = launch(NearestUsersActivity.class);
        EditText range = (EditText) near.findViewById(R.id.editRange);
        range.setText("10");
        near.findViewById(R.id.btn_find_people_near).performClick();
        // Without a fix, searching shows the coordinates error whatever the range.
        waitForText(near, near.getString(R.string.error_coordinates));

        simulateFix(near, 51.5074, -0.1278);
        // Zero, 501 and a non-number are all rejected and start nothing, while 500 is accepted as
        // the upper bound.
        for (String wrong : new String[]{"0", "501", "ten"}) {
            range.setText(wrong);
            near.findViewById(R.id.btn_find_people_near).performClick();
            settle();
            assertNull(startedFrom(near));
        }
        range.setText("500");
        near.findViewById(R.id.btn_find_people_near).performClick();
        Intent intent = shadowOf(near).getNextStartedActivity();
        assertEquals(500, intent.getIntExtra("range", 0));
        // The latitude travels as a string extra, and the range as an int.
        assertEquals("51.5074", intent.getStringExtra("lat"));
    }

    @Test
    public void aMapWithNobodyInRangeClosesWithAMessage() {
        signInAsAlex();
        // A 1 km range finds nobody, so the map finishes itself.
        final Activity map = launch(NearestUsersMapActivity.class, nearestIntent(NearestUsersMapActivity.class, 1));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.isFinishing();
            }
        });
        assertEquals("No users found!", Messages.getInstance().get()[0]);
    }

    /** A map left before the server answers that nobody is in range takes the message quietly. */
    @Test
    public void aMapLeftBeforeTheAnswerTakesTheMessageQuietly() throws Exception {
        signInAsAlex();
        final CountDownLatch left = new CountDownLatch(1);
        // The route blocks on the latch, so the reply only comes once the activity has been
        // paused, stopped and destroyed.
        StubServer.get().route("nearest_users/searchNearestUsers", r -> {
            left.await();
            return Reply.data(Reply.map("count", "0", "users", new ArrayList<>()));
        });
        Robolectric.buildActivity(NearestUsersMapActivity.class, nearestIntent(NearestUsersMapActivity.class, 1))
                .setup().pause().stop().destroy();
        left.countDown();
        final String[] shown = {null};
        // The joined messages are kept in a one-element array because a lambda cannot assign a
        // local variable.
        waitUntil(() -> (shown[0] = String.join(",", Messages.getInstance().get())).length() > 0);
        assertEquals("No users found!", shown[0]);
    }

    private static NearestUsersActivity launchWithFix(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NearestUsersActivity near = launch(NearestUsersActivity.class);
        simulateFix(near, lat, lon);
        return near;
    }

    private static void simulateFix(Activity activity, double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Gives the fix a current timestamp before it is handed to the shadow LocationManager.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
    }

    private static Intent nearestIntent(Class<? extends Activity> type, int range) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("lat", "51.5074");
        intent.putExtra("lon", "-0.1278");
        intent.putExtra("range", range);
        return intent;
    }

    /** The stand-in map's marker views, each described by its position. */
    private static List<View> markers(Activity map) {
        List<View> found = new ArrayList<>();
        collectMarkers(map.findViewById(R.id.mapContainer), found);
        return found;
    }

    /**
     * Walks the views depth-first and collects every view whose description contains a comma, the
     * way markers are labelled.
     */
    private static void collectMarkers(View view, List<View> found) {
        if (view.getContentDescription() != null && view.getContentDescription().toString().contains(",")) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectMarkers(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
