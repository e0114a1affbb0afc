/*
 * Shows the list of chat contacts: after the login check and starting BackendManager, it binds an
 * ImAdapter to a RecyclerView and loads contacts through ImApiClient. On success, a disabled
 * messaging status sends the user to the main screen. An empty list shows a no-contacts panel with
 * a button to user search, and otherwise the adapter receives the contacts. setLangs replaces the
 * title and labels with text from LanguagePages, using resources as fallbacks.
 */
package couk.basedating.datingpro.modules.im;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import couk.basedating.application.Base;
import couk.basedating.application.BaseActivity;
import couk.basedating.application.models.LanguagePages;
import couk.basedating.backend.models.ARequest;
import couk.basedating.backend.models.BackendManager;
import couk.basedating.datingpro.modules.im.adapters.ImAdapter;
import couk.basedating.datingpro.modules.im.api.ImApiClient;
import couk.basedating.datingpro.modules.im.handlers.ImResponseHandler;
import couk.basedating.datingpro.modules.im.models.Contact;
import couk.basedating.datingpro.modules.im.models.ImStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * An instant messaging activity screen.
 */
public class ImActivity extends BaseActivity {

    private final int COLUMN_OF_LANDSCAPE = 1; // no of columns in landscape
    private final int COLUMN_OF_PORTRATE = 1; // no of columns in portrait
    // UI references.
    private RecyclerView mContacts;
    private TextView mNoChats;
    private LinearLayout mNoContactsLayout;
    private Button mSearch;
    /**
     * Built at field initialization with this activity, before onCreate runs.
     */
    private ImAdapter adapter = new ImAdapter(this);
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When checkUserLogin(true) returns false, no views are bound and nothing loads.
        if (!checkUserLogin(true)) return;

        BackendManager.getInstance().start();

        mNoChats = (TextView) findViewById(R.id.tvNoChats);
        mNoContactsLayout = (LinearLayout) findViewById(R.id.no_contacts_layout);
        // The empty-state panel stays hidden until a response shows the list is empty.
        mNoContactsLayout.setVisibility(View.GONE);

        mSearch = (Button) findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");

            }

        });

        // Set up the form.
        mContacts = (RecyclerView) findViewById(R.id.contacts);
        mContacts.setHasFixedSize(true);
        mContacts.setAdapter(adapter);

        setRecyclerViewLayout();

        populateData();

    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_im;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_messages;
    }

    public void populateData() {

        // Show a progress spinner while the contacts are loaded.
        showProgress(true);

        ImApiClient.getInstance().getContacts(new ImResponseHandler() {
            @Override
            public void onSuccess(Contact[] contacts, ImStatus status) {

                showProgress(false);

                // When messaging is disabled, the main screen is started and the contact views are
                // left as they were.
                if (!status.isEnabled()) {

                    Base.getInstance().startApplicationActivity("MainActivity");

                } else {

                    // Exactly one of the empty panel and the list is visible after a successful
                    // response.
                    if (contacts.length == 0) {
                        mNoContactsLayout.setVisibility(View.VISIBLE);
                        mContacts.setVisibility(View.GONE);
                    } else {
                        mNoContactsLayout.setVisibility(View.GONE);
                        mContacts.setVisibility(View.VISIBLE);

                        // The adapter receives the whole array together with its length.
                        adapter.updateData(contacts, contacts.length);
                    }

                }

            }

            @Override
            public void onFailure(String[] errors) {

                showProgress(false);

                showMessages(errors);

            }

        });

    }

    private void setRecyclerViewLayout() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, COLUMN_OF_LANDSCAPE, LinearLayoutManager.VERTICAL, false);
            mContacts.setLayoutManager(gridLayoutManager);
        } else {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, COLUMN_OF_PORTRATE, LinearLayoutManager.VERTICAL, false);
            mContacts.setLayoutManager(gridLayoutManager);
        }
    }

    /**
     * Raises the page counter by one and reloads the full contact list through populateData,
     * showing the spinner again.
     */
    public void nextPage() {
        page += 1;
        populateData();
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();

        getSupportActionBar().setTitle(langs.get("page_im", getTitle().toString()));
        // Each label takes the LanguagePages text when present and otherwise the title or string
        // resource.
        mNoChats.setText(langs.get("no_messages", getString(R.string.no_contacts)));
        mSearch.setText(langs.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        return langs;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            page = 1000000;
        }

    }

    public class ContactListRequest extends ARequest {

        @Override
        public void handler(Map<String, Object> data) {

        }

        @Override
        public String getName() {
            return "im";
        }

        /**
         * Builds the backend payload naming the contact list module, model and method; unlike the
         * chat request it sends no ids.
         */
        @Override
        public Map<String, Object> getData() {
            Map<String, Object> data = new HashMap<>();

            data.put("module", "im");
            data.put("model", "im_contact_list_model");
            data.put("method", "get_contact_list");

            return data;
        }

    }

    @Override
    protected void onDestroy() {

        // Adapter data is cleared before the base class and delegate are destroyed.
        adapter.clearData();

        super.onDestroy();
        getDelegate().onDestroy();
    }

}
