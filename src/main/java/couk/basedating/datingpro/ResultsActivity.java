/*
 * Shows a paged grid of users matching search filters. onCreate requires a logged-in, active user;
 * an inactive user is sent to MyProfileActivity with a message. It then sets up the grid and the
 * search button, reads the filters passed as JSON, and loads page 1. populateUsers sends the
 * filters and current page to UsersApiClient and either feeds the adapter or shows the empty-state
 * text. nextPage advances the page and loads again, and under memory pressure the page counter is
 * pushed far ahead.
 */
package couk.basedating.datingpro;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.application.models.Messages;
import couk.basedating.backend.models.BackendManager;
import couk.basedating.datingpro.adapters.MainAdapter;
import couk.basedating.datingpro.modules.users.api.UsersApiClient;
import couk.basedating.datingpro.modules.users.handlers.UsersResponseHandler;
import couk.basedating.datingpro.modules.users.models.AuthUser;
import couk.basedating.datingpro.modules.users.models.User;

import java.lang.reflect.Type;
import java.util.HashMap;

public class ResultsActivity extends BaseActivity {
    private static final String SEARCH_FILTERS = "filters";
    /**
     * Grid columns: 2 in portrait, 3 in landscape.
     */
    private static final int COLUMN_OF_PORTRATE = 2;
    private static final int COLUMN_OF_LANDSCAPE = 3;

    private TextView mNoUsers;
    private RecyclerView mUsers;

    private int page = 1;
    /**
     * Sent with every page request; stays empty when the launching intent has no extras.
     */
    private HashMap<String, String> filters = new HashMap<>();
    /**
     * Built together with the activity, before onCreate runs, and used for the activity's
     * lifetime.
     */
    private MainAdapter adapter = new MainAdapter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Step 1: Check User authorization
        if(!checkUserLogin(true)) return;

        // Started only after the login check has passed.
        BackendManager.getInstance().start();

        //Step 2: Check user active

        if( !AuthUser.getInstance().getActivity() ) {
            LanguagePages lp = LanguagePages.getInstance();
            // The message is queued before switching screens, and onCreate returns so no results
            // are loaded for an inactive user.
            Messages.getInstance().add(lp.get("text_activate", getString(R.string.text_activate)));
            Base.getInstance().startModuleActivity("users", "MyProfileActivity");
            return;
        }

        // Set ListView

        mNoUsers = (TextView) findViewById(R.id.tvNoUsers);
        mNoUsers.setVisibility(View.GONE);

        mUsers = (RecyclerView) findViewById(R.id.users_list_rv);
        mUsers.setHasFixedSize(true);
        mUsers.setAdapter(adapter);

        // Set floating button

        ImageView myFab = (ImageView) findViewById(R.id.fabSearch);
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        // Must run after mUsers is found above, because the layout manager is attached to it.
        setRecyclerViewLayout();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
            // The filters arrive as a JSON string under the "filters" extra and are parsed into a
            // map.
            filters = gson.fromJson(extras.getString(SEARCH_FILTERS), type);

            // protect in case search had no filters
            if(filters == null) {
                filters = new HashMap<>();
            }
        }

        populateUsers();
    }

    @Override
    public int getActivityLayout() {

        // Lollipop and newer use content_results; older versions use the KitKat layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.layout.content_results;
        }
        return R.layout.content_results_kitkat;
    }

    private void populateUsers() {

        UsersApiClient.getInstance().getUsers(filters, page, new UsersResponseHandler() {
            @Override
            public void onSuccess(User[] usersList, int pagesCount) {
                // A page count of 0 means no matches, so the list is hidden and the empty-state
                // text shown.
                if (pagesCount == 0) {
                    mNoUsers.setVisibility(View.VISIBLE);
                    mUsers.setVisibility(View.GONE);
                } else {
                    mNoUsers.setVisibility(View.GONE);
                    mUsers.setVisibility(View.VISIBLE);
                    // The adapter receives the total page count together with this page's users.
                    adapter.updateData(usersList, pagesCount);
                }
            }

            @Override
            public void onFailure(String[] errors) {
                // set no users
                mNoUsers.setVisibility(View.VISIBLE);
                mUsers.setVisibility(View.GONE);
            }
        });
    }

    private void setRecyclerViewLayout() {

        int orientation      = this.getResources().getConfiguration().orientation;
        int screenLayout     = this.getResources().getConfiguration().screenLayout;

        int col = COLUMN_OF_PORTRATE;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            col = COLUMN_OF_LANDSCAPE;
        }

        final GridLayoutManager manager = new GridLayoutManager(this, col, GridLayoutManager.VERTICAL, false);

        mUsers.setLayoutManager(manager);

        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Footer rows span the full width (2 or 3 columns); user cards take one cell.
                return ((MainAdapter) mUsers.getAdapter()).isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Each call fetches the next page with the same filters; after two calls, page 3 is requested.
     */
    public void nextPage() {
        page++ ;
        populateUsers();
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages lp = super.setLangs();

        // Set Toolbar name from translation
        this.getSupportActionBar().setTitle(lp.get("results", getString(R.string.text_results)));

        return  lp;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // From low memory on, move paging far past the last page
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            // The next nextPage call then requests page 1000001.
            page = 1000000;
        }

    }

    @Override
    protected void onDestroy() {
        //refresh memory of current activity
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
