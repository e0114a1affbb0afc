/*
 * Shows the logged-in user's pending friend requests followed by their friends in a one-column
 * RecyclerView, with paging and a delete mode. Each load first fetches the friend and request
 * counts in parallel and, only if their sum is positive, fetches one page of requests and one page
 * of friends in parallel, merging them requests-first into the adapter. requestsPage and
 * friendsPage hold the paging state: nextPage advances requestsPage until it becomes -1 (all
 * requests listed), then advances friendsPage, and each call reruns the count-then-page sequence.
 * The options menu toggles the adapter's delete mode, and Done sends the checked ids to the API
 * before removing them locally.
 */
package couk.basedating.datingpro.modules.friendlist;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.datingpro.modules.friendlist.adapters.FriendsAdapter;
import couk.basedating.datingpro.modules.friendlist.api.FriendlistApiClient;
import couk.basedating.datingpro.modules.friendlist.handlers.FriendlistResponseHandler;
import couk.basedating.datingpro.modules.friendlist.models.Friend;
import couk.basedating.datingpro.modules.friendlist.models.IFriend;
import couk.basedating.datingpro.modules.friendlist.models.Request;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class FriendsActivity extends BaseActivity {
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;

    /**
     * Built once, when the field is initialised, and kept for the activity's life, so each loaded
     * page is handed to this same adapter.
     */
    private FriendsAdapter adapter = new FriendsAdapter(this);
    private RecyclerView mFriendlist;
    private LinearLayout mNoFriendsLayout;
    private TextView mNoFriends;
    private Button mSearch;
    /**
     * Both counters start at 1, and requestsPage -1 is a sentinel meaning every request has
     * already been listed.
     */
    private int friendsPage = 1;
    private int requestsPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the login check fails, this returns before any view is bound or any data is loaded.
        if (checkUserLogin(true) == false) {
            return;
        }

        mNoFriendsLayout = (LinearLayout)findViewById(R.id.no_friends_layout);
        // Kept hidden until the counts come back as zero or a load fails.
        mNoFriendsLayout.setVisibility(View.GONE);
        mNoFriends = (TextView)findViewById(R.id.no_friends);
        mSearch = (Button)findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        mFriendlist = (RecyclerView) findViewById(R.id.frieldlist);
        mFriendlist.setHasFixedSize(true);
        mFriendlist.setAdapter(adapter);

        setRecyclerViewLayout();
        populateData();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_friends;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_friends;
    }

    /**
     * The two deferreds are joined by DefaultDeferredManager.when, so the done callback runs only
     * after both counts resolve, and the fail callback runs on the first rejection. Slot 0 holds
     * the friend count and slot 1 the request count, so results.get(0) and get(1) follow that
     * order. For example, counts 0 and 0 show the empty state, while 0 friends and 2 requests lead
     * to populateFriends(0, 2).
     */
    private void populateData(){
        final Deferred[] param = new Deferred[2];

        param[0] = new DeferredObject();
        param[1] = new DeferredObject();

        DefaultDeferredManager dm = new DefaultDeferredManager();
        dm.when(param[0].promise(), param[1].promise()).then(new DoneCallback<MultipleResults>() {
            @Override public void onDone(MultipleResults results) {
                int friends = (int)results.get(0).getResult();
                int requests = (int)results.get(1).getResult();

                if (friends + requests > 0) {
                    populateFriends(friends, requests);
                }
                else {
                    mNoFriendsLayout.setVisibility(View.VISIBLE);
                    mFriendlist.setVisibility(View.GONE);
                }
            }
        }).fail(new FailCallback<OneReject>() {
            @Override public void onFail(OneReject result) {
                // Each handler rejects with its String[] of messages, so the reject value is cast
                // back to that type.
                String[] messages = (String[])result.getReject();

                showMessages(messages);

                mNoFriendsLayout.setVisibility(View.VISIBLE);
                mFriendlist.setVisibility(View.GONE);
            }
        });

        FriendlistApiClient.getInstance().getFriendlistCount(new FriendlistResponseHandler() {
            public void onSuccess(int count) {
                if (FriendsActivity.this == null) {
                    return;
                }

                // Resolving with an int boxes it, which is why onDone casts the result back to
                // int.
                param[0].resolve(count);
            }

            public void onFailure(String[] messages) {
                if (FriendsActivity.this == null) {
                    return;
                }

                param[0].reject(messages);
            }
        });

        FriendlistApiClient.getInstance().getRequestsCount(new FriendlistResponseHandler() {
            public void onSuccess(int count) {
                if (FriendsActivity.this == null) {
                    return;
                }

                param[1].resolve(count);
            }

            public void onFailure(String[] messages) {
                if (FriendsActivity.this == null) {
                    return;
                }

                param[1].reject(messages);
            }
        });
    }

    /**
     * Uses the same join pattern as populateData. Slot 0 gets this page's Friend[] and slot 1 gets
     * this page's Request[], and a rejection from either one shows the messages and the empty
     * state.
     */
    private void populateFriends(final int countFriends, final int countRequests) {
        final Deferred[] param = new Deferred[2];

        param[0] = new DeferredObject();
        param[1] = new DeferredObject();

        DefaultDeferredManager dm = new DefaultDeferredManager();
        dm.when(param[0].promise(), param[1].promise()).then(new DoneCallback<MultipleResults>() {
            @Override public void onDone(MultipleResults results) {
                Friend[] friends = (Friend[])results.get(0).getResult();
                Request[] requests = (Request[])results.get(1).getResult();

                List<IFriend> data = new ArrayList<IFriend>();

                // Requests always come before friends within a merged page.
                for (Request item : requests) {
                    data.add(item);
                }

                // Friends are appended only once the requests already listed plus this page reach
                // the total request count. For example, with countRequests 3 and a page of 3,
                // friends follow. requestsPage then becomes -1, so later pages skip requests and
                // fetch friends only.
                if (requestsPage == -1 || adapter.getItemCount() - 1 + requests.length >= countRequests) {
                    for (Friend item : friends) {
                        data.add(item);
                    }

                    // From now on nextPage advances friendsPage instead, and the requests call
                    // below is skipped.
                    requestsPage = -1;
                }

                // The combined count is passed as the total along with the items of this page.
                adapter.updateData(data.toArray(new IFriend[0]), countFriends + countRequests);
            }
        }).fail(new FailCallback<OneReject>() {
            @Override public void onFail(OneReject result) {
                String[] messages = (String[])result.getReject();

                showMessages(messages);

                mNoFriendsLayout.setVisibility(View.VISIBLE);
                mFriendlist.setVisibility(View.GONE);
            }
        });

        // When requests are exhausted, slot 1 resolves at once with an empty array, so the joined
        // promise can still complete on the friends result alone.
        if (requestsPage != -1) {
            FriendlistApiClient.getInstance().getRequests(this.requestsPage, new FriendlistResponseHandler() {
                public void onSuccess(Request[] requests) {
                    param[1].resolve(requests);
                }

                public void onFailure(String[] messages) {
                    param[1].reject(messages);
                }
            });
        }
        else {
            param[1].resolve(new Request[0]);
        }

        // The friends page is always fetched. Because friendsPage stays at 1 while requests are
        // still being paged, page 1 of friends is fetched again on each load and is only appended
        // once the last request page arrives.
        FriendlistApiClient.getInstance().getFriendlist(this.friendsPage, new FriendlistResponseHandler() {
            public void onSuccess(Friend[] friends) {
                param[0].resolve(friends);
            }

            public void onFailure(String[] messages) {
                param[0].reject(messages);
            }
        });
    }

    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        Configuration config = getResources().getConfiguration();

        // The vertical grid uses a span count of 1.
        final GridLayoutManager manager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);

        mFriendlist.setLayoutManager(manager);
        // Footer rows take the manager's full span count, and every other row takes one span.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                FriendsAdapter adapter = (FriendsAdapter)mFriendlist.getAdapter();

                return adapter.isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Only one counter moves per call. populateData then reloads both counts before the next page
     * is fetched, so the totals passed to the adapter are refreshed each time.
     */
    public void nextPage() {
        if (requestsPage != -1) {
            requestsPage++;
        }
        else {
            friendsPage++;
        }
        populateData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.friendlist_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every item is hidden first, including any added by the superclass's menu, so only the
        // set chosen below stays visible.
        for(int i = 0; i < menu.size(); i++){
            menu.getItem(i).setVisible(false);
        }

        // In delete mode only Done and Cancel are shown; otherwise only Edit is shown.
        if (adapter != null && adapter.getDeleteMode()) {
            menu.findItem(R.id.action_friends_edit).setVisible(false);
            menu.findItem(R.id.action_friends_done).setVisible(true);
            menu.findItem(R.id.action_friends_cancel).setVisible(true);
        }
        else{
            menu.findItem(R.id.action_friends_edit).setVisible(true);
            menu.findItem(R.id.action_friends_done).setVisible(false);
            menu.findItem(R.id.action_friends_cancel).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_friends_edit) {
            adapter.setDeleteMode(true);
            // Invalidating makes onPrepareOptionsMenu run again, which swaps the visible actions.
            invalidateOptionsMenu();
            return true;
        }
        if (id == R.id.action_friends_done) {
            // The array is final so the delete callback can pass the same ids to removeData.
            final Integer[] selected = adapter.getChecked();

            // An empty selection just leaves delete mode without any API call.
            if (selected.length > 0) {
                FriendlistApiClient.getInstance().deleteFriendlist(selected, new FriendlistResponseHandler() {
                    public void onSuccess() {
                        // Rows are removed locally only after the server confirms. On failure,
                        // delete mode stays on so the user can retry or cancel.
                        adapter.setDeleteMode(false);
                        adapter.removeData(selected);
                        invalidateOptionsMenu();
                    }

                    public void onFailure(String[] messages) {
                        showMessages(messages);
                    }
                });
            }
            else {
                adapter.setDeleteMode(false);
                invalidateOptionsMenu();
            }
            return true;
        }
        if (id == R.id.action_friends_cancel) {
            adapter.setDeleteMode(false);
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();

        // Each label falls back to the activity title or a string resource when the language pages
        // lack its key.
        getSupportActionBar().setTitle(languagePages.get("page_friends", getTitle().toString()));

        mNoFriends.setText(languagePages.get("no_friends", getString(R.string.no_friends)));
        mSearch.setText(languagePages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        return languagePages;
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // At TRIM_MEMORY_RUNNING_LOW or any higher level, both counters are set to 1000000.
        // requestsPage is then no longer the -1 sentinel, so a later nextPage increments
        // requestsPage again.
        if(level >= TRIM_MEMORY_RUNNING_LOW) {
            requestsPage = 1000000;
            friendsPage = 1000000;
        }
    }

    @Override
    protected void onDestroy() {
        // The adapter's data is cleared before the superclass teardown runs.
        adapter.clearData();
        super.onDestroy();

        getDelegate().onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
