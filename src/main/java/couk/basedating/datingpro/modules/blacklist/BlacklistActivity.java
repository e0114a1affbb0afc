/*
 * Shows the signed-in user's blacklist as a paged, one-column list and lets them remove several
 * users at once. Each page is posted to blacklist/index and turned into User objects plus a map of
 * blacklist dates. These are appended to the BlacklistAdapter, whose footer button calls nextPage
 * to load the next page. The edit, done and cancel menu items switch the adapter's delete mode.
 * Done posts the checked ids to blacklist/remove and then drops them from the list. The count
 * field tracks the server's total and decides when the empty-list message replaces the list.
 */
package couk.basedating.datingpro.modules.blacklist;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import couk.basedating.api.ApiClient;
import couk.basedating.api.handlers.ApiResponseHandler;
import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.R;
import couk.basedating.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BlacklistActivity extends BaseActivity {

    private LinearLayout mNoUsersLayout;
    private RecyclerView mBlacklist;

    private TextView mNoUsers;

    private static final int COLUMN_OF_PORTRATE = 1;
    private static final int COLUMN_OF_LANDSCAPE = 1;

    /**
     * The adapter gets the activity as its Context and holds every loaded page; its own count
     * field is kept apart from count here.
     */
    private BlacklistAdapter adapter = new BlacklistAdapter(this);
    /**
     * page is 1-based and moves forward only through nextPage; a failed request steps it back.
     */
    private int page = 1;
    private int count = 0;

    private String getBlacklistMethod = "blacklist/index";
    private String deleteFromBlacklistMethod = "blacklist/remove";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// When no user is signed in, setup stops before any view is looked up or data is
    	// requested.
    	if (!checkUserLogin(true)) {
    		return;
    	}

        mNoUsersLayout = (LinearLayout) findViewById(R.id.no_users_layout);
        // The empty-list message starts hidden and is shown only when a reply has no data or a
        // count of 0.
        mNoUsersLayout.setVisibility(View.GONE);

        mNoUsers = (TextView) findViewById(R.id.tvNoUsers);

        // Initialize users list
        mBlacklist = (RecyclerView) findViewById(R.id.users_list_rv);
        mBlacklist.setHasFixedSize(true);

        mBlacklist.setAdapter(adapter);

        setRecyclerViewLayout();
        populateData();
    }

    private void populateData() {
        RequestParams params = new RequestParams();
        params.put("page", page);
        params.put("formatted", Boolean.valueOf(true));
        // A request retried after its failure was reported can still succeed, so the page follows each answer.
        final int requested = page;
        ApiClient.getInstance().post(getBlacklistMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(final Map<String, Object> response) {
                // page is raised but never lowered here. A late reply for page 3 lifts page to 3,
                // while a reply for page 2 arriving after page 3 leaves it at 3.
                if (page < requested) page = requested;
                Log.d("APP", "Success = " + response);
                Map<String, Object> data = (Map<String, Object>) response.get("data");
                if (data == null) {
                    mNoUsersLayout.setVisibility(View.VISIBLE);
                    mBlacklist.setVisibility(View.GONE);
                } else {

                    try {
                        // The count arrives as a Double and is rounded, so 12.0 becomes 12. If it
                        // is missing or not a Double, the crash is reported and count keeps its
                        // previous value, which is 0 before any page has loaded.
                        count = (int) Math.round((Double) data.get("count"));
                    } catch(Exception e) {
                        Base.reportCrash(e);
                    }
                    // A count of 0 shows the empty message even if the list holds entries.
                    if(count == 0) {
                        mNoUsersLayout.setVisibility(View.VISIBLE);
                        mBlacklist.setVisibility(View.GONE);
                    } else {
                        final ArrayList<User> users = new ArrayList<>();
                        // The date each user was blacklisted, by user id, as the cards look it up.
                        final Map<String, Object> viewDates = new HashMap<>();
                        ArrayList<Map<String, Object>> blacklisted = (ArrayList<Map<String, Object>>) data.get("list");

                        Log.d("Blacklist", "blacklist users = "+ blacklisted);
                        Log.d("Blacklist", "blacklist users count = "+ count);

                        // Each entry holds a user map and a date_add value. Missing fields are
                        // reported and left null rather than stopping the loop.
                        for(Map<String, Object> user_data: blacklisted) {
                           Map<String, Object> user = (Map<String, Object>) user_data.get("user");
                            String userId = null;
                            try {
                                userId = (String) user.get("id");
                            } catch(Exception e) {
                                Base.reportCrash(e);
                            }

                            String userName = null;
                            try {
                                userName = (String) user.get("output_name");
                            } catch(Exception e) {
                                Base.reportCrash(e);
                            }

                            String userAge = null;
                            try {
                                userAge = (String) user.get("age");
                            } catch(Exception e) {
                                Base.reportCrash(e);
                            }

                            String userPhoto = null;
                            try {
                                // The photo path is read through media, user_logo, thumbs and
                                // small. Any missing level throws, is reported, and leaves the
                                // photo null.
                                Map<String, Object> mediaData = (Map<String, Object>) user.get("media");
                                Map<String, Object> userLogoData = (Map<String, Object>) mediaData.get("user_logo");
                                Map<String, Object> userMedia = (Map<String, Object>) userLogoData.get("thumbs");
                                userPhoto = (String) userMedia.get("small");
                            } catch(Exception e) {
                                Base.reportCrash(e);
                            }

                            User user_obj = new User();
                            // Ids are stored as ints because the adapter's selection and removal
                            // compare int ids; the dates stay keyed by the id string.
                            user_obj.setId(Integer.parseInt(userId));
                            user_obj.setName(userName);
                            user_obj.setAge(userAge);
                            user_obj.setIcon("small", userPhoto);
                            users.add(user_obj);
                            viewDates.put(userId, user_data.get("date_add"));
                        }
                        mNoUsersLayout.setVisibility(View.GONE);
                        mBlacklist.setVisibility(View.VISIBLE);
                        // updateData appends this page and overwrites the adapter's total with
                        // count.
                        adapter.updateData(users, count, viewDates);
                    }
                }
            }

            @Override
            public void onFailure(final Map<String, Object> response) {
                Log.d("APP", "Failure = " + response);
                // Example: nextPage moves page from 2 to 3 and the request fails, so page returns
                // to 2 and the next tap asks for 3 again. page never drops below 1, and a failure
                // for an older page leaves a newer page alone.
                if (page == requested && page > 1) page--;

            }
        });
    }


    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        getResources().getConfiguration();
        // One column is used in every orientation.
        final GridLayoutManager manager = new GridLayoutManager(this, COLUMN_OF_PORTRATE, GridLayoutManager.VERTICAL, false);

        mBlacklist.setLayoutManager(manager);

        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {

                // The footer takes the whole span count, so it fills its row whatever the column
                // count is.
                return ((BlacklistAdapter) mBlacklist.getAdapter()).isFooter(position) ? manager.getSpanCount() : 1;
            }

        });

    }

    /**
     * Called from the adapter's footer button. page is raised before the request so that
     * populateData sends the new number.
     */
    public void nextPage() {
        page++;
        populateData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.blacklist_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Every item is hidden first. Only the three blacklist actions chosen below can show, and
        // any other item in the menu stays hidden.
        for(int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        if(adapter != null && adapter.getDeleteMode()) {
            menu.findItem(R.id.action_blacklist_edit).setVisible(false);
            menu.findItem(R.id.action_blacklist_done).setVisible(true);
            menu.findItem(R.id.action_blacklist_cancel).setVisible(true);
        } else {
            menu.findItem(R.id.action_blacklist_edit).setVisible(true);
            menu.findItem(R.id.action_blacklist_done).setVisible(false);
            menu.findItem(R.id.action_blacklist_cancel).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_blacklist_edit) {
            // Entering delete mode clears any earlier selection and shows the checkboxes.
            // invalidateOptionsMenu reruns onPrepareOptionsMenu to swap the items.
            adapter.setDeleteMode(true);
            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_blacklist_done) {
            // The checked ids are copied into an array before the request, so the success handler
            // subtracts and removes exactly the ids that were sent.
            final Integer[] selected = adapter.getChecked();
            if(selected.length > 0) {
                Log.d("Selected users" , "Selected users = "+ selected);
                RequestParams params = new RequestParams();
                params.put("id_dest_user", selected);
                ApiClient.getInstance().post(deleteFromBlacklistMethod, params, new ApiResponseHandler() {

                    @Override
                    public void onSuccess(Map<String, Object> answer) {

                        // Example: a count of 5 with 2 selected leaves 3. At 0 or below, the list
                        // is swapped for the empty message.
                        count = count - selected.length;

                        Log.d("Blacklist" , "blacklist users count = "+ count);
                        adapter.setDeleteMode(false);
                        adapter.removeData(selected);
                        invalidateOptionsMenu();
                        // A non-empty messages string from the server is shown to the user.
                        String messages = (String) answer.get("messages");
                        if(messages != null && !messages.equals("")) {
                            showMessage(messages);
                        }

                        if(count <= 0) {
                            mBlacklist.setVisibility(View.GONE);
                            mNoUsersLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Map<String, Object> errors) {
                        showMessage("Error");
                    }
                });
            } else {
                // With nothing checked, done just leaves delete mode without sending a request.
                adapter.setDeleteMode(false);
                invalidateOptionsMenu();
            }


            return true;
        } else if(id == R.id.action_blacklist_cancel) {
            adapter.setDeleteMode(false);
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


	@Override
	protected int getActiveMenuItemId() {
		return R.id.nav_blacklist;
	}

	@Override
	public boolean isBackNavigation() {
		return false;
	}

	@Override
	public int getActivityLayout() {
		return R.layout.content_blacklist;
	}

	@Override
	protected LanguagePages setLangs() {
		LanguagePages pages = super.setLangs();
		
		// Each text uses the language page value for its key and falls back to the bundled string
		// resource.
		getSupportActionBar().setTitle(pages.get("blacklist", getString(R.string.action_blacklist)));
		mNoUsers.setText(pages.get("no_blacklist_users", getString(R.string.no_blacklist_users)));
		return pages;
	}

}
