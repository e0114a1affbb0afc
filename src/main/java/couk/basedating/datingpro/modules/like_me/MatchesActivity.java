/*
 * Shows the signed-in user's matches as a list loaded page by page from the like_me/matches
 * endpoint, with an empty-state panel and a button that opens the users module's search screen.
 * onCreate binds the views and asks populateMatches for page 1. Each successful response is
 * appended to the shared MatchesAdapter. The adapter's footer button calls nextPage, which
 * increments page and fetches again. setLangs swaps the title and texts for localized strings, and
 * onDestroy empties the adapter's list.
 */
package couk.basedating.datingpro.modules.like_me;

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
import couk.basedating.datingpro.modules.like_me.adapters.MatchesAdapter;
import couk.basedating.datingpro.modules.like_me.api.LikeMeApiClient;
import couk.basedating.datingpro.modules.like_me.handlers.LikeMeResponseHandler;
import couk.basedating.datingpro.modules.users.models.User;

public class MatchesActivity extends BaseActivity {
	
	private final int COLUMN_OF_LANDSCAPE = 1;
	private final int COLUMN_OF_PORTRATE = 1;
		
	private final boolean backNavigationEnabled = true;
	
	private LinearLayout mNoMatchesLayout;
	private TextView mNoMatches;
	private Button mSearch;	
	private RecyclerView mMatches;
	private MatchesAdapter adapter = new MatchesAdapter();
	/**
	 * The page number is 1-based and is sent as-is by populateMatches; only nextPage and
	 * onTrimMemory change it.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the login check fails, setup stops here, so no views are bound and no request is
		// made.
		if (!checkUserLogin(true)) return;
		
		// Init views
		mNoMatchesLayout = (LinearLayout) findViewById(R.id.no_matches_layout);
		// The empty-state panel stays hidden until a response reports zero matches or the request
		// fails.
		mNoMatchesLayout.setVisibility(View.GONE);
		mNoMatches = (TextView) findViewById(R.id.no_matches);
		mMatches = (RecyclerView) findViewById(R.id.matches);
		mMatches.setHasFixedSize(true);
		// The adapter already exists as a field, so the list starts with just its footer row
		// before any data arrives.
		mMatches.setAdapter(adapter);
		mSearch = (Button) findViewById(R.id.button_search);
		mSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Base.getInstance().startModuleActivity("users", "SearchActivity");
			}
		});
		// Prepare RecyclerView layout
		this.setRecyclerViewLayout();
		// Load Matches
		populateMatches();
	}
	
	public int getActivityLayout() {
		return R.layout.content_matches;
	}
	
	protected int getActiveMenuItemId(){
		return R.id.nav_like_me;
	}
		
	/**
	 * Requests the current page. A count of 0 or a failure hides the list and shows the empty
	 * panel, even if earlier pages were shown. Otherwise the users are appended to the adapter,
	 * with count as the server's total, which decides whether the footer offers more.
	 */
	private void populateMatches() {
		LikeMeApiClient.getInstance().getMatches(page, new LikeMeResponseHandler() {
			@Override
			public void onSuccess(User[] users, int count) {
				if ( count == 0 ) {
					mNoMatchesLayout.setVisibility(View.VISIBLE);
					mMatches.setVisibility(View.GONE);
				} else {
					adapter.updateData(users, count);
				}
			}
			
			@Override
			public void onFailure(String[] errors) {
				mNoMatchesLayout.setVisibility(View.VISIBLE);
				mMatches.setVisibility(View.GONE);
			}
		});
	}
	
	private void setRecyclerViewLayout() {
        int orientation = this.getResources().getConfiguration().orientation;
        Configuration config = this.getResources().getConfiguration();
        int columns; 
        // Both column constants are 1, so the grid has one column in either orientation.
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	columns = COLUMN_OF_LANDSCAPE;
    	} else {
    		columns = COLUMN_OF_PORTRATE;
    	}
        final GridLayoutManager manager = new GridLayoutManager(this, columns, GridLayoutManager.VERTICAL, false);
        mMatches.setLayoutManager(manager);
        
        // The footer row spans the full span count, so it never shares a row with a card when
        // there is more than one column.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			  public int getSpanSize(int position) {
			   return ((MatchesAdapter)mMatches.getAdapter()).isFooter(position) ? manager.getSpanCount() : 1;
			  }
		});		
    }
	
	// runs in UI thread
	public void nextPage() {
		// For example, after the first page has loaded, page becomes 2 and the next response is
		// appended below the first.
		page++;
		populateMatches();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Every item is hidden before the base class prepares the menu, so this screen shows no
	    // options.
	    for( int i = 0; i< menu.size(); i++ )
	    {
	        MenuItem item = menu.getItem(i);
	        item.setVisible(false);
	    }
	    return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected LanguagePages setLangs(){
		LanguagePages lp = super.setLangs();
		// Each lp.get call falls back to the current title or a bundled string when no translation
		// is found.
		getSupportActionBar().setTitle(lp.get("page_matches", this.getTitle().toString()));
		mNoMatches.setText(lp.get("no_matches", getString(R.string.no_matches)));
		mSearch.setText(lp.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
		return lp;
	}
	
	@Override
	public boolean isBackNavigation() {
		return backNavigationEnabled;
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (level >= TRIM_MEMORY_RUNNING_LOW) {// Memory running low
			// On low memory, page jumps far ahead, so the next nextPage call requests page 1000001
			// instead of the following page.
			page = 1000000;
		}	
	}
	

	@Override
	protected void onDestroy() {
		adapter.clearData();
		super.onDestroy();
        getDelegate().onDestroy();
    }

}
