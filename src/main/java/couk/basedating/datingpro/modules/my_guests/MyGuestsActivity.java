/*
 * Shows the logged-in user's guests as a one-column list that loads page by page from the
 * "users/my_guests" API call. onCreate binds the views, installs the grid layout and requests the
 * first page. Each successful response is turned into User objects and appended to the
 * MyGuestsAdapter, together with the total row count and the view dates keyed by user id. The
 * adapter's footer button calls nextPage, which raises the shared page counter before the next
 * request. The response handlers move that counter forward or back, so a failed load can be asked
 * for again with the same page. When the total is zero, an empty-state panel with a search button
 * replaces the list.
 */
package couk.basedating.datingpro.modules.my_guests;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Map;

/**
 * This activity show Guests for authorization user
 */
public class MyGuestsActivity extends BaseActivity {

    private RecyclerView mGuests;
    private LinearLayout mNoGuestsLayout;
    private TextView mNoGuests;
    private Button mSearch;
    /**
     * Both orientations use one column, so every row is already full width and the footer's span
     * lookup has no visible effect at these values.
     */
    private static final int COLUMN_OF_LANDSCAPE = 1;
    private static final int COLUMN_OF_PORTRATE = 1;

    /**
     * Built once with this activity as its context and kept for the activity's life, so each
     * loaded page is appended to the same list.
     */
    private MyGuestsAdapter adapter = new MyGuestsAdapter(this);

    /**
     * Page number sent with the next request; it starts at 1, nextPage raises it and a failed
     * request lowers it again.
     */
    private int page = 1;
    /**
     * Total number of guests reported by the server; it is passed to the adapter, which shows the
     * more button while fewer users than this are loaded.
     */
    private int count = 0;
    private String getGuestsMethod = "users/my_guests";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here if the login check fails, which leaves the views unbound and sends no
        // request.
        if (!checkUserLogin(true)) return;

        mNoGuestsLayout = (LinearLayout) findViewById(R.id.no_guests_layout);
        // Stays hidden until a response reports zero guests.
        mNoGuestsLayout.setVisibility(View.GONE);
        mNoGuests = (TextView) findViewById(R.id.tvNoGuests);
        mSearch = (Button) findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the users module's SearchActivity from the empty-state panel.
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        mGuests = (RecyclerView) findViewById(R.id.guests_list_rv);
        mGuests.setHasFixedSize(true);
        mGuests.setAdapter(adapter);

        // The span lookup installed here reads the adapter back from the RecyclerView, so it
        // relies on the adapter set just above.
        setRecyclerViewLayout();

        // Requests page 1, because page starts at 1.
        populateGuests();
    }

    private void populateGuests() {
        RequestParams params = new RequestParams();
        params.put("page", page);
        // A request retried after its failure was reported can still succeed, so the page follows each answer.
        final int requested = page;

        ApiClient.getInstance().post(getGuestsMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response) {
                // This undoes a decrement made by onFailure for this same request. For example,
                // page 2 fails and page drops to 1; if the request then answers, page returns to
                // 2.
                if (page < requested) page = requested;
                Log.d("APP", "Success = " + response);
                // Leaves the list untouched when the permissions check rejects the response.
                if (!Base.getInstance().checkPermissions(response))
                    return;
                Map<String, Object> data = (Map<String, Object>) response.get("data");

                Map<String, Object> viewDates = (Map<String, Object>) data.get("view_dates");
                Map<String, Object> pageData = (Map<String, Object>) data.get("page_data");
                try {
                    // total_rows arrives as a string. If it is missing or not numeric, the
                    // exception is reported and the previous count is kept, which is 0 on the
                    // first page.
                    count = Integer.parseInt((String) pageData.get("total_rows"));
                } catch (Exception e) {
                    Base.reportCrash(e);
                }
                // A zero total shows the empty-state panel instead of the list.
                if (count == 0) {
                    mNoGuestsLayout.setVisibility(View.VISIBLE);
                    mGuests.setVisibility(View.GONE);
                } else {
                    ArrayList<User> userList = new ArrayList<>();
                    ArrayList<Map<String, Object>> users = (ArrayList<Map<String, Object>>) data.get("users");
                    Log.d("Guests", "Guests = " + users);
                    // Each entry becomes one User, and a field that cannot be read stays null
                    // after its exception is reported.
                    for (Map<String, Object> user : users) {
                        String id = null;
                        try {
                            id = (String) user.get("id");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        String name = null;
                        try {
                            name = (String) user.get("output_name");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        String age = null;
                        try {
                            age = (String) user.get("age");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        String photo = null;
                        try {
                            // The photo URL sits at media.user_logo.thumbs.small, and a missing
                            // level at any depth leaves photo null.
                            photo = (String) ((Map<String, Object>) (((Map<String, Object>) ((Map<String, Object>) user.get("media")).get("user_logo")).get("thumbs"))).get("small");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }

                        User u = new User();
                        u.setId(Integer.parseInt(id));
                        u.setName(name);
                        u.setAge(age);
                        u.setIcon("small", photo);
                        userList.add(u);
                    }

                    mNoGuests.setVisibility(View.GONE);
                    mGuests.setVisibility(View.VISIBLE);
                    // Appends this page's users to the earlier ones and replaces the total; the
                    // adapter merges the view dates.
                    adapter.updateData(userList, count, viewDates);

                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                Log.d("APP", "Failure = " + response);
                // Steps back only if no later request has already moved the page and the page is
                // above 1. For example, page 3 fails and page becomes 2, so the next tap on the
                // more button asks for page 3 again.
                if (page == requested && page > 1) page--;
            }
        });

    }

    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        int column;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                column = COLUMN_OF_LANDSCAPE;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
            default:
                column = COLUMN_OF_PORTRATE;
                break;
        }
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        final GridLayoutManager manager = new GridLayoutManager(this, column, GridLayoutManager.VERTICAL, false);
        mGuests.setLayoutManager(manager);

        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                boolean isFooter = ((MyGuestsAdapter) mGuests.getAdapter()).isFooter(position);
                // Only the footer position takes every column; each card takes one.
                return isFooter ? manager.getSpanCount() : 1;
            }
        });
    }

    public void nextPage() {
        // The page is incremented before the request so that populateGuests sends the following
        // page; onFailure reverses this if the load fails.
        page++;
        populateGuests();
    }

    @Override
    protected int getActiveMenuItemId() {
        // Marks the guests entry as active in the navigation menu.
        return R.id.nav_my_guests;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_guests;
    }

    @Override
    protected LanguagePages setLangs() {
        // Each text is taken from the language pages by key, with the bundled string resource as
        // the default.
        LanguagePages langPages = super.setLangs();
        getSupportActionBar().setTitle(
                langPages.get("my_guests",
                        getString(R.string.action_my_guests)));
        mNoGuests.setText(
                langPages.get("no_guests",
                        getString(R.string.no_guests)));
        mSearch.setText(
                langPages.get("btn_go_to_search",
                        getString(R.string.btn_go_to_search)));
        return langPages;
    }

    @Override
    public boolean isBackNavigation() {
        // No back navigation is offered for this screen.
        return false;
    }
}
