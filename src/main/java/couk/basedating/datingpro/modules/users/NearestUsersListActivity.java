/*
 * Shows other users found within a circle around a given point as a paged grid, and can open the
 * same search on a map. onCreate reads the centre and range from the launching intent, sets up the
 * RecyclerView and calls populateUsers. populateUsers posts the search for the current page and
 * hands the parsed users and the total count to the adapter. The fields page, count, latitude,
 * longitude and range are shared by the request, nextPage and the map menu action. The grid layout
 * must be set after the adapter, since its span lookup reads the adapter back from the
 * RecyclerView.
 */
package couk.basedating.datingpro.modules.users;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.History;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;
import couk.basedating.application.util.Utils;
import couk.basedating.datingpro.modules.users.adapters.NearestUsersListAdapter;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Map;

public class NearestUsersListActivity extends BaseActivity {
    private NearestUsersListAdapter adapter = new NearestUsersListAdapter(this);
    private RecyclerView mUsers;
    private TextView mNoUsers;
    /**
     * Base path of the search call; populateUsers appends order, direction and page, e.g.
     * nearest_users/searchNearestUsers/date_created/DESC/1.
     */
    private String getNearestUsersMethod = "nearest_users/searchNearestUsers/";
    private static final int COLUMN_OF_PORTRATE = 2;
    private static final int COLUMN_OF_LANDSCAPE = 3;
    private String order = "date_created";
    private String orderDirection = "DESC";
    /**
     * One-based page number, raised by nextPage and kept in step with the answers by the request
     * callbacks.
     */
    private int page = 1;
    private String latitude = "0.0";
    private String longitude = "0.0";
    /**
     * Search radius as received in the intent extra; it is multiplied by 1000 when sent, and it is
     * 0 when the extra is absent.
     */
    private Integer range = 0;
    /**
     * Total number of matches from the last successful answer; the map menu item only opens the
     * map when this is above zero.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaves onCreate early when checkUserLogin(true) returns false, so no views are bound and
        // no search is sent.
        if (! checkUserLogin(true)) {
            return;
        }

        mNoUsers = (TextView) findViewById(R.id.tvNoUsers);
        mNoUsers.setVisibility(View.GONE);
        mUsers = (RecyclerView) findViewById(R.id.users_list_rv);
        mUsers.setHasFixedSize(true);
        // The adapter is attached before setRecyclerViewLayout runs, because its span lookup casts
        // mUsers.getAdapter() to NearestUsersListAdapter.
        mUsers.setAdapter(adapter);
        setRecyclerViewLayout();

        try {
            // The lat and lon extras arrive as strings and are passed on unchanged to the request
            // and to the map screen.
            latitude = getIntent().getStringExtra("lat");
            longitude = getIntent().getStringExtra("lon");
            range = getIntent().getIntExtra("range", 0);
        } catch (Exception e) {
            Base.reportCrash(e);
            Messages.getInstance().add("Parameters not defined!");
            finish();
        }

        RequestParams params = new RequestParams();
        params.put("circle_center_lat", latitude);
        params.put("circle_center_lon", longitude);
        params.put("circle_radius", range * 1000);

        populateUsers();
    }


    /**
     * Builds the circle parameters from the current fields and posts the search for the current
     * page; a range of 5 is sent as circle_radius 5000. The answer must contain a data map holding
     * count and a users list, otherwise the no-users text replaces the grid.
     */
    private void populateUsers() {
        RequestParams params = new RequestParams();
        params.put("circle_center_lat", latitude);
        params.put("circle_center_lon", longitude);
        params.put("circle_radius", range * 1000);

        // A request retried after its failure was reported can still succeed, so the page follows each answer.
        final int requested = page;
        ApiClient.getInstance().post(getNearestUsersMethod + order + "/" + orderDirection + "/" + page, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                // Example: a request for page 2 failed and stepped page back to 1; when a retry of
                // that request succeeds, page is raised to 2 again.
                if (page < requested) page = requested;
                Log.d("APP", "Success = " + response);

                // Stops handling when Base reports that the answer fails its permission check; the
                // views are then left as they were.
                if (! Base.getInstance().checkPermissions(response)) {
                    return;
                }

                if (response.containsKey("data") && response.get("data") instanceof LinkedTreeMap) {
                    Map data = (Map) response.get("data");

                    if (data.containsKey("count") && data.containsKey("users") && data.get("users") instanceof ArrayList) {
                        // count is the total reported by the server, not the size of this page,
                        // and it is passed to the adapter together with the users.
                        count = Utils.toInt(data.get("count"));

                        ArrayList<User> users = new ArrayList<>();
                        ArrayList<Map> result = (ArrayList<Map>) data.get("users");
                        for (Map u : result) {
                            // Each user map must hold gid as a numeric string and lat and lon as
                            // Doubles; a non-numeric gid makes Integer.parseInt throw
                            // NumberFormatException, and other types fail the casts.
                            String gid = (String) u.get("gid");
                            Double lat = (Double) u.get("lat");
                            Double lon = (Double) u.get("lon");
                            String info = (String) u.get("info");
                            String logo = (String) u.get("logo");
                            String location = (String) u.get("location");

                            User item = new User();
                            item.setId(Integer.parseInt(gid));
                            item.setName(info);
                            item.setLatitude(lat);
                            item.setLongitude(lon);
                            // The logo URL is stored as the user's big icon.
                            item.setIcon("big", logo);
                            item.setLocation(location);
                            users.add(item);
                        }

                        mNoUsers.setVisibility(View.GONE);
                        mUsers.setVisibility(View.VISIBLE);

                        adapter.updateData(users, count);
                    } else {
                        mNoUsers.setVisibility(View.VISIBLE);
                        mUsers.setVisibility(View.GONE);
                    }
                } else {
                    mNoUsers.setVisibility(View.VISIBLE);
                    mUsers.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                // A failure is logged and the page is asked for again next time; the previous page
                // and visibility stay on screen.
                Log.d("APP", "Failure = " + response);
                // Example: nextPage asks for page 3 and the request fails while page is still 3,
                // so page drops to 2 and the next nextPage requests 3 again. Page 1 is never
                // lowered.
                if (page == requested && page > 1) page--;
            }
        });
    }


    /**
     * Uses 2 grid columns in portrait and 3 in landscape, read from the current configuration. The
     * adapter's footer row spans every column, and all other items take one.
     */
    private void setRecyclerViewLayout() {
        final int orientation = this.getResources().getConfiguration().orientation;
        getResources().getConfiguration();
        // Landscape device orientation
        int column = COLUMN_OF_PORTRATE;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            column = COLUMN_OF_LANDSCAPE;
        }

        final GridLayoutManager manager = new GridLayoutManager(this, column, GridLayoutManager.VERTICAL, false);

        mUsers.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return ((NearestUsersListAdapter) mUsers.getAdapter())
                        .isFooter(position) ? manager.getSpanCount() : 1;
            }
        });


    }

    /**
     * Public so other code can load the following page; it advances page before the request, and
     * the failure callback may step it back.
     */
    public void nextPage() {
        page += 1;
        populateUsers();
    }


    @Override
    public int getActivityLayout() {
        return R.layout.content_nearest_users_list;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_nearest_users;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // With no matches the map item is not handled here and falls through to the base handling;
        // otherwise the map screen gets the same lat, lon and range this screen received.
        if (id == R.id.action_map) {
            if (count > 0) {
                Intent intent = new Intent(NearestUsersListActivity.this, NearestUsersMapActivity.class);
                intent.putExtra("lat", latitude);
                intent.putExtra("lon", longitude);
                intent.putExtra("range", range);
                startActivity(intent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langPages = super.setLangs();
        // The title is read from the language pages under title_nearest_users, falling back to the
        // activity title.
        getSupportActionBar().setTitle(langPages.get("title_nearest_users", getTitle().toString()));

        return langPages;
    }


    @Override
    public void setHistory() {
        // Marks the intent with no_finish before the class name and its extras are recorded in
        // History, so the flag is stored with the entry.
        getIntent().putExtra("no_finish", true);
        History.getInstance().add(this.getClass().getCanonicalName(), getIntent().getExtras());
    }


    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
